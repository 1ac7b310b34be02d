/*
 * Integer error codes the previewer passes to host callbacks; PARAMETER_ERROR is sent with
 * replace-image failures.
 */
package com.zalrevio.libmediapreviewer;

/**
 * Description: 错误码
 */

public class ErrCodeConst {

    public static final int SAVE_ERROR = 999;
    public static final int LOADING_ERROR = 1000;
    public static final int PARAMETER_ERROR = 1001;

    private ErrCodeConst() {
    }
}
