/*
 * Implements the UMSocialService entry points on top of SocializeServiceBase, mostly by forwarding
 * each call to a base-class method, to the inherited shareActions, accountController or
 * authController objects, or to the per-instance session. Calls that reach the network run in
 * anonymous SocializeTask subclasses: doInBackground calls a base-class fetch and onPostExecute
 * passes the status and payload to the caller's listener, which some tasks also signal from
 * onPreExecute. Configuration is resolved on each call through getConfig(), which prefers the
 * session's config and falls back to a static config shared by every instance. Locally stored
 * accounts in AccountStore and PlatformPrefs are read by follow, getFriends and getPlatformInfo,
 * and getUserInfo reconciles them with the server profile.
 */
package com.umeng.socialize.controller.impl;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.umeng.socialize.bean.CallbackConfig.ICallbackListener;
import com.umeng.socialize.bean.PlatformAuthInfo;
import com.umeng.socialize.bean.SharePlatform;
import com.umeng.socialize.bean.ShareContent;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.SocializeSession;
import com.umeng.socialize.bean.StatusResult;
import com.umeng.socialize.bean.UMComment;
import com.umeng.socialize.bean.UMShareMsg;
import com.umeng.socialize.bean.UserAccount;
import com.umeng.socialize.bean.UserFetchParams;
import com.umeng.socialize.bean.UserProfile;
import com.umeng.socialize.bean.FriendInfo;
import com.umeng.socialize.net.DataResult;
import com.umeng.socialize.net.FriendsResult;
import com.umeng.socialize.net.UserProfileResult;
import com.umeng.socialize.net.base.ClientCore;
import com.umeng.socialize.common.SocializeTask;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.controller.UMSocialService;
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
import com.umeng.socialize.sso.SsoHandler;
import com.umeng.socialize.utils.AccountStore;
import com.umeng.socialize.utils.DefaultListeners;
import com.umeng.socialize.utils.PlatformPrefs;
import com.umeng.socialize.utils.ShareErrorHandler;
import com.umeng.socialize.utils.SocializeLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * SocialService的实现类
 */
public final class SocialServiceImpl extends SocializeServiceBase implements UMSocialService {
    /**
     * Log tag for the sync failures caught in getUserInfo.
     */
    private static final String TAG = SocialServiceImpl.class.getName();
    /**
     * Static fallback config shared by all instances. setGlobalConfig replaces it only with a
     * non-null value, and getConfig reads it only when the session carries no config of its own.
     */
    private static SocializeConfig sConfig = SocializeConfig.getSocializeConfig();
    /**
     * Public static map keyed by String; volatile covers only the map reference, not the HashMap's
     * entries.
     */
    public static volatile Map<String, SocializeSession> sSessionCache = new HashMap<String, SocializeSession>();

    /**
     * The session given here is the one every setter below writes into and the one getConfig
     * consults first.
     */
    public SocialServiceImpl(SocializeSession session) {
        super(session);
    }

    @Override
    public final void initEntity(final Context context, final SocializeClientListener listener) {
        // The error handler is installed on ClientCore before the task starts, so it is already
        // set when the background call runs.
        ClientCore.setErrorHandler(ShareErrorHandler.getInstance(context));
        new SocializeTask<Integer>() {
            @Override
            protected final Integer doInBackground() {
                // Runs the base-class d(context) off the calling thread; its Integer result is the
                // status handed to onPostExecute.
                return SocialServiceImpl.this.d(context);
            }

            @Override
            protected final void onPreExecute() {
                super.onPreExecute();
                if (listener != null) {
                    listener.onStart();
                }
            }

            @Override
            protected final void onPostExecute(Integer status) {
                super.onPostExecute(status);
                
                // Any status other than 200 is reported with a null platform, since this call is
                // not tied to one platform; reporting happens before the listener is told.
                if (200 != status.intValue()) {
                    ShareErrorHandler.report(context, null, status);
                }
                
                if (listener != null) {
                    // The listener is called on success and failure alike and receives this
                    // service's session along with the status.
                    listener.onComplete(status.intValue(), SocialServiceImpl.this.session);
                }
            };
        }.execute();
    }
    
    @Override
    public final void a(Context context, SocializeClientListener listener) {
        super.a(context, listener);
    }

    @Override
    public final void b(Context context, SocializeClientListener listener) {
        super.b(context, listener);
    }

    /**
     * This override named a forwards to the base class's three-argument b, not to an a overload.
     */
    @Override
    public final void a(Context context, UserFetchParams params, SocializeClientListener listener) {
        super.b(context, params, listener);
    }
  
    
    @Override
    public final void c(Context context, SocializeClientListener listener) {
        super.c(context, listener);
    }
    
