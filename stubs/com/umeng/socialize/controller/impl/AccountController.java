/* Stand-in for the Umeng social SDK's account centre, a screen of the remote service: it opens nothing. */
package com.umeng.socialize.controller.impl;

import android.content.Context;

import com.umeng.socialize.controller.listener.SocializeListeners.AccountDataListener;

public class AccountController {
	public void a(Context context, int... platforms) {
	}

	public void a(Context context, AccountDataListener listener) {
	}
}
