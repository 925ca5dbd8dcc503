package com.altatro.recite.support.entities;

/**
 * A word of a custom word list, as sent to and returned by customize/diff.
 */
public class CustomizeDiffItem {
    public String uuid;
    public String word;
}
