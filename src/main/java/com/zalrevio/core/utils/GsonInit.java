/*
 * Converts JSON to objects with one shared Gson instance, either from a string or from an org.json
 * JSONObject by way of its text.
 */
package com.zalrevio.core.utils;

import com.google.gson.Gson;

import org.json.JSONObject;

public final class GsonInit {
    private static final Gson GSON = new Gson();

    private GsonInit() {
    }

    /** Null for a null or empty string. */
    public static <T> T fromJson(String json, Class<T> cls) {
        return GSON.fromJson(json, cls);
    }

    public static <T> T fromJson(JSONObject json, Class<T> cls) {
        return json == null ? null : GSON.fromJson(json.toString(), cls);
    }
}
