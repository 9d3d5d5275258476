package com.ixdelin.mobile.module.common.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * The signed-in user as the host app's sign-in stores it in the "user_session" preferences:
 * userId, userName, sessionToken, integral (long) and expiresAt (epoch millis, 0 = no expiry).
 */
public class UserSession {

    private static final String FILE = "user_session";
    /**
     * Holds no state or context. Every getter reads the preferences again, so values written by
     * the host app are seen.
     */
    private static final UserSession INSTANCE = new UserSession();

    public static UserSession getInstance() {
        return INSTANCE;
    }

    private SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /** The numeric user id as text, or null when nobody is signed in. */
    public String getUserId(Context context) {
        return prefs(context).getString("userId", null);
    }

    public String getUserName(Context context) {
        return prefs(context).getString("userName", null);
    }

    public String getSessionToken(Context context) {
        return prefs(context).getString("sessionToken", null);
    }

    /** True when there is no session token or the session has expired. */
    public boolean needsSignIn(Context context) {
        if (TextUtils.isEmpty(getSessionToken(context))) {
            return true;
        }
        long expiresAt = prefs(context).getLong("expiresAt", 0);
        // expiresAt 0 never expires. A session expiring exactly now already counts as expired.
        return expiresAt != 0 && expiresAt <= System.currentTimeMillis();
    }

    /** The user's integral (points) as text, "0" when unknown. */
    public String getIntegral(Context context) {
        // getLong throws ClassCastException if integral was stored as another type.
        return String.valueOf(prefs(context).getLong("integral", 0));
    }

    public void setParam(Context context, String key, long value) {
        // Writes a long. Use it only for long keys such as integral and expiresAt: a long under
        // userId, userName or sessionToken would make their getString throw.
        prefs(context).edit().putLong(key, value).apply();
    }
}
