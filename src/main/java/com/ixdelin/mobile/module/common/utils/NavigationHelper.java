package com.ixdelin.mobile.module.common.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ixdelin.mobile.module.live.R;

/**
 * Hands over to other modules of the host app with the "ixdelin.action.goto" intent.
 */
public class NavigationHelper {

    public static final String ACTION_GOTO = "ixdelin.action.goto";

    /** Opens the host app's sign-in (module.user.login). */
    public static void startSignIn(Context context) {
        gotoModule(context, "module.user.login");
    }

    /**
     * Starts the host app's screen app_id + "://" + module; without the host app a toast says
     * the function is not available instead of crashing.
     */
    static void gotoModule(Context context, String module) {
        Intent intent = new Intent(ACTION_GOTO);
        intent.setData(Uri.parse(context.getString(R.string.app_id) + "://" + module));
        // Android needs FLAG_ACTIVITY_NEW_TASK to start an activity from a non-Activity context.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LogUtil.log("no activity for " + intent.getData());
            LogUtil.showToast(context, R.string.common_module_unavailable);
        }
    }
}
