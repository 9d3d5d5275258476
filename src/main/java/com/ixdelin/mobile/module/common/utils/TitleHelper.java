package com.ixdelin.mobile.module.common.utils;

import android.content.Context;
import android.widget.TextView;

/**
 * Chooses a screen's title text by a bool resource: when the navigation title is hidden the
 * screen shows its tab title, otherwise its navigation title.
 */
public class TitleHelper {

    public static void setTitle(Context context, TextView titleView, int hiddenNavTitleBoolRes,
                                int tabTitleRes, int navTitleRes) {
        // getBoolean throws Resources.NotFoundException for a missing resource.
        boolean hidden = context.getResources().getBoolean(hiddenNavTitleBoolRes);
        titleView.setText(hidden ? tabTitleRes : navTitleRes);
    }
}
