package com.altatro.recite.support.entities;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * A word book as the catalogue and the book's bookinfo row describe it. The field names are the
 * JSON keys: Gson writes the entity into app_config.bookinfo and WordDatabase.parseBookInfo reads it.
 * meta is a JSON string {"unitcount":U,"wordcount":N,"wordfilesize":..,"imagefilesize":..}.
 */
public class BookEntity implements Parcelable {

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

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(desc);
        dest.writeString(lang);
        dest.writeString(category);
        dest.writeString(meta);
        dest.writeInt(type);
        dest.writeInt(gold);
        dest.writeInt(purchased ? 1 : 0);
        dest.writeInt(isOnline ? 1 : 0);
        dest.writeFloat(price);
    }

    public static final Parcelable.Creator<BookEntity> CREATOR = new Parcelable.Creator<BookEntity>() {
        @Override
        public BookEntity createFromParcel(Parcel in) {
            BookEntity book = new BookEntity();
            book.id = in.readString();
            book.name = in.readString();
            book.desc = in.readString();
            book.lang = in.readString();
            book.category = in.readString();
            book.meta = in.readString();
            book.type = in.readInt();
            book.gold = in.readInt();
            book.purchased = in.readInt() == 1;
            book.isOnline = in.readInt() == 1;
            book.price = in.readFloat();
            return book;
        }

        @Override
        public BookEntity[] newArray(int size) {
            return new BookEntity[size];
        }
    };
}
