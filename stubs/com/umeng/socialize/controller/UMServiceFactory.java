/* Stand-in for the Umeng social SDK's service factory: one session per descriptor. */
package com.umeng.socialize.controller;

import com.umeng.socialize.bean.SocializeSession;
import com.umeng.socialize.controller.impl.SocialServiceImpl;

public class UMServiceFactory {
	public static UMSocialService getUMSocialService(String descriptor) {
		synchronized (SocialServiceImpl.class) {
			SocializeSession session = SocialServiceImpl.sSessionCache.get(descriptor);
			if (session == null) {
				session = new SocializeSession(descriptor);
				SocialServiceImpl.sSessionCache.put(descriptor, session);
			}
			return new SocialServiceImpl(session);
		}
	}
}
