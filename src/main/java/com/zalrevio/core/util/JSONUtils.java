/*
 * Copies a JSONObject's top-level fields into a new HashMap. Nested objects and arrays stay JSON
 * values, and a JSON null comes out as JSONObject.NULL.
 */
package com.zalrevio.core.util;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class JSONUtils {

    /**
     * The object's top-level fields; an empty map for null.
     */
    public static Map<String, Object> toMap(JSONObject json) {
        Map<String, Object> map = new HashMap<>();
        if (json != null) {
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, json.opt(key));
            }
        }
        return map;
    }
}
