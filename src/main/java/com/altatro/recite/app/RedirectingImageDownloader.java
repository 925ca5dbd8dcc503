package com.altatro.recite.app;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class RedirectingImageDownloader extends com.c.a.b.d.a_2 {
	public RedirectingImageDownloader(Context context) {
		super(context);
	}

	public RedirectingImageDownloader(Context context, int connectTimeout, int readTimeout) {
		super(context, connectTimeout, readTimeout);
	}

	@Override
	protected InputStream a_(String imageUri, Object extra) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(imageUri).openConnection();
		conn.setConnectTimeout(a);
		conn.setReadTimeout(b);
		conn.connect();

		// follow temporary redirects
		while (conn.getResponseCode() == 302) {
			String location = conn.getHeaderField("Location");
			conn = (HttpURLConnection) new URL(location).openConnection();
			conn.setConnectTimeout(a);
			conn.setReadTimeout(b);
			conn.connect();
		}

		// The content length comes from the last hop and is -1 when the server does not send one.
		return new com.c.a.b.a.a_2(new BufferedInputStream(conn.getInputStream(), 32768), conn.getContentLength());
	}
}
