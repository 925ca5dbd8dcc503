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

	public void setShareContent(String text) {
		this.text = text;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setTargetUrl(String targetUrl) {
		this.targetUrl = targetUrl;
	}

	public void setShareImage(UMImage image) {
		this.image = image;
	}
}
