/* Stand-in for the Renren SDK's access token: b the token, c the refresh token, g expires-in seconds. */
package com.renn.rennsdk;

public class a_2 {
	public String b;
	public String c;
	public long g;
}
