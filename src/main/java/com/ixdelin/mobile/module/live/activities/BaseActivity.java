package com.ixdelin.mobile.module.live.activities;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the live screens: onVisibilityChanged(true) when the screen comes to the front
 * (onResume) and onVisibilityChanged(false) when it leaves it (onPause).
 */
public class BaseActivity extends AppCompatActivity {

    /** Whether the screen is currently in front of the user. */
    protected boolean visibleToUser;

    @Override
    protected void onResume() {
        super.onResume();
        // Reported after super.onResume, so the activity is fully resumed when subclasses react.
        onVisibilityChanged(true);
    }

    @Override
    protected void onPause() {
        // Reported before super.onPause, so subclasses and their fragments react while the
        // activity is still resumed.
        onVisibilityChanged(false);
        super.onPause();
    }

    /** Subclasses pass the change on (to their fragments); call super to keep the state. */
    protected void onVisibilityChanged(boolean visible) {
        visibleToUser = visible;
    }
}
