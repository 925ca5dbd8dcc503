package com.altatro.recite.support.entities;

import com.baoyz.pg.PG;
import com.baoyz.pg.Parcelable;

import org.json.JSONObject;

/**
 * A word book as the catalogue and the book's bookinfo row describe it. The field names are the
 * JSON keys: Gson writes the entity into app_config.bookinfo and WordDatabase.parseBookInfo reads it.
 * meta is a JSON string {"unitcount":U,"wordcount":N,"wordfilesize":..,"imagefilesize":..}.
 */
@Parcelable
public class BookEntity implements android.os.Parcelable {

    public enum DataContentType {
        NORMAL,
        STUDYLIST
    }

    public String id = "";
    public String name = "";
    public String desc = "";
    public String lang = "";
    public String category = "";
    public String meta = "";
    public int type;
    public int gold;
    public boolean purchased;
    public boolean isOnline;
    public float price;

    public BookEntity() {
    }

    private int metaInt(String key) {
        try {
            return new JSONObject(meta).optInt(key, 0);
        } catch (Exception e) {
            return 0;
        }
    }

    public int getTotalCards() {
        return metaInt("wordcount");
    }

    public int getTotalUnits() {
        return metaInt("unitcount");
    }

    public String getStringTotalCards() {
        return String.valueOf(getTotalCards());
    }

    public String getStringTotalUnits() {
        return String.valueOf(getTotalUnits());
    }

    /**
     * Same rule as ReciteManager.getContentType.
     */
    public boolean isCustomizeBook() {
        return id != null && id.startsWith("studylist|");
    }

    public boolean needPurchase() {
        return !purchased && (gold > 0 || price > 0);
    }

    public static final Creator<BookEntity> CREATOR = PG.creator(BookEntity.class);

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(android.os.Parcel dest, int flags) {
        PG.write(this, dest);
    }
}
