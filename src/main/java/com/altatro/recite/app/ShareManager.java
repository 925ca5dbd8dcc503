/*
 * Wraps the Umeng social SDK so app screens can share text and links to WeChat, WeChat Moments,
 * QQ, QZone, Sina, Email, Renren and Douban. A lazily created singleton owns one UMSocialService,
 * and the first getInstance call runs initPlatforms. That step registers the platform handlers,
 * using keys and secrets looked up through JniApi by the LANGUAGE string resource and a platform
 * tag. A screen then calls shareContent to attach per-platform media and openShareBoard to show
 * the picker. It must also forward its onActivityResult here so SSO logins can finish, while the
 * static initSsoDefaults registers Email and Renren handlers from a plain Context without the
 * singleton.
 */
package com.altatro.recite.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.altatro.dict.util.JniApi;
import com.altatro.recite.R;
import com.umeng.socialize.bean.CallbackConfig;
import com.umeng.socialize.bean.SharePlatform;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.QQShareContent;
import com.umeng.socialize.media.QZoneShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.RenrenSsoHandler;
import com.umeng.socialize.sso.SsoHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

/**
 * share manager
 *
 */
public final class ShareManager {

    /**
     * The one service, keyed by "com.umeng.share", through which every method here reads the
     * config, registers listeners and sets share media.
     */
    private final UMSocialService controller = com.umeng.socialize.controller.UMServiceFactory
            .getUMSocialService("com.umeng.share");
    /**
     * The activity from the most recent getInstance call; handler setup, string lookups, share
     * images and the share board all use it, and it stays referenced until the next call replaces
     * it.
     */
    private Activity activity;
    private static ShareManager instance;
    /**
     * Remembered so that setCallbackListener can unregister it before registering a replacement,
     * keeping at most one listener added through that method.
     */
    private CallbackConfig.ICallbackListener callbackListener;

    /**
     * get the static instance
     *
     * @param activity activity
     * @return the shared instance
     */
    public static ShareManager getInstance(Activity activity) {
        if (instance == null) {
            instance = new ShareManager();
            // The activity is stored before initPlatforms runs because initWeixin and initQq read
            // string resources from it; later calls only swap the activity and never register the
            // platforms again.
            instance.activity = activity;
            instance.initPlatforms();
        } else {
            instance.activity = activity;
        }
        return instance;
    }

    public void release() {
        controller.getConfig();
        // Clears the SDK's static config, but the singleton stays, so a later getInstance does not
        // run initPlatforms again.
        SocializeConfig.clear();
    }

    /**
     * set all share platforms
     */
    public void setSharePlatforms() {
        // Not called by initPlatforms, so this eight-platform list is set only when a caller asks
        // for it.
        controller.getConfig().setPlatforms(SharePlatform.WEIXIN,
                SharePlatform.WEIXIN_CIRCLE, SharePlatform.QQ,
                SharePlatform.QZONE, SharePlatform.SINA,
                SharePlatform.EMAIL, SharePlatform.DOUBAN,
                SharePlatform.RENREN);

    }

    /**
     * set share callback
     *
     * @param callback share callback
     */
    public void setCallbackListener(final CallbackConfig.ICallbackListener callback) {
        // Without this step the earlier listener would stay registered with the service alongside
        // the new one.
        if (callbackListener != null) {
            controller.unregisterListener(callbackListener);
        }
        callbackListener = callback;
        controller.registerListener(callback);
    }


