/*
 * Stand-in for the Umeng social SDK's service interface: the public calls of SocialServiceImpl.
 */
package com.umeng.socialize.controller;

import android.app.Activity;
import android.content.Context;

import com.umeng.socialize.bean.CallbackConfig.ICallbackListener;
import com.umeng.socialize.bean.SharePlatform;
import com.umeng.socialize.bean.ShareContent;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.UMComment;
import com.umeng.socialize.bean.UMShareMsg;
import com.umeng.socialize.bean.UserAccount;
import com.umeng.socialize.bean.UserFetchParams;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.controller.listener.SocializeListeners.AccountDataListener;
import com.umeng.socialize.controller.listener.SocializeListeners.FetchCommetsListener;
import com.umeng.socialize.controller.listener.SocializeListeners.FetchFriendsListener;
import com.umeng.socialize.controller.listener.SocializeListeners.FetchUserListener;
import com.umeng.socialize.controller.listener.SocializeListeners.MulStatusListener;
import com.umeng.socialize.controller.listener.SocializeListeners.SnsPostListener;
import com.umeng.socialize.controller.listener.SocializeListeners.SocializeClientListener;
import com.umeng.socialize.controller.listener.SocializeListeners.UMAuthListener;
import com.umeng.socialize.controller.listener.SocializeListeners.UMDataListener;
import com.umeng.socialize.controller.listener.SocializeListeners.UMShareBoardListener;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMediaObject;

public interface UMSocialService {
	void initEntity(Context context, SocializeClientListener listener);

	void a(Context context, SocializeClientListener listener);

	void b(Context context, SocializeClientListener listener);

	void a(Context context, UserFetchParams params, SocializeClientListener listener);

	void c(Context context, SocializeClientListener listener);

	void getComments(Context context, FetchCommetsListener listener, long limit);

	void a(Context context, UMDataListener listener);

	void login(Context context, SharePlatform platform, SocializeClientListener listener);

	void login(Context context, UserAccount userAccount, SocializeClientListener listener);

	void e(Context context, SocializeClientListener listener);

	void postComment(Context context, UMComment comment, MulStatusListener listener, SharePlatform... platforms);

	void getUserInfo(Context context, FetchUserListener listener);

	void shareSms(Context context);

	void shareEmail(Context context);

	void b(Context context, SharePlatform shareMedia, SnsPostListener snsPostListener);

	void a(Context context, SharePlatform shareMedia, SnsPostListener snsPostListener);

	void a(Context context, String shareBoardTitle, SharePlatform shareMedia, SnsPostListener snsPostListener);

	void a(Context context, String shareBoardTitle, String content, UMShareMsg msg, SnsPostListener snsPostListener);

	void postShareMulti(Context context, MulStatusListener mulStatusListener, SharePlatform... platform);

	void a(Context context, String shareText, String title, SharePlatform platform, SnsPostListener snsPostListener);

	void getFriends(Context context, FetchFriendsListener listener, SharePlatform platform);

	void deleteOauth(Context context, SharePlatform shareMedia, SocializeClientListener listener);

	void setShareMedia(ShareContent shareContent);

	void setShareContent(String shareContent);

	void setShareImage(UMImage image);

	boolean setShareMedia(UMediaObject mediaObject);

	void setConfig(SocializeConfig config);

	void b(String url);

	void setGlobalConfig(SocializeConfig config);

	SocializeConfig getConfig();

	boolean hasShareImage();

	boolean hasShareContent();

	void openShare(Activity activity, boolean isEmail);

	void openShare(Activity activity, SnsPostListener snsPostListener);

	void a(Context context, boolean needOauth);

	void openUserCenter(Context context, int... platforms);

	void a(Context context, AccountDataListener mAccountdataListener);

	void doOauthVerify(Context context, SharePlatform mMedia, UMAuthListener listener);

	void follow(Context context, SharePlatform platform, MulStatusListener mulStatusListener, String... followIds);

	void c(String cfXmlPath);

	void getPlatformInfo(Context context, SharePlatform mMedia, UMDataListener listener);

	boolean registerListener(ICallbackListener listener, int requestCode) throws SocializeException;

	boolean registerListener(ICallbackListener listener) throws SocializeException;

	boolean unregisterListener(ICallbackListener l);

	@Deprecated
	void a(Activity activity, SharePlatform platform, String content, byte[] image);

	@Deprecated
	void a(Activity activity, String content, byte[] data);

	void a(SharePlatform platform, String AppSecret);

	void d(String key);

	void a(Context context, SharePlatform[] platforms, UMDataListener requestDataListener);

	void setShareBoardListener(UMShareBoardListener listener);

	void dismissShareBoard();

	boolean isOpenShareBoard();
}
