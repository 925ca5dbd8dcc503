// Stands in for Couchbase Lite 1.x com.couchbase.lite.auth.AuthenticatorFactory (basic auth only).
package com.couchbase.lite.auth;

public class AuthenticatorFactory {
	public static Authenticator createBasicAuthenticator(final String username, final String password) {
		return new BasicAuthenticator(username, password);
	}

	static final class BasicAuthenticator implements Authenticator {
		final String username;
		final String password;

		BasicAuthenticator(String username, String password) {
			this.username = username;
			this.password = password;
		}
	}
}
