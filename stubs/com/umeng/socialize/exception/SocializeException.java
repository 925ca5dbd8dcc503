package com.umeng.socialize.exception;

/** Stand-in for the Umeng social SDK's exception; unchecked, as its callers use it. */
public class SocializeException extends RuntimeException {
	public SocializeException(String message) {
		super(message);
	}
}
