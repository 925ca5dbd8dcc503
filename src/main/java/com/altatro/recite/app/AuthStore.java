/*
 * Keeps the signed-in account in native app settings reached through JniApi. A non-empty user name
 * counts as signed in. clearAuth blanks every credential and profile key and resets the gold,
 * sign-in day and last sign-in time counters in PreferenceStore, so a later sign-in starts from
 * zero.
 */
package com.altatro.recite.app;

import android.text.TextUtils;

import com.altatro.dict.util.JniApi;

public final class AuthStore {
    public static boolean isLoggedIn() {
        return !TextUtils.isEmpty(JniApi.getAppSetting("tool_auth_UserName"));
    }

    public static void clearAuth() {
        JniApi.setAppSetting("tool_auth_UserName", "");
        JniApi.setAppSetting("tool_auth_Password", "");
        JniApi.setAppSetting("tool_auth_UserId", "");
        JniApi.setAppSetting("tool_auth_AccessToken", "");
        JniApi.setAppSetting("tool_auth_profile_email", "");
        JniApi.setAppSetting("tool_auth_profile_nickname", "");
        JniApi.setAppSetting("tool_auth_profile_gender", "");
        PreferenceStore.getInstance().setTotalGold(0);
        PreferenceStore.getInstance().setTotalSignDays(0);
        PreferenceStore.getInstance().setLastSignTime(0L);
    }

    /**
     * Returns the profile nickname, or the user name when the nickname is null or empty.
     */
    public static String getDisplayName() {
        String name = JniApi.getAppSetting("tool_auth_profile_nickname");
        if (TextUtils.isEmpty(name)) {
            name = JniApi.getAppSetting("tool_auth_UserName");
        }
        return name;
    }

    public static String getUserName() {
        return JniApi.getAppSetting("tool_auth_UserName");
    }

    public static String getUserId() {
        String userId = JniApi.getAppSetting("tool_auth_UserId");
        // TextUtils.isEmpty also treats null as empty, so a missing id becomes a fixed placeholder
        // and callers get a non-empty string even when signed out.
        return TextUtils.isEmpty(userId) ? "default-user_id" : userId;
    }
}
