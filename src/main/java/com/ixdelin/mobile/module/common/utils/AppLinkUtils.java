package com.ixdelin.mobile.module.common.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.ixdelin.mobile.module.common.activities.WebViewActivity;
import com.ixdelin.mobile.module.live.R;
import com.ixdelin.mobile.module.live.activities.RoomActivity;

/**
 * Opens links: the app's own links (share_base_url + "/live?id=<host id>") in the app, anything
 * else in WebViewActivity.
 */
public class AppLinkUtils {

    /** Opens an app link's room and answers true; any other URL is left alone and gives false. */
    public static boolean handleAppLink(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        Uri uri = Uri.parse(url);
        // Own links are recognised by share_base_url's host alone. Changing that resource changes
        // which links open in the app. A base URL with no host never matches.
        String ownHost = Uri.parse(ShareUtils.getShareBaseUrl(context)).getHost();
        // Hosts compare case-insensitively. Scheme and port are not checked, so http and https
        // links both count.
        if (ownHost == null || !ownHost.equalsIgnoreCase(uri.getHost())) {
            return false;
        }
        String path = uri.getPath();
        // Trailing slashes are dropped, so "/live/" matches too, while "/live/x" does not.
        if (path == null || !path.replaceAll("/+$", "").equals("/live")) {
            return false;
        }
        String id = uri.getQueryParameter("id");
        if (TextUtils.isEmpty(id)) {
            return false;
        }
        Intent intent = new Intent(context, RoomActivity.class);
        intent.putExtra("id", id);
        // Android needs FLAG_ACTIVITY_NEW_TASK to start an activity from a non-Activity context.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        return true;
    }

    /** The app link's screen when url is one, otherwise the page in WebViewActivity. */
    public static void openUrl(Activity activity, String url, String title) {
        if (handleAppLink(activity, url)) {
            return;
        }
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("intent_key_url", url);
        intent.putExtra("intent_key_title", title);
        activity.startActivity(intent);
    }
}
