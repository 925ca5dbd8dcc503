/*
 * IOException subtype for sync errors, with two nested final kinds, ResponseException and
 * TimeoutException, whose constructors only forward to the parent's; a catch of IOException also
 * catches all three.
 */
package com.altatro.recite.app;

import java.io.IOException;

/**
 * 错误异常
 */
public class SyncException extends IOException {
    public SyncException() {
    }

    public SyncException(String detailMessage) {
        super(detailMessage);
    }

    public SyncException(final String detailMessage, final Throwable throwable) {
        super(detailMessage);
        // The cause is attached through initCause instead of super, so calling initCause again on
        // this instance throws IllegalStateException.
        initCause(throwable);
    }

    @Override
    public String toString() {
        final String msg = getLocalizedMessage();
        // Drops the class name Throwable.toString would add: message "read" with cause new
        // IOException() gives "read: java.io.IOException", and with no cause only the message is
        // returned.
        return getCause() != null ? msg + ": " + getCause() : msg;
    }

    public static final class ResponseException extends SyncException {
        public ResponseException() {
        }

        public ResponseException(String message) {
            super(message);
        }

        public ResponseException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }
    }

    public static final class TimeoutException extends SyncException {
        public TimeoutException() {
        }

        public TimeoutException(String message) {
            super(message);
        }

        public TimeoutException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }
    }
}
