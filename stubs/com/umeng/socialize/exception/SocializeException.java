/* Stand-in for the Umeng social SDK's exception; unchecked, as its callers use it. */
package com.umeng.socialize.exception;

public class SocializeException extends RuntimeException {
	public SocializeException(String message) {
		super(message);
	}
}
