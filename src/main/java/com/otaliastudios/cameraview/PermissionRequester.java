package com.otaliastudios.cameraview;

/**
 * CameraView 的权限请求接口。
 *
 * <p>需要请求运行时权限时通过此接口交由实现方处理。
 */
public interface PermissionRequester {

    /**
     * 请求运行时权限。
     *
     * @param permissions 待请求的权限字符串数组
     * @param code        请求码，用于识别触发该次请求的操作
     */
    void requestPermission(String[] permissions, int code);
}
