package com.umeng.socialize.net;

/** Stand-in for the Umeng social SDK's request results: m is the status. */
public class SocializeResult {
	public int m;

	public SocializeResult(int status) {
		m = status;
	}
}
