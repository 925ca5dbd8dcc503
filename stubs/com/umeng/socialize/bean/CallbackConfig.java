/* Stand-in for the Umeng social SDK's callback registry types. */
package com.umeng.socialize.bean;

public class CallbackConfig {
	/** Marker of every listener that can be registered on a SocializeConfig. */
	public interface ICallbackListener {
	}
}
