/*
 * Holds one card's recite state for a book and moves it between a "Card" document and Java fields.
 * fromDocument reads the properties, filling gaps with defaults through number; save writes every
 * field plus the current user as owner under docId; purge removes the document. Level, due times
 * and ease factors change through setters between a read and a save.
 */
package com.altatro.recite.support.entities;

import com.altatro.recite.app.AuthStore;
import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;

import java.util.HashMap;
import java.util.Map;

/**
 * A card's recite progress, stored as a "Card" document. A due time of 0 means the card is new.
 */
public class CBCardReciteInfoDocument {
    private String docId;
    private String bookId;
    private String cardUuid;
    private String unit;
    private int level;
    private long dueTime;
    private long lastDueTime;
    /**
     * 2.5 is the starting ease factor for both the current and the last value, matching the
     * fallback fromDocument uses when the document lacks them.
     */
    private float easeFactor = 2.5f;
    private float lastEaseFactor = 2.5f;

    public CBCardReciteInfoDocument(String docId, String bookId, String cardUuid, String unit) {
        this.docId = docId;
        this.bookId = bookId;
        this.cardUuid = cardUuid;
        this.unit = unit;
    }

    public static CBCardReciteInfoDocument fromDocument(Document document) {
        Map<String, Object> p = document.getProperties();
        if (p == null) {
            p = new HashMap<>();
        }
        // With no properties every id is null and the numeric fields take their defaults.
        CBCardReciteInfoDocument info = new CBCardReciteInfoDocument((String) p.get("_id"),
                (String) p.get("book_id"), (String) p.get("uuid"), (String) p.get("unit"));
        info.level = (int) number(p.get("level"), 0);
        info.dueTime = (long) number(p.get("due_time"), 0);
        info.lastDueTime = (long) number(p.get("last_due_time"), 0);
        info.easeFactor = (float) number(p.get("ease_factor"), 2.5);
        info.lastEaseFactor = (float) number(p.get("last_ease_factor"), 2.5);
        return info;
    }

    /**
     * Accepts any Number, since JSON values may come back as Integer, Long or Double; null or any
     * other type gives the fallback. For example an Integer 4 gives 4.0, and a missing value with
     * fallback 2.5 gives 2.5.
     */
    static double number(Object value, double fallback) {
        return value instanceof Number ? ((Number) value).doubleValue() : fallback;
    }

    public void save(Database database) throws CouchbaseLiteException {
        Map<String, Object> p = new HashMap<>();
        p.put("type", "Card");
        p.put("uuid", cardUuid);
        p.put("book_id", bookId);
        p.put("unit", unit);
        p.put("level", level);
        p.put("due_time", dueTime);
        p.put("last_due_time", lastDueTime);
        p.put("ease_factor", easeFactor);
        p.put("last_ease_factor", lastEaseFactor);
        // The owner is always the signed-in user at save time, whatever the document held before.
        p.put("owner", AuthStore.getUserId());
        database.getDocument(docId).putProperties(p);
    }

    /**
     * Errors are printed and swallowed, so the caller cannot tell whether the purge happened.
     */
    public void purge(Database database) {
        try {
            database.getDocument(docId).purge();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setDocId(String docId) {
        this.docId = docId;
    }

    public String getCardUUID() {
        return cardUuid;
    }

    public long getDueTime() {
        return dueTime;
    }

    public void setDueTime(long dueTime) {
        this.dueTime = dueTime;
    }

    public long getLastDueTime() {
        return lastDueTime;
    }

    public void setLastDueTime(long lastDueTime) {
        this.lastDueTime = lastDueTime;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public float getEaseFactor() {
        return easeFactor;
    }

    public void setEaseFactor(float easeFactor) {
        this.easeFactor = easeFactor;
    }

    public float getLastEaseFactor() {
        return lastEaseFactor;
    }

    public void setLastEaseFactor(float lastEaseFactor) {
        this.lastEaseFactor = lastEaseFactor;
    }
}
