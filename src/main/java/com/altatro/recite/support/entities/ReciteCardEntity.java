/*
 * Holds one recite card's word content (word, exp, phon, pos, example sentences, image key) plus
 * its study progress, which comes from either a CBCardReciteInfoDocument or a LazyJsonObject.
 * getCustomLevel and getCustomDueTime read from reciteInfo when it is set and fall back to the
 * JSON object otherwise. The three status getters turn that level into a label, a color or a
 * drawable. hasInfo gates all of them, so a card built from a uuid alone reports level 0, due time
 * 0, a white color and null text and drawable.
 */
package com.altatro.recite.support.entities;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.baoyz.pg.PG;
import com.baoyz.pg.ParcelIgnore;
import com.baoyz.pg.Parcelable;
import com.couchbase.lite.support.LazyJsonObject;
import com.altatro.dict.util.CommonUtils;
import com.altatro.dict.util.JniApi;
import com.altatro.recite.R;
import com.altatro.recite.app.ReciteCache;

import java.util.List;

@Parcelable
public class ReciteCardEntity implements android.os.Parcelable {


    public int unit_id;

    /**
     * Preferred source of level and due time; while it is non-null, lazyJsonObject is never read.
     */
    @ParcelIgnore
    public CBCardReciteInfoDocument reciteInfo;

    public boolean lazyDataLoaded=false;

    /**
     * Fallback source, read by the keys "level" and "due_time" only when reciteInfo is null.
     */
    @ParcelIgnore
    public LazyJsonObject lazyJsonObject;


    public ReciteCardEntity() {

    }

    public static final Creator<ReciteCardEntity> CREATOR = PG.creator(ReciteCardEntity.class);

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(android.os.Parcel dest, int flags) {
        PG.write(this, dest);
    }

    public String book_id;
    /**
     * Only reciteInfo is set here; every word field starts null.
     */
    public ReciteCardEntity(CBCardReciteInfoDocument reciteInfo) {
        this.reciteInfo = reciteInfo;
    }


    /**
     * With only an id, hasInfo is false, so the status getters return their empty defaults until
     * reciteInfo or lazyJsonObject is assigned.
     */
    public ReciteCardEntity(String card_uuid) {
        this.card_uuid = card_uuid;
    }

    public String getCardStatusText() {
        String re = null;
        if (hasInfo()) {
            // Level 1 maps to unknown, 2 to known and 3 to easyKnown, while -1 and 0 leave re
            // null. Any other value falls to default and reads mature, so both 5 and -2 show as
            // mature.
            switch (getCustomLevel()) {

                case -1:
                case 0:
                    break;
                case 1:
                    re= JniApi.appcontext.getString(R.string.recite_card_status_unknown);
                    break;
                case 2:
                    re= JniApi.appcontext.getString(R.string.recite_card_status_known);

                    break;
                case 3:
                    re= JniApi.appcontext.getString(R.string.recite_card_status_easyKnown);
                    break;
                default:
                    re= JniApi.appcontext.getString(R.string.recite_card_status_mature);
                    break;

            }



        }
        return re;
    }

    public int getCardStatusColor() {
        // White is returned when there is no info or the level is -1 or 0.
        int re = Color.WHITE;
        if (hasInfo()) {
            switch (getCustomLevel()) {

                case -1:
                case 0:
                    break;
                case 1:
                    re= JniApi.appcontext.getResources().getColor(R.color.recite_card_status_unknown);
                    break;
                case 2:
                    re= JniApi.appcontext.getResources().getColor(R.color.recite_card_status_known);
                    break;
                case 3:
                    re= JniApi.appcontext.getResources().getColor(R.color.recite_card_status_easyKnown);
                    break;
                default:
                    re= JniApi.appcontext.getResources().getColor(R.color.recite_card_status_mature);
                    break;

            }

        }
        return re;
    }

    public Drawable getCardStatusBackground() {
        // Stays null for no info or level -1 or 0, matching the null text of getCardStatusText.
        Drawable re = null;
        if (hasInfo()) {
            switch (getCustomLevel()) {

                case -1:
                case 0:
                    break;
                case 1:
                    re= JniApi.appcontext.getResources().getDrawable(R.drawable.recite_card_status_unknown);
                    break;
                case 2:
                    re= JniApi.appcontext.getResources().getDrawable(R.drawable.recite_card_status_known);
                    break;
                case 3:
                    re= JniApi.appcontext.getResources().getDrawable(R.drawable.recite_card_status_easyknown);
                    break;
                default:
                    re= JniApi.appcontext.getResources().getDrawable(R.drawable.recite_card_status_mature);
                    break;

            }

        }
        return re;
    }


    /**
     * Level from the recite info, or else from the lazily loaded JSON; 0 when neither is set.
     */
    public int getCustomLevel() {

        int re = 0;
        try {
            if (hasInfo()) {

                if (reciteInfo != null) {
                    re = reciteInfo.getLevel();
                } else {
                    // A null or non-Integer value makes the cast or the unboxing throw; the catch
                    // below then leaves re at 0.
                    Integer i = (Integer) lazyJsonObject.get("level");
                    re = i;
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return re;
    }

    public long getCustomDueTime() {
        long re = 0;
        try {
            if (hasInfo()) {

                if (reciteInfo != null) {
                    re = reciteInfo.getDueTime();
                } else {
                    // If ReciteCache.toLong yields null, the unboxing throws and the catch leaves
                    // re at 0.
                    Long i = ReciteCache.toLong(lazyJsonObject.get("due_time"));
                    re = i;
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return re;
    }


    /**
     * Compares the two objects' "uuid" values with equals; returns false when either object is
     * null.
     */
    public static boolean isEq(LazyJsonObject lazyJsonObject, LazyJsonObject other) {
        boolean re = false;
        if (lazyJsonObject != null && other != null) {
            Object k1 = lazyJsonObject.get("uuid");
            Object k2 = other.get("uuid");
            re = k1.equals(k2);
        }
        return re;
    }


    public boolean hasInfo() {

        return reciteInfo != null || lazyJsonObject != null;

    }

    /**
     * isReview starts false, so a card counts as new until it is flagged for review.
     */
    public boolean isNew() {

        return !isReview;
    }


    public String firstLetter() {
        // Gives the first character of word, or an empty string when word is null or empty.
        return TextUtils.isEmpty(word) ? "" : word.substring(0, 1);
    }

    public String exp;
    public List<CardSentenceItem> liju;
    public String phon;
    public String pos;
    public String word;
    public String tiny;

    public String imagekey;
    /**
     * Returns null unless imagekey is non-empty. The URL is built from the app's LANGUAGE string
     * and the URL-encoded word, not from imagekey.
     */
    public String imageURL() {
        if (imagekey != null && imagekey.length() > 0) {
            return String.format("http://api.dictionary.example/api/v2/dicts/%s/image/%s?type=recite", JniApi.appcontext.getString(R.string.LANGUAGE), CommonUtils.urlEncode(word));
        }
        return null;
    }

    public boolean isReview;
    public String card_uuid;


    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("full Card{");
        sb.append("CardId='").append(card_uuid).append('\'');
        sb.append("CardWord='").append(word).append('\'');
        sb.append('}');
        return sb.toString();
    }

    @Override
    protected void finalize() throws Throwable {
        StringBuilder builder = new StringBuilder().append("card gc finalize:  ").append(word);
        super.finalize();
    }
}
