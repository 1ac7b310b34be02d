package com.zalrevio.core.utils;

/**
 * What a plugin's permission request answers. granted() when every permission is granted;
 * otherwise denied() with the refused permissions when one of them is refused for good ("don't
 * ask again"), else cancel() with them.
 */
public final class PermissionRequester {

    private PermissionRequester() {
    }

    public interface Callback {
        void granted();

        default void denied(String[] permissions) {
        }

        default void cancel(String[] permissions) {
        }
    }
}
