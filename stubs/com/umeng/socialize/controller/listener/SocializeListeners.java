/* Stand-in for the Umeng social SDK's listener types (each a distinct type). */
package com.umeng.socialize.controller.listener;

import android.os.Bundle;

import com.umeng.socialize.bean.CallbackConfig.ICallbackListener;
import com.umeng.socialize.bean.FriendInfo;
import com.umeng.socialize.bean.SharePlatform;
import com.umeng.socialize.bean.SocializeSession;
import com.umeng.socialize.bean.StatusResult;
import com.umeng.socialize.bean.UserProfile;
import com.umeng.socialize.exception.SocializeException;

import java.util.List;
import java.util.Map;

public class SocializeListeners {
	/** Share status: a() at the start, then the status (200 when handed on) and the session. */
	public interface SnsPostListener extends ICallbackListener {
		void a();

		void a(int status, SocializeSession session);
	}

	public interface SocializeClientListener {
		void a();

		void a(int status, SocializeSession session);
	}

	public interface UMAuthListener {
		void onStart(SharePlatform platform);

		void onComplete(Bundle values, SharePlatform platform);

		void onError(SocializeException e, SharePlatform platform);

		void onCancel(SharePlatform platform);
	}

	public interface UMDataListener {
		void b();

		void a(Map<String, Object> data);
	}

	public interface FetchUserListener {
		void a(int status, UserProfile profile);
	}

	public interface FetchFriendsListener {
		void a(int status, List<FriendInfo> friends);
	}

	public interface MulStatusListener {
		void a(StatusResult result);
	}

	public interface FetchCommetsListener {
	}

	public interface AccountDataListener {
	}

	public interface UMShareBoardListener {
	}
}
