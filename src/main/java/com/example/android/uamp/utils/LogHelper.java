package com.example.android.uamp.utils;

import android.util.Log;

/**
 * Log tags and messages over android.util.Log; the message is the given parts joined.
 */
public class LogHelper {

    public static String makeLogTag(Class cls) {
        return cls.getSimpleName();
    }

    public static void d(String tag, Object... messages) {
        Log.d(tag, join(messages));
    }

    public static void e(String tag, Throwable t, Object... messages) {
        Log.e(tag, join(messages), t);
    }

    /**
     * Parts are appended with no separator; a null part shows as "null", as StringBuilder.append
     * gives.
     */
    private static String join(Object... messages) {
        StringBuilder sb = new StringBuilder();
        for (Object m : messages) {
            sb.append(m);
        }
        return sb.toString();
    }
}
