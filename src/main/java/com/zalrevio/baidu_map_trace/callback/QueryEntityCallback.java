/*
 * Reports an entity query's result: an error status and message, or the JSON record.
 */
package com.zalrevio.baidu_map_trace.callback;

import org.json.JSONObject;

public interface QueryEntityCallback {

    void onError(int status, String message);

    void getRecordResponse(JSONObject recordResponse);
}