    @Override
    public final void getComments(Context context, FetchCommetsListener listener, long limit) {
        // The arguments are reordered for the base call: limit comes before the listener.
        super.a(context, limit, listener);
    }

    @Override
    public final void a(Context context, UMDataListener listener) {
        super.a(context, listener);
    }

    @Override
    public final void login(Context context, SharePlatform platform, SocializeClientListener listener) {
        // Platform login forwards to the base class's c overload; account login below goes to b
        // instead.
        super.c(context, platform, listener);
    }

    
    @Override
    public final void login(Context context, UserAccount userAccount, SocializeClientListener listener) {
        super.b(context, userAccount, listener);
    }

    @Override
    public final void e(Context context, SocializeClientListener listener) {
        // The override named e forwards to the base class's f.
        super.f(context, listener);
    }

    @Override
    public final void postComment(Context context, UMComment comment, MulStatusListener listener,
            SharePlatform... platforms) {
        super.a(context, comment, listener, platforms);
    }

    @Override
    public final void getUserInfo(Context context, FetchUserListener listener) {
        new SocializeTask<UserProfileResult>() {
            
            @Override
            protected final UserProfileResult doInBackground() {
                UserProfileResult result = null;
                try {
                    // A SocializeException from the fetch is caught below, which leaves result
                    // null so the listener is never called.
                    result = SocialServiceImpl.this.e(context);
                    
                    if (result != null) {
                        // Any exception while syncing is logged and swallowed, so the fetched
                        // profile is still returned.
                        try {
                            // Local accounts are synced only when a profile came back and the
                            // active config's isSyncUserCenter() is true.
                            if (result.profile != null && SocialServiceImpl.this.getConfig().isSyncUserCenter()) {
                                syncAccounts(context, result.profile);
                            }
                        } catch (Exception e) {
                            SocializeLog.e(TAG, "Sync user center failed..", e);
                        }
                    }
                } catch (SocializeException e) {
                }
                return result;
            }

            // Reconciles stored accounts with the profile's account list. Each listed platform
            // with a non-empty getUsid() is stored if it is not already there. Every platform left over
            // in the local map is then cleared. For example, if local holds SINA and QQ and the
            // profile lists only SINA, then QQ goes through AccountStore.removeToken and removeUsid. A listed account
            // with an empty getUsid() does not count as matched, so its local entry is cleared too.
            private void syncAccounts(Context context, UserProfile profile) {
                if (profile.accounts != null) {
                    // This map is consumed as a worklist: each platform matched by the server is
                    // removed, and whatever remains afterwards is cleared from local storage.
                    Map<SharePlatform, String> localAccounts = AccountStore.getAccounts(context);
                    for (UserAccount userAccount : profile.accounts) {
                        try {
                            // Accounts whose getPlatformName() maps to no SharePlatform are skipped. A failure
                            // on one account is logged and the loop moves on to the next.
                            if (!TextUtils.isEmpty(userAccount.getUsid())) {
                                SharePlatform platform = SharePlatform.fromName(userAccount.getPlatformName());
                                // A stored usid is never overwritten. If local already holds one
                                // for SINA and the server reports a different one, the local value
                                // stays; only missing usids are filled in.
                                if(platform != null && !AccountStore.hasUsid(context, platform)) {
                                    AccountStore.setUsid(context, platform, userAccount.getUsid());
                                }
                                
                                if(platform != null && localAccounts.containsKey(platform)) {
                                    localAccounts.remove(platform);
                                }
                            }
                        } catch (Exception e) {
                        	SocializeLog.e(TAG, "Sync user center failed..", e);
                        }
                    }
                    if (localAccounts.size() > 0) {
                        // The remaining keys are copied into an array first, and each platform
                        // then loses both its token and its usid.
                        SharePlatform[] needTodeletes = localAccounts.keySet().toArray(new SharePlatform[0]);
                        for (SharePlatform platform : needTodeletes) {
                            AccountStore.removeToken(context, platform);
                            AccountStore.removeUsid(context, platform);
                        }
                    }
                }
                // 如果当前用户在后台有设置，而且当前没有设置，那么看看是否与当前的保持一致
                if (profile.loginAccount != null) {
                	// The server's login platform name is mapped back to a SharePlatform before it
                	// is compared with the locally stored login platform.
                	SharePlatform serverPlatform = SharePlatform.fromName(profile.loginAccount.getPlatformName());
                	//如果是空的，或者二者不一致,才保存
                	if(!PlatformPrefs.hasLoginPlatform(context) ||
                			(serverPlatform!=null) && PlatformPrefs.getLoginPlatform(context) != serverPlatform){
                		PlatformPrefs.setLoginPlatform(context, serverPlatform.toString());
                	}
                }
            }

            @Override
            protected final void onPostExecute(UserProfileResult result) {
                super.onPostExecute( result);
                
                // Nothing reaches the listener when the fetch returned no result; otherwise it
                // gets the status and a profile that may be null.
                if (listener != null && result != null) {
                    int status  = result.status;
                    UserProfile profile = result.profile;
                    listener.onComplete(status, profile);
                }
            };
        }.execute();
    }
    
