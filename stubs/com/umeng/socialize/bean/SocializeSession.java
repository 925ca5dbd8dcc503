/*
 * Stand-in for the Umeng social SDK's session entity: what is to be shared (per-platform content,
 * general text, media, url) and the session's own config.
 */
package com.umeng.socialize.bean;

import com.umeng.socialize.media.UMediaObject;

import java.util.HashMap;
import java.util.Map;

public class SocializeSession {
	private static final Map<SharePlatform, String> sAppKeys = new HashMap<SharePlatform, String>();

	public final String descriptor;
	public String url;
	private final Map<SharePlatform, ShareContent> contents = new HashMap<SharePlatform, ShareContent>();
	private String text;
	private UMediaObject media;
	private SocializeConfig config;
	private String configPath;

	public SocializeSession(String descriptor) {
		this.descriptor = descriptor;
	}

	/** App key or secret of a platform (GENERIC holds the app key). */
	public static synchronized void a(SharePlatform platform, String key) {
		sAppKeys.put(platform, key);
	}

	public void a(ShareContent content) {
		contents.put(content.platform, content);
	}

	public ShareContent c(SharePlatform platform) {
		return contents.get(platform);
	}

	public void b(String text) {
		this.text = text;
	}

	public String d() {
		return text;
	}

	public void a(UMediaObject media) {
		this.media = media;
	}

	public UMediaObject a() {
		return media;
	}

	public void a(SocializeConfig config) {
		this.config = config;
	}

	public SocializeConfig n() {
		return config;
	}

	public void a(String configPath) {
		this.configPath = configPath;
	}
}
