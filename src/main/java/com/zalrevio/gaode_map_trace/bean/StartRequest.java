/*
 * Adds a string-to-string map of track attributes to the base request fields; the startTrace
 * action builds it from its JSON argument and validates it with the inherited checkArgs.
 */
package com.zalrevio.gaode_map_trace.bean;

import java.util.Map;

public class StartRequest extends BaseRequest{

    private Map<String, String> trackAttribute;

    public Map<String, String> getTrackAttribute() {
        return trackAttribute;
    }

    public void setTrackAttribute(Map<String, String> trackAttribute) {
        this.trackAttribute = trackAttribute;
    }
}
