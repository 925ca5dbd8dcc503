/* Stand-in for the Umeng social SDK's SNS account: platform name and usid. */
package com.umeng.socialize.bean;

public class UserAccount {
	private final String platformName;
	private final String usid;

	public UserAccount(String platformName, String usid) {
		this.platformName = platformName;
		this.usid = usid;
	}

	public String getPlatformName() {
		return platformName;
	}

	public String getUsid() {
		return usid;
	}
}
