package com.ixdelin.mobile.module.common.widget;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.ixdelin.mobile.module.common.utils.ScreenUtils;

/**
 * Soft keyboard helpers for input panels that take the keyboard's place (the emoji panel).
 */
public class ViewUtils {

    private static final String PREFS = "common_keyboard";
    private static final String KEY_HEIGHT = "keyboard_height";
    private static final int DEFAULT_HEIGHT_DP = 260;
    /** Less uncovered height than this is system bars, not a keyboard. */
    private static final int MIN_KEYBOARD_DP = 100;

    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showKeyboard(View view) {
        // Focus is taken first, because showSoftInput acts on the view that has focus.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * The keyboard's height in px, never zero: measured from the window's visible frame while the
     * keyboard is up (and remembered), otherwise the last height measured, otherwise 260dp.
     */
    public static int getKeyboardHeight(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        View root = activity.getWindow().getDecorView().getRootView();
        Rect visible = new Rect();
        root.getWindowVisibleDisplayFrame(visible);
        // The part of the root below the visible frame. For example, root 1920 and visible bottom
        // 1100 give 820 px.
        int covered = root.getHeight() - visible.bottom;
        // Anything up to 100dp counts as system bars, so a navigation bar is never stored as the
        // keyboard height.
        if (covered > ScreenUtils.dpToPx(activity, MIN_KEYBOARD_DP)) {
            // Stored so the height is known while the keyboard is hidden, e.g. when the emoji
            // panel replaces it.
            prefs.edit().putInt(KEY_HEIGHT, covered).apply();
            return covered;
        }
        // 0 means no height has ever been measured.
        int last = prefs.getInt(KEY_HEIGHT, 0);
        return last > 0 ? last : ScreenUtils.dpToPx(activity, DEFAULT_HEIGHT_DP);
    }
}
