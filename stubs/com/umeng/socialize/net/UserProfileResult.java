/* Stand-in for the Umeng social SDK's user profile result. */
package com.umeng.socialize.net;

import com.umeng.socialize.bean.UserProfile;

public class UserProfileResult extends SocializeResult {
	public UserProfile profile;

	public UserProfileResult(int status, UserProfile profile) {
		super(status);
		this.profile = profile;
	}
}
