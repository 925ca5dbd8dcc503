/*
 * Wraps one Body in a public field as the outer layer.
 */
package com.altatro.recite.app;

public class Envelope {
    public Body body;
}
