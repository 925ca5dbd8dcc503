/*
 * Stand-in for the Umeng social SDK's config: the share board's platforms, plus the process-wide
 * registries of SSO handlers (by request code) and callback listeners.
 */
package com.umeng.socialize.bean;

import com.umeng.socialize.bean.CallbackConfig.ICallbackListener;
import com.umeng.socialize.sso.SsoHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SocializeConfig {
	private static SocializeConfig sDefault;
	private static final Map<Integer, SsoHandler> sHandlers = new HashMap<Integer, SsoHandler>();
	private static final List<ICallbackListener> sListeners = new ArrayList<ICallbackListener>();

	private final List<SharePlatform> platforms = new ArrayList<SharePlatform>();
	private boolean syncUserCenter = true;

	public static synchronized SocializeConfig getSocializeConfig() {
		if (sDefault == null) {
			sDefault = new SocializeConfig();
		}
		return sDefault;
	}

	public static synchronized SsoHandler getSsoHandler(int code) {
		return sHandlers.get(code);
	}

	public static synchronized boolean unregisterListener(ICallbackListener listener) {
		return sListeners.remove(listener);
	}

	/** Clears the handlers and the listeners. */
	public static synchronized void clear() {
		sHandlers.clear();
		sListeners.clear();
	}

	/** The registered listeners of one kind. */
	public static synchronized <T> List<T> getListeners(Class<T> type) {
		List<T> result = new ArrayList<T>();
		for (ICallbackListener l : sListeners) {
			if (type.isInstance(l)) {
				result.add(type.cast(l));
			}
		}
		return result;
	}

	/** Whether a fetched user profile is synced into the local accounts. */
	public boolean isSyncUserCenter() {
		return syncUserCenter;
	}

	public boolean registerListener(ICallbackListener listener, int requestCode) {
		return registerListener(listener);
	}

	public boolean registerListener(ICallbackListener listener) {
		synchronized (SocializeConfig.class) {
			if (listener == null || sListeners.contains(listener)) {
				return false;
			}
			return sListeners.add(listener);
		}
	}

	/** Sets the share board's platforms, in order. */
	public void setPlatforms(SharePlatform... list) {
		platforms.clear();
		platforms.addAll(Arrays.asList(list));
	}

	public List<SharePlatform> getPlatforms() {
		return new ArrayList<SharePlatform>(platforms);
	}

	public void setSsoHandler(SsoHandler handler) {
		synchronized (SocializeConfig.class) {
			sHandlers.put(handler.getPlatformCode(), handler);
		}
	}
}
