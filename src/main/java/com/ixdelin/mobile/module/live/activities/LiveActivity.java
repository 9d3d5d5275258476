/*
 * Screen that hosts one LiveFragment in fragment_container and forwards the activity's visibility
 * changes to it. On a fresh start the fragment is created and added. After recreation, the
 * instance restored by the fragment manager is looked up instead, so a second copy is never added.
 */
package com.ixdelin.mobile.module.live.activities;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.ixdelin.mobile.module.live.R;
import com.ixdelin.mobile.module.live.fragments.LiveFragment;

public class LiveActivity extends BaseActivity {

    /**
     * Checked for null before forwarding, because it is assigned only in onCreate.
     */
    private LiveFragment fragment;

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The up arrow simply closes the screen.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Passes the visibility change on to the fragment.
     */
    @Override
    protected void onVisibilityChanged(boolean visible) {
        super.onVisibilityChanged(visible);
        if (fragment != null) {
            fragment.setVisibleToUser(visible);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mlive_activity_live);
        if (savedInstanceState == null) {
            fragment = new LiveFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
        } else {
            // The cast expects the restored fragment in the container to be a LiveFragment.
            fragment = (LiveFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        }
        // The toolbar setup is posted to run after onCreate returns, once the fragment's view exists.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                setupToolbar();
            }
        });
    }
}
