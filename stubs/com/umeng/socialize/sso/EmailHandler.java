/* Stand-in for the Umeng social SDK's e-mail handler. */
package com.umeng.socialize.sso;

import com.umeng.socialize.bean.SharePlatform;

public class EmailHandler extends ClientSsoHandler {
	public EmailHandler() {
		super(null, SharePlatform.EMAIL, null);
	}
}
