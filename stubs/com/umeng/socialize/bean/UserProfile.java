/* Stand-in for the Umeng social SDK's user profile: its SNS accounts and the login account. */
package com.umeng.socialize.bean;

import java.util.List;

public class UserProfile {
	public List<UserAccount> accounts;
	public UserAccount loginAccount;
}
