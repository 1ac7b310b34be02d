/*
 * Receives a query's converted JSON result, or an error code and message.
 */
package com.zalrevio.gaode_map_trace.callback;

import org.json.JSONObject;

public interface QueryCallback {

    void onResult(JSONObject result);

    void onError(int errorCode, String errorMessage);

}
