/* Stand-in for the Umeng social SDK's share content for WEIXIN. */
package com.umeng.socialize.weixin.media;

import com.umeng.socialize.bean.SharePlatform;
import com.umeng.socialize.bean.ShareContent;

public class WeiXinShareContent extends ShareContent {
	public WeiXinShareContent() {
		super(SharePlatform.WEIXIN);
	}
}
