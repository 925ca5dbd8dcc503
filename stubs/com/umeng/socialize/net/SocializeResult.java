/* Stand-in for the Umeng social SDK's request results, with their status. */
package com.umeng.socialize.net;

public class SocializeResult {
	public int status;

	public SocializeResult(int status) {
		this.status = status;
	}
}
