package com.altatro.recite.app;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ApiClientServerUrlTest {

	@After
	public void clearSetting() {
		System.clearProperty("recite.server");
	}

	@Test
	public void settingReplacesSchemeAndHostOfWebUrlsOnly() {
		String url = "https://api.lookup.example/api/v2/dicts/explain?word=a%20b&lang=en";
		assertEquals(url, ApiClient.serverUrl(url));

		System.setProperty("recite.server", "http://127.0.0.1:8080/");
		assertEquals("http://127.0.0.1:8080/api/v2/dicts/explain?word=a%20b&lang=en", ApiClient.serverUrl(url));
		assertEquals("http://127.0.0.1:8080/admin/reciteen/", ApiClient.serverUrl("https://sync.gateway.example/admin/reciteen/"));
		assertEquals("/sdcard/AltatroRecite/a.png", ApiClient.serverUrl("/sdcard/AltatroRecite/a.png"));
		assertEquals("file:///android_asset/res.html", ApiClient.serverUrl("file:///android_asset/res.html"));
	}
}
