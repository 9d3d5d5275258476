package com.ixdelin.mobile.module.common.utils;

import android.content.Context;

/**
 * Screen size in pixels and dp to px conversion.
 */
public class ScreenUtils {

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /** Rounded to the nearest pixel; negative values (margins) keep their sign. */
    public static int dpToPx(Context context, float dp) {
        // At density 2.75, 10 dp is 27.5 and rounds to 28. -10 dp is -27.5, which Math.round takes
        // to -27.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
