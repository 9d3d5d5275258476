/*
 * Writes debug lines to Logcat under the "MLive" tag and shows short toasts from either a string
 * or a resource id.
 */
package com.ixdelin.mobile.module.common.utils;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

/**
 * Debug log lines under one tag, and short toasts.
 */
public class LogUtil {

    private static final String TAG = "MLive";

    public static void log(String message) {
        // String.valueOf turns a null message into the text "null".
        Log.d(TAG, String.valueOf(message));
    }

    public static void showToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
