// Stand-in for the ad SDK (brabelor/AdSync) class of this name, which the tree lacks: it only logs.
package com.brabelor.lib;

import android.util.Log;

public class LogUtil {
    static final String TAG = "brabelor";

    /** The stand-in is never a debug build of the SDK, so the SDK's debug toasts stay off. */
    public static boolean isDebug() {
        return false;
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
