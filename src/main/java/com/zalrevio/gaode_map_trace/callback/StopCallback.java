/*
 * Reports the outcome of stopping a trace as a code and message.
 */
package com.zalrevio.gaode_map_trace.callback;

public interface StopCallback {

    void onStop(int errorCode, String message);

}
