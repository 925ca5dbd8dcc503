/*
 * Checked exception that carries only a detail message.
 */
package com.altatro.recite.support.book;

public final class BookStoreException extends Exception{
	private static final long serialVersionUID = 5502128780973894350L;

	public BookStoreException(String detailMessage) {
		super(detailMessage);
	}
}
