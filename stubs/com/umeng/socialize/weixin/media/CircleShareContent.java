/* Stand-in for the Umeng social SDK's share content for WEIXIN_CIRCLE. */
package com.umeng.socialize.weixin.media;

import com.umeng.socialize.bean.SharePlatform;
import com.umeng.socialize.bean.ShareContent;

public class CircleShareContent extends ShareContent {
	public CircleShareContent() {
		super(SharePlatform.WEIXIN_CIRCLE);
	}
}
