/* Stand-in for the Umeng social SDK's share content of one platform. */
package com.umeng.socialize.bean;

import com.umeng.socialize.media.UMImage;

public class ShareContent {
	public final SharePlatform platform;
	public String text;
	public String title;
	public String targetUrl;
	public UMImage image;

	public ShareContent(SharePlatform platform) {
		this.platform = platform;
	}

	public void d(String text) {
		this.text = text;
	}

	public void a(String title) {
		this.title = title;
	}

	public void b(String targetUrl) {
		this.targetUrl = targetUrl;
	}

	public void a(UMImage image) {
		this.image = image;
	}
}
