package com.zalrevio.core.utils;

public final class StrUtils {

    private StrUtils() {
    }

    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }

    /** The throwable's message for the page, or its class and message when it has none. */
    public static String transformThrowable(Throwable e) {
        if (e == null) return "";
        return isEmpty(e.getMessage()) ? e.toString() : e.getMessage();
    }
}
