/*
 * Stand-in for the Umeng social SDK's platform enum: the share and sign-in targets, each with a
 * request code of its own for the SSO result routing.
 */
package com.umeng.socialize.bean;

public enum SharePlatform {
	WEIXIN("WeChat"), WEIXIN_CIRCLE("WeChat Moments"), QQ("QQ"), QZONE("QZone"), SINA("Sina Weibo"),
	EMAIL("E-mail"), DOUBAN("Douban"), RENREN("Renren"), FACEBOOK("Facebook"), GENERIC("Generic");

	public final String label;

	SharePlatform(String label) {
		this.label = label;
	}

	/** Distinct per platform, in the low 16 bits that FragmentActivity allows for request codes. */
	public int getCode() {
		return 5650 + ordinal();
	}

	/** The constant of that name, any case; null when none. */
	public static SharePlatform fromName(String name) {
		for (SharePlatform p : values()) {
			if (p.name().equalsIgnoreCase(name)) {
				return p;
			}
		}
		return null;
	}

	public static SharePlatform fromCode(int code) {
		for (SharePlatform p : values()) {
			if (p.getCode() == code) {
				return p;
			}
		}
		return null;
	}
}
