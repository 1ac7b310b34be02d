/*
 * Receives either a location as JSON or an error code with its message.
 */
package com.zalrevio.gaode_map_location.callback;

import org.json.JSONObject;

public interface LocationListener {

    void onReceiveLocation(JSONObject jsonObject);

    void onError(int errorCode, String errorMessage);
}
