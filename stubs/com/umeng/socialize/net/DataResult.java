/* Stand-in for the Umeng social SDK's platform data result. */
package com.umeng.socialize.net;

import java.util.Map;

public class DataResult extends SocializeResult {
	public Map<String, Object> data;

	public DataResult(int status, Map<String, Object> data) {
		super(status);
		this.data = data;
	}
}
