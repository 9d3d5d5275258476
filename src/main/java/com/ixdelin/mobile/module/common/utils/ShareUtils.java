package com.ixdelin.mobile.module.common.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.ixdelin.mobile.module.common.models.ShareContent;
import com.ixdelin.mobile.module.live.R;

/**
 * Shares a link as text through the system chooser.
 */
public class ShareUtils {

    /** The app's own link host (share links are this + "/live?id=" + host id). */
    public static String getShareBaseUrl(Context context) {
        // AppLinkUtils matches links by this URL's host, so it also decides which links open in
        // the app.
        return context.getString(R.string.share_base_url);
    }

    /** Opens the chooser with an ACTION_SEND text: title, description and link, one a line. */
    public static void share(Context context, ShareContent content) {
        StringBuilder text = new StringBuilder();
        // Empty parts are skipped, so there are no blank lines: a title and link with no
        // description gives "title\nlink".
        for (String part : new String[]{content.getTitle(), content.getDesc(), content.getShareUrl()}) {
            if (!TextUtils.isEmpty(part)) {
                if (text.length() > 0) {
                    text.append('\n');
                }
                text.append(part);
            }
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        // The subject is read by mail-like targets. It may be null when there is no title.
        send.putExtra(Intent.EXTRA_SUBJECT, content.getTitle());
        send.putExtra(Intent.EXTRA_TEXT, text.toString());
        // A chooser every time, so no default share target is remembered.
        Intent chooser = Intent.createChooser(send, context.getString(R.string.common_share_chooser_title));
        // Android needs FLAG_ACTIVITY_NEW_TASK to start an activity from a non-Activity context.
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }
}
