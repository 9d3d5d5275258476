package com.ixdelin.mobile.module.common.utils;

import android.content.Context;
import android.text.TextUtils;

import com.ixdelin.mobile.module.common.RetrofitClient;
import com.ixdelin.mobile.module.live.R;

/**
 * Turns the server's relative paths (icons, images, uploads) into absolute URLs.
 */
public class UrlUtils {

    /**
     * Prefixes a server path such as "/images/a.png" with the server base URL; absolute http(s)
     * URLs and empty values are returned unchanged.
     */
    public static String getFullUrl(String path) {
        if (TextUtils.isEmpty(path) || path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        String base = RetrofitClient.getContext().getString(R.string.server_base_url);
        // "a.png" and "/a.png" both end up with one slash after the base.
        return path.startsWith("/") ? base + path : base + "/" + path;
    }

    /**
     * The full URL asking for an image of the given size in dp (sent as px in "w" and "h"); a
     * size <= 0 is left out. An empty URL gives null, which Picasso shows as its placeholder.
     */
    public static String getResizedUrl(Context context, String url, int widthDp, int heightDp) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        StringBuilder sb = new StringBuilder(getFullUrl(url));
        // An existing query is extended with '&': "/p.png?x=1" with 40 dp width at density 2 gives
        // ".../p.png?x=1&w=80".
        char sep = sb.indexOf("?") >= 0 ? '&' : '?';
        if (widthDp > 0) {
            sb.append(sep).append("w=").append(ScreenUtils.dpToPx(context, widthDp));
            sep = '&';
        }
        if (heightDp > 0) {
            sb.append(sep).append("h=").append(ScreenUtils.dpToPx(context, heightDp));
        }
        return sb.toString();
    }
}
