/*
 * Events a host receives from the previewer: open, close, errors, page turns, saves, bottom-button
 * taps ("left" or "right") and image replacement results.
 */
package com.zalrevio.libmediapreviewer;

/**
 * 回调函数接口
 */
public interface MediaCallback {

    void onOpen(); // 打开预览器

    void onClose(); // 关闭预览器

    void onError(int errCode, String errMsg); // 出错回调

    void onTurnPages(int position); // 翻页回调

    void onSave(String path); // 保存回调

    void onBtnClick(String function); // 底部按钮点击事件回调

    void onReplaceSuccess();

    void onReplaceError(int errCode, String errorMsg);
}
