/*
 * Reports the outcome of a start request as a status and message.
 */
package com.zalrevio.baidu_map_trace.callback;

public interface StartCallback {

    void onStart(int status, String message);
}
