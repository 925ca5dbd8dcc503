/*
 * Maps one book's per-day recite counts to and from a Couchbase Lite document of type "Statistic".
 * fromDocument copies the stored properties into a fresh object, the setters adjust counts and
 * duration, and save writes the whole property map back under docId. Numeric fields are read
 * through CBCardReciteInfoDocument.number, so missing or non-numeric values become 0.
 */
package com.altatro.recite.support.entities;

import com.altatro.recite.app.AuthStore;
import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;

import java.util.HashMap;
import java.util.Map;

/**
 * One book's recite counts for one day, stored as a "Statistic" document.
 */
public class CBBookStatisticDocument {
    private String docId;
    private String bookId;
    private String reciteDate;
    private String owner;
    /**
     * The four counts start at 0 and are written whole by save, not added to the stored values.
     */
    private int countNew;
    private int countReview;
    private int countCorrect;
    private int countIncorrect;
    private long duration;

    /**
     * A document without properties yields an object with null ids and zero counts rather than
     * failing.
     */
    public static CBBookStatisticDocument fromDocument(Document document) {
        CBBookStatisticDocument stat = new CBBookStatisticDocument();
        Map<String, Object> p = document.getProperties();
        if (p != null) {
            stat.docId = (String) p.get("_id");
            stat.bookId = (String) p.get("book_id");
            stat.reciteDate = (String) p.get("recite_date");
            stat.owner = (String) p.get("owner");
            // number returns a double from any Number type, and the cast truncates: a stored 3.7
            // reads as 3, a missing count as 0.
            stat.countNew = (int) CBCardReciteInfoDocument.number(p.get("count_new"), 0);
            stat.countReview = (int) CBCardReciteInfoDocument.number(p.get("count_review"), 0);
            stat.countCorrect = (int) CBCardReciteInfoDocument.number(p.get("count_correct"), 0);
            stat.countIncorrect = (int) CBCardReciteInfoDocument.number(p.get("count_incorrect"), 0);
            stat.duration = (long) CBCardReciteInfoDocument.number(p.get("duration"), 0);
        }
        return stat;
    }

    /**
     * Builds a fresh map with every field, so docId must already be set through fromDocument or
     * setDocId; it names the document that receives the properties.
     */
    public void save(Database database) throws CouchbaseLiteException {
        Map<String, Object> p = new HashMap<>();
        p.put("type", "Statistic");
        p.put("book_id", bookId);
        p.put("recite_date", reciteDate);
        // A null owner, as on an object never read from a document, is filled with the current
        // user's id.
        p.put("owner", owner != null ? owner : AuthStore.getUserId());
        p.put("count_new", countNew);
        p.put("count_review", countReview);
        p.put("count_correct", countCorrect);
        p.put("count_incorrect", countIncorrect);
        p.put("duration", duration);
        database.getDocument(docId).putProperties(p);
    }

    public int getCountNew() {
        return countNew;
    }

    public void setCountNew(int countNew) {
        this.countNew = countNew;
    }

    public int getCountReview() {
        return countReview;
    }

    public void setCountReview(int countReview) {
        this.countReview = countReview;
    }

    public int getCountCorrect() {
        return countCorrect;
    }

    public void setCountCorrect(int countCorrect) {
        this.countCorrect = countCorrect;
    }

    public int getCountIncorrect() {
        return countIncorrect;
    }

    public void setCountIncorrect(int countIncorrect) {
        this.countIncorrect = countIncorrect;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getReciteDate() {
        return reciteDate;
    }

    public void setReciteDate(String reciteDate) {
        this.reciteDate = reciteDate;
    }

    public void setDocId(String docId) {
        this.docId = docId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }
}
