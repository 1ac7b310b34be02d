/*
 * Reports the outcome of a stop request as a status and message.
 */
package com.zalrevio.baidu_map_trace.callback;

public interface StopCallback {

    void onStop(int status, String message);
}
