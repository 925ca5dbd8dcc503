/* Stand-in for the Umeng social SDK's default listeners. */
package com.umeng.socialize.utils;

import com.umeng.socialize.controller.listener.SocializeListeners.UMDataListener;

import java.util.Map;

public class DefaultListeners {
	/** A data listener that does nothing. */
	public static UMDataListener emptyDataListener() {
		return new UMDataListener() {
			@Override
			public void onStart() {
			}

			@Override
			public void onComplete(Map<String, Object> data) {
			}
		};
	}
}
