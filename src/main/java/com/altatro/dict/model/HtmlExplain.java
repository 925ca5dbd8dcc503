/*
 * Mutable holder for one word's explanation: status code, HTML, section strings and online
 * dictionary entries, with both lists created empty.
 */
package com.altatro.dict.model;

import com.altatro.dict.OnlineDicData;

import java.util.Vector;

public class HtmlExplain {
    public int statusCode;
    public Vector<String> expSection = new Vector<>();
    public Vector<OnlineDicData> olnData = new Vector<>();
    public String word;
    public String html;
}
