package com.umeng.socialize.media;

import com.umeng.socialize.bean.SharePlatform;
import com.umeng.socialize.bean.ShareContent;

/** Stand-in for the Umeng social SDK's share content for QZONE. */
public class QZoneShareContent extends ShareContent {
	public QZoneShareContent() {
		super(SharePlatform.QZONE);
	}
}
