package com.umeng.socialize.weixin.media;

import com.umeng.socialize.bean.SharePlatform;
import com.umeng.socialize.bean.ShareContent;

/** Stand-in for the Umeng social SDK's share content for WEIXIN_CIRCLE. */
public class CircleShareContent extends ShareContent {
	public CircleShareContent() {
		super(SharePlatform.WEIXIN_CIRCLE);
	}
}
