/*
 * Records which unit of a book was last learned, one "ReciteLastLearnConfig" document per book.
 * fromDocument reads book_id, unit and create_time; save writes them with the current user as
 * owner under a key built from the book id, and getUnitId turns the stored unit name into an
 * index.
 */
package com.altatro.recite.support.entities;

import com.altatro.recite.app.DataFileKind;
import com.altatro.recite.app.AuthStore;
import com.altatro.recite.app.ReciteCache;
import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;

import java.util.HashMap;
import java.util.Map;

/**
 * The unit a book was last learned at, stored as a "ReciteLastLearnConfig" document. Unit names
 * have the form "<bookId>_<unitIndex>".
 */
public class CBLastLearnConfigDocument {
    private String bookId;
    private String unit;
    private long createTime;

    public CBLastLearnConfigDocument(String bookId) {
        this.bookId = bookId;
    }

    public static CBLastLearnConfigDocument fromDocument(Document document) {
        Map<String, Object> p = document.getProperties();
        if (p == null) {
            p = new HashMap<>();
        }
        CBLastLearnConfigDocument config = new CBLastLearnConfigDocument((String) p.get("book_id"));
        config.unit = (String) p.get("unit");
        config.createTime = (long) CBCardReciteInfoDocument.number(p.get("create_time"), 0);
        return config;
    }

    public void save(Database database) throws CouchbaseLiteException {
        Map<String, Object> p = new HashMap<>();
        p.put("type", "ReciteLastLearnConfig");
        p.put("book_id", bookId);
        p.put("unit", unit);
        p.put("create_time", createTime);
        p.put("owner", AuthStore.getUserId());
        // The document id comes from ReciteCache.buildCacheKey with DataFileKind.CONFIG and the
        // book id, so every save for one book targets the same document.
        database.getDocument(ReciteCache.buildCacheKey(DataFileKind.CONFIG, bookId)).putProperties(p);
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    /**
     * The number after the first "_", the rule loadUnit uses; 0 for names without an underscore
     * and for names without a number there.
     */
    public int getUnitId() {
        if (unit == null || !unit.contains("_")) {
            return 0;
        }
        try {
            // Everything after the first underscore must parse: "b7_3" gives 3, but a book id with
            // its own underscore, as in "en_b7_3", leaves "b7_3" and falls to 0.
            return Integer.parseInt(unit.substring(unit.indexOf("_") + 1));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }
}
