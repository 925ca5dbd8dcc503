package com.umeng.socialize.bean;

import java.util.List;

/** Stand-in for the Umeng social SDK's user profile: its SNS accounts and the login account. */
public class UserProfile {
	public List<UserAccount> a;
	public UserAccount c;
}
