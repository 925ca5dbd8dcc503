/* Stand-in for the Umeng social SDK's e-mail handler. */
package com.umeng.socialize.sso;

import com.umeng.socialize.bean.SharePlatform;

public class b_2 extends ClientSsoHandler {
	public b_2() {
		super(null, SharePlatform.EMAIL, null);
	}
}
