package com.umeng.socialize.net;

import java.util.Map;

/** Stand-in for the Umeng social SDK's platform data result. */
public class DataResult extends SocializeResult {
	public Map<String, Object> a;

	public DataResult(int status, Map<String, Object> data) {
		super(status);
		a = data;
	}
}