    @Override
    public final void shareSms(Context context) {
        // The share methods from here through postShareMulti and the text share overload forward
        // unchanged to shareActions.
        shareActions.shareSms(context);
    }

    @Override
    public final void shareEmail(Context context) {
        shareActions.shareEmail(context);
    }

    @Override
    public final void b(Context context, SharePlatform shareMedia, SnsPostListener snsPostListener) {
        shareActions.b(context, shareMedia, snsPostListener);
    }

    @Override
    public final void a(Context context, SharePlatform shareMedia, SnsPostListener snsPostListener) {
        shareActions.a(context, shareMedia, snsPostListener);
    }

    @Override
    public final void a(Context context, String shareBoardTitle, SharePlatform shareMedia,
            SnsPostListener snsPostListener) {
        shareActions.a(context, shareBoardTitle, shareMedia, snsPostListener);
    }

    @Override
    public final void a(Context context, String shareBoardTitle, String content, UMShareMsg msg,
            SnsPostListener snsPostListener) {
        shareActions.a(context, shareBoardTitle, content, msg, snsPostListener);
    }

    @Override
    public final void postShareMulti(Context context, MulStatusListener mulStatusListener,
            SharePlatform... platform) {
        shareActions.postShareMulti(context, mulStatusListener, platform);
    }

    @Override
    public final void a(Context context, String shareText, String title, SharePlatform platform,
            SnsPostListener snsPostListener) {
        shareActions.a(context, shareText, title, platform, snsPostListener);
    }

    @Override
    public final void getFriends(final Context context, FetchFriendsListener listener,
            final SharePlatform platform) {
        // The usid is read from AccountStore on the calling thread and captured as a final copy
        // for the background task.
        String uid  = AccountStore.getUsid(context, platform);
        
        if(TextUtils.isEmpty(uid)) {
        }
        
        final String finalUid = uid;
        new SocializeTask<FriendsResult>() {        
            
            @Override
            protected final FriendsResult doInBackground() {
                FriendsResult result = null;
                try {
                    // NullPointerException and SocializeException are both caught, leaving result
                    // null, in which case onPostExecute skips the listener.
                    result = SocialServiceImpl.this.a(context, platform, finalUid);
                } catch (NullPointerException nullPointerException) {
                } catch (SocializeException socializeException) {
                }
                return result;
            }
            
            @Override
            protected final void onPostExecute(FriendsResult result) {
                super.onPostExecute( result);
                
                if (listener != null && result != null) {
                    int status  = result.status;                    
                    List<FriendInfo> friends = result.friends;
                    // The listener receives the status and the friend list exactly as the result
                    // object holds them.
                    listener.onComplete(status, friends);
                }
            };
        }.execute();
    }

    @Override
    public final void deleteOauth(Context context, SharePlatform shareMedia, SocializeClientListener listener) {
        // Removing authorization for one platform forwards to the base class's a overload with
        // that platform.
        super.a(context, shareMedia, listener);
    }

    @Override
    public final void setShareMedia(ShareContent shareContent) {
        // The setters below write straight into this instance's session, so they affect only this
        // service and not others sharing the static config.
        session.a( shareContent);
    }

    @Override
    public final void setShareContent(String shareContent) {
        session.b( shareContent);
    }

    @Override
    public final void setShareImage(UMImage image) {
        session.a(image);
    }

    @Override
    public final boolean setShareMedia(UMediaObject mediaObject) {
        if(mediaObject == null) {
            // The cast selects the UMediaObject overload of session.a; a bare null would be
            // ambiguous because session.a also accepts ShareContent and UMImage. Both branches end
            // up making the same call, and the method returns true in every case.
            session.a((UMediaObject) null);
        }
        else {
            session.a(mediaObject);
        }
        return true;
    }
    
