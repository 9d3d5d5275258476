package com.ixdelin.mobile.module.common.utils;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

/**
 * Colours part of a text.
 */
public class SpanUtils {

    /** The text with characters start (inclusive) to end (exclusive) in the colour colorRes. */
    public static SpannableString createSpan(Context context, String text, int colorRes, int start, int end) {
        SpannableString span = new SpannableString(text == null ? "" : text);
        // Out-of-range bounds are clamped. On "hello", start -3 and end 100 colour 0 to 5. start
        // >= end colours nothing.
        int to = Math.min(end, span.length());
        int from = Math.max(0, Math.min(start, to));
        if (from < to) {
            // EXCLUSIVE_EXCLUSIVE: text later inserted at either edge is not coloured.
            span.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, colorRes)), from, to,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return span;
    }
}
