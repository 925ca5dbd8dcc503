/* Stand-in for the Renren SDK's access token: the token, the refresh token, expires-in seconds. */
package com.renn.rennsdk;

public class AccessToken {
	public String accessToken;
	public String refreshToken;
	public long expiresIn;
}
