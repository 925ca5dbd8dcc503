/* Stand-in for the Umeng social SDK's platform name and uid pair. */
package com.umeng.socialize.bean;

public class PlatformAuthInfo {
	public final String platformName;
	public final String uid;

	public PlatformAuthInfo(String platformName, String uid) {
		this.platformName = platformName;
		this.uid = uid;
	}
}
