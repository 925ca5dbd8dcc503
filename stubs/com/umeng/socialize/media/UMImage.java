/* Stand-in for the Umeng social SDK's image media: an image by url or path. */
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage implements UMediaObject {
	public final String url;

	public UMImage(Context context, String url) {
		this.url = url;
	}
}
