/*
 * Reports a trace start outcome as a code and message, or an error.
 */
package com.zalrevio.gaode_map_trace.callback;

public interface StartCallback {

    void onStart(int errorCode, String message);

    void onError(int errorCode, String errorMessage);

}
