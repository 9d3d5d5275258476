package com.ixdelin.mobile.module.common.analytics;

import android.content.Context;

import com.maxleap.MLAnalytics2;

import java.util.Map;

/**
 * Sends the app's analytics events to the analytics SDK (MLAnalytics2).
 */
public class AnalyticsHelper {

    /** Logs eventName with its parameters; null or empty parameters log the bare event. */
    public static void trackEvent(Context context, String eventName, Map<String, Object> params) {
        // An empty map is logged the same way as no parameters at all.
        if (params == null || params.isEmpty()) {
            MLAnalytics2.logEvent(eventName);
        } else {
            MLAnalytics2.logEvent(eventName, params);
        }
    }
}
