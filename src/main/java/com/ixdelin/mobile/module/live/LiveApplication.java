package com.ixdelin.mobile.module.live;

import android.app.Application;

import com.ixdelin.mobile.module.common.RetrofitClient;

/**
 * The module's Application: sets up the shared server client (and with it the application
 * context that RetrofitClient.getContext gives, used by UrlUtils and GiftImageCache) before any
 * screen starts.
 */
public class LiveApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Must stay in onCreate. Code calling RetrofitClient.getContext before this runs would get
        // no context.
        RetrofitClient.init(this);
    }
}
