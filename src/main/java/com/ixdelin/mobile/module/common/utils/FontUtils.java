/*
 * Loads the configured asset typeface lazily, on the first applyFont call, and keeps it in a
 * static field shared by every later caller in the process.
 */
package com.ixdelin.mobile.module.common.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.widget.TextView;

import com.ixdelin.mobile.module.live.R;

/**
 * Applies the app's typeface setting (common_font_asset: a font file under assets, empty for the
 * system font) to text views.
 */
public class FontUtils {

    private static Typeface typeface;
    private static boolean loaded;

    public static void applyFont(Context context, TextView textView) {
        Typeface font = getTypeface(context);
        // The identity check skips setTypeface when the view already has this typeface, and a null
        // font leaves the view's own typeface as it is.
        if (font != null && textView.getTypeface() != font) {
            textView.setTypeface(font);
        }
    }

    /**
     * loaded is set before the attempt, so an empty, missing or unreadable asset is tried only
     * once and then stays null; synchronized keeps two threads from loading at the same time.
     */
    private static synchronized Typeface getTypeface(Context context) {
        if (!loaded) {
            loaded = true;
            String asset = context.getString(R.string.common_font_asset);
            if (!TextUtils.isEmpty(asset)) {
                try {
                    typeface = Typeface.createFromAsset(context.getAssets(), asset);
                } catch (RuntimeException e) {
                    LogUtil.log("font not found: " + asset);
                }
            }
        }
        return typeface;
    }
}
