package com.altatro.recite.support.entities;

/**
 * One example sentence of a card; the fields are the JSON keys of the words.db liju array.
 */
public class CardSentenceItem {
    public String sentence;
    public String trans;
    public String mediaid;
    public String channelid;
    public String channelname;
    public String thumbnail;
    public String timespan;
    public String hash;
}
