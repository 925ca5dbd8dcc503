/* Stand-in for the Umeng social SDK's share content for QZONE. */
package com.umeng.socialize.media;

import com.umeng.socialize.bean.SharePlatform;
import com.umeng.socialize.bean.ShareContent;

public class QZoneShareContent extends ShareContent {
	public QZoneShareContent() {
		super(SharePlatform.QZONE);
	}
}
