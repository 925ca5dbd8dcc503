/* Stand-in for the Umeng social SDK's request status. */
package com.umeng.socialize.bean;

public class StatusResult {
	private final int status;

	public StatusResult(int status) {
		this.status = status;
	}

	public int getStatus() {
		return status;
	}
}
