/*
 * Base IOException for I/O failures, with NetworkException and ServerException subclasses that
 * callers can catch separately. Each constructor passes its message and cause through to this
 * class. Its toString appends the cause's own toString to the message.
 */
package com.altatro.dict.util;

import java.io.IOException;

/**
 * <p>包装了 {@link java.io.IOException} 的异常</p>
 */
public class WrappedIOException extends IOException {
	/**
	 * <p>在通过网络访问资源时发生了异常</p>
	 */
	public static final class NetworkException extends WrappedIOException {

		public NetworkException() {
			super();
		}

		public NetworkException(final String detailMessage) {
			super(detailMessage);
		}

		public NetworkException(final String detailMessage, final Throwable throwable) {
			super(detailMessage, throwable);
		}
	}

	/**
	 * <p>在通过网络访问资源时，服务器出现异常</p>
	 */
	public static final class ServerException extends WrappedIOException {

		public ServerException() {
			super();
		}

		public ServerException(final String detailMessage) {
			super(detailMessage);
		}

		public ServerException(final String detailMessage, final Throwable throwable) {
			super(detailMessage, throwable);
		}
	}

	public WrappedIOException() {
		super();
	}

	public WrappedIOException(final String detailMessage) {
		super(detailMessage);
	}

	public WrappedIOException(final String detailMessage, final Throwable throwable) {
		// The cause is attached with initCause after the one-argument super call, which sets no
		// cause, so initCause does not throw.
		super(detailMessage);
		this.initCause(throwable);
	}

	/**
	 * 获取格式化的异常信息。
	 * 其内容如下:<br/>
	 * (1) 若无 CauseThrowable，则返回 {@link Throwable#getLocalizedMessage()} 消息<br/>
	 * (2) 若有 CauseThrowable， 则返回 {@link Throwable#getLocalizedMessage()} + ": " + 
	 * CauseThrowable 的 {@link Throwable#toString()}
	 */
    @Override
	public String toString() {
		if (this.getCause() != null) {
			// For example, message "timeout" with cause SocketException("reset") prints "timeout:
			// java.net.SocketException: reset".
			return this.getLocalizedMessage() + ": " + this.getCause();
		} else {
			return this.getLocalizedMessage();
		}
	}
}
