/* Stand-in for the Umeng social SDK's request core: holds the process-wide error reporter. */
package com.umeng.socialize.net.base;

import com.umeng.socialize.utils.ShareErrorHandler;

public class ClientCore {
	public static volatile ShareErrorHandler errorHandler;

	public static void setErrorHandler(ShareErrorHandler handler) {
		errorHandler = handler;
	}
}
