/* Stand-in for the Umeng social SDK's friends result. */
package com.umeng.socialize.net;

import com.umeng.socialize.bean.FriendInfo;

import java.util.List;

public class FriendsResult extends SocializeResult {
	public List<FriendInfo> friends;

	public FriendsResult(int status, List<FriendInfo> friends) {
		super(status);
		this.friends = friends;
	}
}
