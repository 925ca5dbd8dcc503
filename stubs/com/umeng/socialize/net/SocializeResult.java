/* Stand-in for the Umeng social SDK's request results: m is the status. */
package com.umeng.socialize.net;

public class SocializeResult {
	public int m;

	public SocializeResult(int status) {
		m = status;
	}
}