    @Override
    public final void setConfig(SocializeConfig config) {
        // A null config is ignored, keeping whatever config the session already had.
        if(config != null)
            session.a( config);
    }
    
    @Override
    public final void b(String url) {
        // Writes the session's url field directly, with no null or format check.
        session.url = url;
    }
    
    @Override
    public final void setGlobalConfig(SocializeConfig config) {
        if(config != null){
            // Replaces the fallback for every instance whose session has no config of its own; a
            // null argument leaves the current fallback in place.
            sConfig = config;
        }
    }
       
    /**
     * The session's own config wins. Otherwise the static fallback is used, and it is rebuilt from
     * SocializeConfig.getSocializeConfig() if it is null. The result is therefore never null unless
     * SocializeConfig.getSocializeConfig() returns null.
     */
    @Override
    public final SocializeConfig getConfig() {
        SocializeConfig config = session.n();
        
        if(config == null) {
            if(sConfig == null) {
                sConfig = SocializeConfig.getSocializeConfig();
            }
            config = sConfig;
        }
        
        return config;
    }

    @Override
    public final boolean hasShareImage() {
        SocializeSession session = this.session;
        // True only when a session exists and its a() returns non-null.
        return  session != null && session.a() != null;
    }

    /**
     * @see com.umeng.socialize.controller.UMSocialService#hasShareContent()
     */
    @Override
    public final boolean hasShareContent() {
        SocializeSession session = this.session;
        // Null and empty values from session.d() both count as no content.
        return  session != null && !TextUtils.isEmpty(session.d());
    }

    
    @Override
    public final void openShare(Activity activity, boolean isEmail) {
        // Both openShare overloads hand the Activity to shareActions, one with an email flag and
        // one with a post listener.
        shareActions.openShare(activity, isEmail);
    }

    @Override
    public final void openShare(Activity activity, SnsPostListener snsPostListener) {
        shareActions.openShare(activity, snsPostListener);
    }

    @Override
    public final void a(Context context, boolean needOauth) {
        // Forwards the needOauth flag unchanged to the base class.
        super.a(context, needOauth);
    }

    @Override
    public final void openUserCenter(Context context, int... platforms) {
        // The platforms varargs are passed on as an int array; an empty call passes an empty
        // array.
        accountController.a(context, platforms);
    }

    @Override
    public final void a(Context context, AccountDataListener mAccountdataListener) {
        accountController.a(context, mAccountdataListener);
    }
    
    @Override
    public final void doOauthVerify(Context context, SharePlatform mMedia, UMAuthListener listener) {
        // Authorization for one platform is handled entirely by authController.
        authController.a(context, mMedia, listener);
    }

    @Override
    public final void follow(Context context, SharePlatform platform, MulStatusListener mulStatusListener,
            String... followIds) {
        // Without stored authorization no task is started: the listener, if any, gets a
        // StatusResult carrying NO_ACCOUNT and the method returns at once.
        if(!AccountStore.isAuthorized(context, platform)) {
            if(mulStatusListener != null) {
                mulStatusListener.onComplete(new StatusResult(NO_ACCOUNT));
            }
            return;
        }
        
        String uid = AccountStore.getUsid(context, platform);
        // The auth info pairs the platform's string form with its stored usid and is built on the
        // calling thread before the task runs.
        final PlatformAuthInfo authInfo = new PlatformAuthInfo(platform.toString(), uid);
        
        new SocializeTask<StatusResult>() {
            
            @Override
            protected final StatusResult doInBackground() {
                return SocialServiceImpl.this.a(context, authInfo, followIds);
            }

            @Override
            protected final void onPostExecute(StatusResult result) {
                super.onPostExecute( result);
                if (200 != result.getStatus()) {
                    // A non-200 status is reported with this platform before the listener is
                    // called; the listener receives the result either way.
                    ShareErrorHandler.report(context, platform, result.getStatus());
                }
                if (mulStatusListener != null) {
                    mulStatusListener.onComplete(result);
                }
            };
        }.execute();
        
    }

    @Override
    public final void c(String cfXmlPath) {
        // The config XML path is stored in the session through its String overload of a.
        session.a(cfXmlPath);
    }

