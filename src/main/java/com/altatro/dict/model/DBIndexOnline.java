/*
 * Plain public-field holder for one online index record and its display strings.
 */
package com.altatro.dict.model;

public class DBIndexOnline {
    public String iscghint;
    public String recordid;
    public String recordtype;
    public String hlword;

    public String tag;
    public String value;
    public String label;
}
