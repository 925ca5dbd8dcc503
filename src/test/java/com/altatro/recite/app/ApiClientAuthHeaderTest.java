/*
 * Checks the signed header that ApiClient.buildAuthHeader builds for a URI from the user id and
 * access token stored as app settings.
 */
package com.altatro.recite.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.altatro.dict.util.JniApi;

import java.net.URI;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiClientAuthHeaderTest {
    @Test
    public void signedRequestHeaderCarriesUserSignatureAndTime() throws Exception {
        JniApi.setAppSetting("tool_auth_UserId", "u7");
        JniApi.setAppSetting("tool_auth_AccessToken", "tok7");
        String header = ApiClient.buildAuthHeader(new URI("http://api.example/api/v2/user/gold?a=1&b=x%20y"));
        // The header is the prefix followed by Base64 of a JSON object with userid, token, urlsign
        // and t. A newline would break an HTTP header line, so the test checks that none is
        // present.
        assertTrue(header.startsWith("QYN "));
        assertTrue(header.indexOf('\n') < 0);
        JSONObject json = new JSONObject(new String(Base64.decode(header.substring(4), Base64.DEFAULT), "UTF-8"));
        assertEquals("u7", json.getString("userid"));
        assertEquals("tok7", json.getString("token"));
        // The signature covers the path and the raw query, with %20 left encoded and the host left
        // out.
        assertEquals(JniApi.h("/api/v2/user/gold?a=1&b=x%20y"), json.getString("urlsign"));
        // t is in seconds. The 5-second window allows for the time between building the header and
        // checking it.
        assertTrue(Math.abs(json.getLong("t") - System.currentTimeMillis() / 1000) < 5);
    }
}
