/*
 * Universal Image Loader downloader that maps every image URI, including redirect targets, through
 * ApiClient.serverUrl and follows HTTP 302 responses before returning the response body.
 */
package com.altatro.recite.app;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class RedirectingImageDownloader extends com.nostra13.universalimageloader.core.download.BaseImageDownloader {
	public RedirectingImageDownloader(Context context) {
		super(context);
	}

	public RedirectingImageDownloader(Context context, int connectTimeout, int readTimeout) {
		super(context, connectTimeout, readTimeout);
	}

	@Override
	protected InputStream getStreamFromNetwork(String imageUri, Object extra) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(ApiClient.serverUrl(imageUri)).openConnection();
		conn.setConnectTimeout(connectTimeout);
		conn.setReadTimeout(readTimeout);
		conn.connect();

		// follow temporary redirects, at most MAX_REDIRECT_COUNT of them
		int redirects = 0;
		// Only 302 is followed. The post-increment lets MAX_REDIRECT_COUNT redirects through; once
		// the limit is reached, the loop stops and the latest response's body is returned.
		while (conn.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP && redirects++ < MAX_REDIRECT_COUNT) {
			String location = conn.getHeaderField("Location");
			conn.disconnect();
			conn = (HttpURLConnection) new URL(ApiClient.serverUrl(location)).openConnection();
			conn.setConnectTimeout(connectTimeout);
			conn.setReadTimeout(readTimeout);
			conn.connect();
		}

		// Buffers the body and pairs it with the content length the server reported.
		return new com.nostra13.universalimageloader.core.assist.ContentLengthInputStream(new BufferedInputStream(conn.getInputStream(), BUFFER_SIZE), conn.getContentLength());
	}
}