    /**
     * activity result method
     *
     * @param requestCode requestCode
     * @param resultCode  resultCode
     * @param data        data
     */
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        controller.getConfig();
        // Looks up an SSO handler by request code; when none matches, the result is ignored.
        final SsoHandler ssoHandler = SocializeConfig.getSsoHandler(requestCode);
        if (ssoHandler != null) {
            ssoHandler.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * share
     */
    public void openShareBoard() {
        // Shows the picker on the activity from the latest getInstance call, sharing whatever
        // shareContent last set.
        controller.openShare(activity, false);
    }

    /**
     * init platform,set config
     */
    public void initPlatforms() {
        controller.getConfig().setPlatforms(SharePlatform.RENREN);
        controller.getConfig()
                .setPlatforms(SharePlatform.DOUBAN);

        // Email sharing is added with no key or secret, unlike the WeChat and QQ handlers below.
        new com.umeng.socialize.sso.EmailHandler().addToSocialSDK();
        // 添加微信、微信朋友圈平台
        initWeixin();
        // 添加QQ、QZone平台
        initQq();
        // Sina is attached as an SSO handler on the config instead of through addToSocialSDK, and
        // without a key from JniApi.
        controller.getConfig().setSsoHandler(new com.umeng.socialize.sso.SinaSsoHandler());
    }

    /**
     * add wechat
     */
    public void initWeixin() {
        // One key and secret pair, looked up by language and the "wx_recite" tag, serves both the
        // chat handler and the Moments handler below.
        final String wxKey = JniApi
                .getApiKey(activity.getString(R.string.LANGUAGE), "wx_recite");
        final String wxSecret = JniApi
                .getApiSecret(activity.getString(R.string.LANGUAGE), "wx_recite");
        new com.umeng.socialize.weixin.controller.UMWXHandler(activity, wxKey, wxSecret).addToSocialSDK();
        // The second registration differs from the first only by the setToCircle(true) call before
        // addToSocialSDK().
        final com.umeng.socialize.weixin.controller.UMWXHandler weixincircle =
                new com.umeng.socialize.weixin.controller.UMWXHandler(activity, wxKey, wxSecret);
        weixincircle.setToCircle(true);
        weixincircle.addToSocialSDK();
    }

    /**
     * add qq
     */
    public void initQq() {
        // QQ and QZone share the key and secret looked up under the "qq" tag.
        final String qqKey = JniApi.getApiKey(activity.getString(R.string.LANGUAGE), "qq");
        final String qqSecret = JniApi.getApiSecret(activity.getString(R.string.LANGUAGE), "qq");
        new com.umeng.socialize.sso.UMQQSsoHandler(activity, qqKey, qqSecret)
                .addToSocialSDK();
        new com.umeng.socialize.sso.QZoneSsoHandler(activity, qqKey, qqSecret).addToSocialSDK();
    }

    /**
     * init share content
     */
    public void shareContent(final String title, final String content, final String shareText,
                             final String targetUrl, final String shareContentUrl) {

        // With image fixed to null, TextUtils.isEmpty is true, so umImage stays null and every
        // setShareImage call below, the controller-level one included, receives null.
        final String image = null;
        UMImage umImage = null;
        if (!TextUtils.isEmpty(image)) {
            umImage = new UMImage(activity, image);
        }
        // wx
        final WeiXinShareContent weixinContent = new WeiXinShareContent();
        weixinContent.setShareContent(content);
        weixinContent.setTitle(title);
        weixinContent.setTargetUrl(targetUrl);
        weixinContent.setShareImage(umImage);
        controller.setShareMedia(weixinContent);
        // circle
        final CircleShareContent circleMedia = new CircleShareContent();
        circleMedia.setShareContent(content);
        circleMedia.setTitle(title);
        circleMedia.setTargetUrl(targetUrl);
        circleMedia.setShareImage(umImage);
        controller.setShareMedia(circleMedia);
        // qq
        final QQShareContent qqShareContent = new QQShareContent();
        // QQ and QZone media get title, content and link but no image setter.
        qqShareContent.setShareContent(content);
        qqShareContent.setTitle(title);
        qqShareContent.setTargetUrl(targetUrl);
        controller.setShareMedia(qqShareContent);
        // qzone
        final QZoneShareContent qzone = new QZoneShareContent();
        qzone.setShareContent(content);
        qzone.setTargetUrl(targetUrl);
        qzone.setTitle(title);
        controller.setShareMedia(qzone);
        controller.setShareImage(umImage);
        // shareText goes only into the controller-level content, while the four platform media
        // above carry content instead.
        controller.setShareContent(shareText);
    }

    /**
     * Renren needs three values, an id, a key and a secret, each looked up under the language with
     * a renren tag.
     */
    public static void initSsoDefaults(Context context) {
        new com.umeng.socialize.sso.EmailHandler().addToSocialSDK();
        final String language = context.getString(R.string.LANGUAGE);
        new RenrenSsoHandler(context, JniApi.getApiKey(language, "renren_id"),
                JniApi.getApiKey(language, "renren"), JniApi.getApiSecret(language, "renren")).addToSocialSDK();
    }
}
