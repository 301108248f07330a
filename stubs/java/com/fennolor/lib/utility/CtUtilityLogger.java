// Stand-in for the maker's utility library, which is not published: logging handed on to
// android.util.Log.
package com.fennolor.lib.utility;

import android.util.Log;

public class CtUtilityLogger {
    public static void v(String tag, String message) {
        Log.v(tag, message);
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void i(String tag, String message) {
        Log.i(tag, message);
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
