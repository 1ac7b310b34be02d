/*
 * Holds the custom permission names used by the app's package and its push components, as string
 * constants in a nested permission class shaped like Android's generated Manifest.
 */
package com.zalrevio.yunke.marketing;

public final class Manifest {
    /**
     * The lowercase class name matches the Manifest.permission form.
     */
    public static final class permission {
        public static final String C2D_MESSAGE = "com.zalrevio.yunke.marketing.permission.C2D_MESSAGE";
        public static final String MESSAGE = "com.zalrevio.yunke.marketing.push.permission.MESSAGE";
        public static final String MIPUSH_RECEIVE = "com.zalrevio.yunke.marketing.permission.MIPUSH_RECEIVE";
        public static final String PROCESS_PUSH_MSG = "com.zalrevio.yunke.marketing.permission.PROCESS_PUSH_MSG";
        public static final String PUSH_PROVIDER = "com.zalrevio.yunke.marketing.permission.PUSH_PROVIDER";
        public static final String PUSH_WRITE_PROVIDER = "com.zalrevio.yunke.marketing.permission.PUSH_WRITE_PROVIDER";
    }
}
