package com.ixdelin.mobile.module.common.utils;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.ixdelin.mobile.module.live.R;

/**
 * The user's integral (points): recharge in the host app, and the "not enough integral" dialog.
 */
public class IntegralUtils {

    /** Opens the host app's integral recharge (module.integral.recharge). */
    public static void openIntegralRecharge(Activity activity) {
        // Without the host app this shows a toast instead of crashing.
        NavigationHelper.gotoModule(activity, "module.integral.recharge");
    }

    /**
     * Shows messageRes with a recharge button that runs listener, or opens the recharge when
     * listener is null, and a cancel button.
     */
    public static void showIntegralDialog(final Activity activity, int messageRes,
                                          final DialogInterface.OnClickListener listener) {
        // Needs an Activity: an AlertDialog requires an activity window.
        new AlertDialog.Builder(activity)
                .setMessage(messageRes)
                .setPositiveButton(R.string.common_integral_recharge, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A given listener replaces the recharge action entirely; it must open the
                        // recharge itself if wanted. Cancel only dismisses.
                        if (listener != null) {
                            listener.onClick(dialog, which);
                        } else {
                            openIntegralRecharge(activity);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
