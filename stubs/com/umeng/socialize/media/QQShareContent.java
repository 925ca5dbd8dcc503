/* Stand-in for the Umeng social SDK's share content for QQ. */
package com.umeng.socialize.media;

import com.umeng.socialize.bean.SharePlatform;
import com.umeng.socialize.bean.ShareContent;

public class QQShareContent extends ShareContent {
	public QQShareContent() {
		super(SharePlatform.QQ);
	}
}
