package com.umeng.socialize.bean;

/** Stand-in for the Umeng social SDK's callback registry types. */
public class CallbackConfig {
	/** Marker of every listener that can be registered on a SocializeConfig. */
	public interface ICallbackListener {
	}
}
