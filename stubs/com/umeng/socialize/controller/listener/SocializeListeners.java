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
	/** Share status: onStart() at the start, then the status (200 when handed on) and the session. */
	public interface SnsPostListener extends ICallbackListener {
		void onStart();

		void onComplete(int status, SocializeSession session);
	}

	public interface SocializeClientListener {
		void onStart();

		void onComplete(int status, SocializeSession session);
	}

	public interface UMAuthListener {
		void onStart(SharePlatform platform);

		void onComplete(Bundle values, SharePlatform platform);

		void onError(SocializeException e, SharePlatform platform);

		void onCancel(SharePlatform platform);
	}

	public interface UMDataListener {
		void onStart();

		void onComplete(Map<String, Object> data);
	}

	public interface FetchUserListener {
		void onComplete(int status, UserProfile profile);
	}

	public interface FetchFriendsListener {
		void onComplete(int status, List<FriendInfo> friends);
	}

	public interface MulStatusListener {
		void onComplete(StatusResult result);
	}

	/**
	 * This and the next two interfaces declare no methods in this stub, while the SDK's listeners
	 * of these names declare callbacks, so implementations compile here without providing any.
	 */
	public interface FetchCommetsListener {
	}

	public interface AccountDataListener {
	}

	public interface UMShareBoardListener {
	}
}
