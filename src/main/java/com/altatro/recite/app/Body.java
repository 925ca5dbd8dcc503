/*
 * Holds one body's message, public text and Error array.
 */
package com.altatro.recite.app;

public final class Body {
    private String message;
    public String text;
    private Error[] errors;
}
