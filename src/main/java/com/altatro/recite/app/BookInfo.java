/*
 * Holds a book's title, author and cover as private strings.
 */
package com.altatro.recite.app;

public final class BookInfo {
    private String title;
    private String author;
    private String cover;
}
