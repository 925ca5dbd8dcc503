/*
 * Signs in to and posts to Renren through the Renren SDK and the installed Renren client. The
 * constructor stores the app id, key and secret and takes the shared RennClient. authorize() sets
 * up that client, requests feed, status, photo and share scopes, and passes the SDK's login
 * outcome to the listener as complete, with a bundle of token fields, or as cancel. postShare()
 * hands content to a ClientSsoHandler for the Renren package, and isClientValid() checks the
 * installed client's version. If any of the three credentials is empty, authorize reports an error
 * and postShare reports NO_ACCOUNT.
 */
package com.umeng.socialize.sso;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.renn.rennsdk.AccessToken;
import com.renn.rennsdk.RennClient;
import com.umeng.socialize.bean.ShareContent;
import com.umeng.socialize.bean.SharePlatform;
import com.umeng.socialize.bean.SocializeSession;
import com.umeng.socialize.controller.impl.SocializeServiceBase;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.utils.PackageUtils;

public class RenrenSsoHandler extends SsoHandler {
    private static final String TAG = RenrenSsoHandler.class.getName();
    private String appId;
    private String appKey;
    private String secret;
    protected RennClient rennClient = null;

    public RenrenSsoHandler(Context uContext, String appId, String appKey, String secret) {
        super();
        this.appContext = uContext.getApplicationContext();
        this.appId = appId;
        this.appKey = appKey;
        this.secret = secret;
        this.rennClient = RennClient.getInstance(appContext);
        this.hasCredentials();
    }

    @Override
    protected final ShareContent getShareContent() {
        return null;
    }

    @Override
    public final void authorize(Activity activity, final SocializeListeners.UMAuthListener listener) {
        if (activity != null) {
            this.appContext = activity.getApplicationContext();
        }
        // On this path the listener gets only onError, with no onStart before it, unlike the
        // no-account path in postShare.
        if (!this.hasCredentials()) {
            listener.onError(new SocializeException("人人SSO时APP ID、APP Key、Secret为空"), SharePlatform.RENREN);
        } else {
            if (this.rennClient != null) {
                // The client is initialised and scoped before the login listener is set and login
                // starts, so the login asks for exactly these space-separated scopes.
                this.rennClient.init(appId, appKey, secret);
                this.rennClient.setScope("publish_feed status_update photo_upload publish_share");
                listener.onStart(SharePlatform.RENREN);
                final RenrenSsoHandler handler = this;
                this.rennClient.setLoginListener(new RennClient.LoginListener() {
                    @Override
                    public final void onLoginSuccess() {
                        // The bundle carries the token fields under fixed keys; uid and expires_in
                        // are turned into strings, so a uid of 12345 is stored as "12345".
                        AccessToken token = handler.rennClient.getAccessToken();
                        Bundle bundle = new Bundle();
                        bundle.putString("access_token", token.accessToken);
                        bundle.putString("uid", String.valueOf(handler.rennClient.getUid()));
                        bundle.putString("expires_in", String.valueOf(token.expiresIn));
                        bundle.putString("refresh_token", token.refreshToken);
                        listener.onComplete(bundle, SharePlatform.RENREN);
                    }

                    @Override
                    public final void onLoginCanceled() {
                        listener.onCancel(SharePlatform.RENREN);
                    }
                });
                this.rennClient.login(activity);
            }
        }
    }

    private boolean hasCredentials() {
        return !TextUtils.isEmpty(appId) && !TextUtils.isEmpty(appKey) && !TextUtils.isEmpty(secret);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    protected final void postShare(ShareContent content, SocializeSession session, SocializeListeners.SnsPostListener listener) {
        if (!this.hasCredentials()) {
            listener.onStart();
            listener.onComplete(SocializeServiceBase.NO_ACCOUNT, session);
        } else {
            // With credentials the text goes to the Renren client as the other clients' shares do.
            new ClientSsoHandler(null, SharePlatform.RENREN, "com.renren.mobile.android") {
            }.share(appContext, content, session, listener);
        }
    }

    // The Renren client must be installed and newer than 5.9.3.
    @Override
    public final boolean isClientValid() {
        // A client that reports no version fails the check even when installed. Example: "6.0"
        // against "5.9.3" compares 6 with 5 and passes, "5.10" passes on 10 against 9, and "5.9.3"
        // itself gives 0 and fails.
        String version = PackageUtils.getAppVersion("com.renren.mobile.android", appContext);
        return PackageUtils.isAppInstalled("com.renren.mobile.android", appContext)
                && version != null && compareVersions(version, "5.9.3") > 0;
    }

    /**
     * Returns the difference of the first unequal segment pair, or 0 if none differ. The shorter
     * version is padded with zeros, so "5.9" equals "5.9.0".
     */
    private static int compareVersions(String left, String right) {
        String[] leftParts = left.split("\\.");
        String[] rightParts = right.split("\\.");
        for (int i = 0; i < Math.max(leftParts.length, rightParts.length); i++) {
            int diff = versionPart(leftParts, i) - versionPart(rightParts, i);
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    // Numeric value of the leading digits of a version segment; missing or non-numeric segments count as 0.
    private static int versionPart(String[] parts, int index) {
        if (index >= parts.length) {
            return 0;
        }
        // Drops everything from the first non-digit onward, so "3beta" gives 3 and "rc1" gives an
        // empty string, which counts as 0. The catch covers digit runs too large for an int, such
        // as eleven nines, which also count as 0.
        String digits = parts[index].replaceAll("\\D.*$", "");
        try {
            return digits.isEmpty() ? 0 : Integer.parseInt(digits);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public final boolean isWebAuthSupported() {
        return false;
    }

    @Override
    protected final void setSsoEnabled(boolean bool) {
    }

    @Override
    public final int getPlatformCode() {
        return SharePlatform.RENREN.getCode();
    }
}