    @Override
    public final void getPlatformInfo(Context context, SharePlatform mMedia, UMDataListener listener) { 
    	
    	// A null listener is replaced by DefaultListeners.emptyDataListener(), so the code below calls
    	// dataListener without null checks.
    	UMDataListener dataListener = listener;
    	if(listener==null){
    		dataListener = DefaultListeners.emptyDataListener();
    	}
        
        // Without a stored account, a non-FACEBOOK platform gets onStart() and then onComplete(null) straight
        // away. FACEBOOK passes through even with no account.
        if (!AccountStore.hasUsid(context, mMedia) && mMedia != SharePlatform.FACEBOOK) {
        	
        	dataListener.onStart();
        	dataListener.onComplete(null);
        	
            return;
        }
        
        // WEIXIN, WEIXIN_CIRCLE, QQ and FACEBOOK get their data from the SsoHandler registered
        // under mMedia.getCode(). They never take the network path below.
        if (mMedia == SharePlatform.WEIXIN || mMedia == SharePlatform.WEIXIN_CIRCLE || mMedia == SharePlatform.QQ || mMedia == SharePlatform.FACEBOOK) { 
        	
        	// The return value is unused. The only side effect of getConfig() is to create the static
        	// fallback config when both it and the session's config are missing.
        	getConfig();
        	// The handler comes from the static registry keyed by the platform code. When none is
        	// registered, dataListener receives neither onStart nor onComplete on this path.
        	SsoHandler handler = SocializeConfig.getSsoHandler(mMedia.getCode());
        	
            if (handler == null) {
                new StringBuilder("请添加").append(mMedia.toString()).append("平台");
            }else{
            	handler.getPlatformInfo(dataListener);
            } 
            
            return;
        }

        String uid  = AccountStore.getUsid(context, mMedia);
        // The auth info is built on the calling thread from the platform's string form and its
        // stored usid.
        final PlatformAuthInfo authInfo = new PlatformAuthInfo(mMedia.toString(), uid);
        
        // A final copy is kept so the anonymous task can capture the listener chosen above.
        final UMDataListener callback = dataListener;
        // For the remaining platforms, the no-argument hook calls onStart(). The result hook then passes
        // result.data, or null when the fetch failed.
        new SocializeTask<DataResult>() {

            @Override
            protected final void onPostExecute(DataResult result) {
                super.onPostExecute( result);
                if (result != null) {
                    callback.onComplete(result.data);
                } else {
                    callback.onComplete(null);
                }
            };

            @Override
            protected final void onPreExecute() {
                super.onPreExecute();
                callback.onStart();
            }

            @Override
            protected final DataResult doInBackground() {
                // Network fetch through the base class; its DataResult, possibly null, goes to
                // onPostExecute.
                return SocialServiceImpl.this.a(context, authInfo);
            }
        }.execute();

    }
     
    @Override
    public final boolean registerListener(ICallbackListener  listener, int requestCode) throws SocializeException {
        // Registration goes through whichever config getConfig() returns, so with a session config
        // it stays scoped to that session; it may throw SocializeException.
        return getConfig().registerListener(listener, requestCode);
    }
  
    
    @Override
    public final boolean registerListener(ICallbackListener  listener) throws SocializeException {
        return getConfig().registerListener(listener);
    }

    @Override
    public final boolean unregisterListener(ICallbackListener  l) {
        SocializeConfig config = getConfig();
        // Removal uses the static SocializeConfig.unregisterListener, not a method of the config
        // fetched just above.
        return SocializeConfig.unregisterListener(l);
    }

    @Override
    @Deprecated
    public final void a(Activity activity, SharePlatform platform, String content, byte[] image) {
        // Both deprecated overloads forward the raw image or data bytes to shareActions.
        shareActions.a(activity, platform, content, image);
    }

    @Override
    @Deprecated
    public final void a(Activity activity, String content, byte[] data) {
        shareActions.a(activity, content, data);
    }

    @Override
    public final void a(SharePlatform platform, String AppSecret) {
        // The value goes to a static method on SocializeSession, so it is not tied to this
        // instance's session.
        SocializeSession.a(platform, AppSecret);
    }

    @Override
    public final void d(String key) {
        // Same static call as the previous method, with SharePlatform.GENERIC fixed as the
        // platform.
        SocializeSession.a( SharePlatform.GENERIC, key);
    }

    @Override
    public final void a(Context context, SharePlatform[] platforms, UMDataListener requestDataListener) {
        // The platform array and listener are passed to the base class unchanged.
        super.a(context, platforms, requestDataListener);
    }

    @Override
    public final void setShareBoardListener(UMShareBoardListener listener) {
        // The share board listener, its dismissal and its open state are all handled by
        // shareActions.
        shareActions.setShareBoardListener(listener);        
    }

    @Override
    public final void dismissShareBoard() {
        shareActions.dismissShareBoard();
        
    }

	@Override
	public final boolean isOpenShareBoard() {
		return shareActions.isOpenShareBoard();
	}
}
