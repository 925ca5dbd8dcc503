/*
 * Reads and writes typed app preferences through one lazily created instance. Every call looks up
 * the default SharedPreferences of JniApi.appcontext afresh, so that context must be set before
 * first use; writes use apply. Beyond generic getters and setters keyed by any string, it has
 * named accessors for switches, counters and timestamps, and stores books and learning info as
 * Gson JSON under a per-id key.
 */
package com.altatro.recite.app;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.altatro.dict.util.JniApi;
import com.altatro.recite.support.entities.BookEntity;
import com.altatro.recite.support.entities.BookLearningInfoEntity;
import com.google.gson.Gson;

/**
 * App preferences: switches, one-time flags, counters, timestamps and cached entities (as JSON),
 * kept in the default SharedPreferences of {@link JniApi#appcontext}.
 */
public final class PreferenceStore {
    /**
     * Public key for the generic getters, unlike the private keys below that only the named
     * accessors use.
     */
    public static final String refresh_notify = "refresh_notify";

    private static final String KEY_LAST_LEARN_BOOK_ID = "key_recite_last_learn_book_id";
    /**
     * Prefix; the book id is appended, so book 42 is stored under key_recite_book_42.
     */
    private static final String KEY_BOOK = "key_recite_book_";
    /**
     * Prefix completed by the book id, one learning-info entry per book.
     */
    private static final String KEY_LEARNING_INFO = "key_recite_learning_info_";
    private static final String KEY_DAILY_SENTENCE = "key_recite_daily_sentence";
    private static final String KEY_DAILY_TRANS = "key_recite_daily_trans";
    private static final String KEY_APP_INSTALL_TIME = "key_recite_app_install_time";
    private static final String KEY_LAST_SIGN_TIME = "key_recite_last_sign_time";
    private static final String KEY_SIGN_DAYS = "key_recite_sign_days";
    private static final String KEY_GOLD_COUNT = "key_recite_gold_count";
    private static final String KEY_LAST_SYNC_TIME = "key_recite_last_sync_time";
    private static final String KEY_WORD_AUTO_SPEECH = "key_recite_setting_word_auto_speech";
    private static final String KEY_SENTENCE_AUTO_SPEECH = "key_recite_setting_sentence_auto_speech";
    private static final String KEY_CLICK_AUDIO = "key_recite_setting_click_audio";
    private static final String KEY_DOWN_TIMER = "key_recite_setting_down_timer";
    private static final String KEY_LIST_EXP = "key_recite_setting_list_exp";
    private static final String KEY_SHOW_IMAGE = "key_recite_setting_show_image";
    private static final String KEY_ONLINE_EXP = "key_recite_setting_online_exp";
    private static final String KEY_SENTENCE_TRANSLATE = "key_recite_setting_sentence_translate";
    private static final String KEY_EXP_ANSWER_RIGHT = "key_recite_setting_exp_answer_right";
    private static final String KEY_SYNC_WIFI = "key_recite_setting_sync_wifi";

    /**
     * Created on first getInstance; the method is synchronized so two threads cannot make two
     * instances.
     */
    private static PreferenceStore instance;
    private final Gson gson = new Gson();

    private PreferenceStore() {
    }

    public static synchronized PreferenceStore getInstance() {
        if (instance == null) {
            instance = new PreferenceStore();
        }
        return instance;
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(JniApi.appcontext);
    }

    /**
     * Missing keys read as false here; the named switch getters pass their own defaults, true for
     * most of them.
     */
    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    private boolean getBoolean(String key, boolean def) {
        return prefs().getBoolean(key, def);
    }

    public void setBoolean(String key, boolean value) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // read right after sees the new value.
        prefs().edit().putBoolean(key, value).apply();
    }

    /**
     * Missing int and long keys read as 0, so a never-set counter or timestamp starts at zero.
     */
    public int getInt(String key) {
        return prefs().getInt(key, 0);
    }

    public void setInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public long getLong(String key) {
        return prefs().getLong(key, 0L);
    }

    public void setLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    public String getString(String key, String def) {
        return prefs().getString(key, def);
    }

    public void setString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public String getLastLearnBookId() {
        // Empty string when no book was learned yet; getBook returns null for it without reading.
        return getString(KEY_LAST_LEARN_BOOK_ID, "");
    }

    public void setLastLearnBookId(String bookId) {
        setString(KEY_LAST_LEARN_BOOK_ID, bookId);
    }

    public BookEntity getBook(String id) {
        // An empty or null id gives null without a lookup; otherwise the JSON under KEY_BOOK + id
        // is parsed.
        return TextUtils.isEmpty(id) ? null : fromJson(KEY_BOOK + id, BookEntity.class);
    }

    public void saveBook(BookEntity book) {
        // A null book or one without id is dropped silently, since no key could be formed.
        if (book != null && !TextUtils.isEmpty(book.id)) {
            setString(KEY_BOOK + book.id, gson.toJson(book));
        }
    }

    public BookLearningInfoEntity getLearningInfo(String bookId) {
        return fromJson(KEY_LEARNING_INFO + bookId, BookLearningInfoEntity.class);
    }

    public void saveLearningInfo(BookLearningInfoEntity info, String bookId) {
        // Null removes the stored entry, so the next getLearningInfo returns null.
        if (info == null) {
            prefs().edit().remove(KEY_LEARNING_INFO + bookId).apply();
        } else {
            setString(KEY_LEARNING_INFO + bookId, gson.toJson(info));
        }
    }

    private <T> T fromJson(String key, Class<T> type) {
        String json = getString(key, null);
        // Both a missing key and an empty stored string give null.
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return gson.fromJson(json, type);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public String getLastDailySentence() {
        // Empty until a daily sentence is saved.
        return getString(KEY_DAILY_SENTENCE, "");
    }

    public void setLastDailySentence(String sentence) {
        setString(KEY_DAILY_SENTENCE, sentence);
    }

    public String getLastDailyTrans() {
        return getString(KEY_DAILY_TRANS, "");
    }

    public void setLastDailyTrans(String trans) {
        setString(KEY_DAILY_TRANS, trans);
    }

    public long getAppInstallTime() {
        // 0 until setAppInstallTime is called.
        return getLong(KEY_APP_INSTALL_TIME);
    }

    public void setAppInstallTime(long time) {
        setLong(KEY_APP_INSTALL_TIME, time);
    }

    public boolean hasSignedInToday() {
        // The check itself is UiUtils.isAfterStartOfToday on the stored time; a never-set time
        // reads as 0.
        return UiUtils.isAfterStartOfToday(getLong(KEY_LAST_SIGN_TIME));
    }

    public void setLastSignTime(long time) {
        setLong(KEY_LAST_SIGN_TIME, time);
    }

    public int getTotalSignDays() {
        // Counters default to 0 and are stored as given; nothing here adds to them.
        return getInt(KEY_SIGN_DAYS);
    }

    public void setTotalSignDays(int days) {
        setInt(KEY_SIGN_DAYS, days);
    }

    public int getTotalGold() {
        return getInt(KEY_GOLD_COUNT);
    }

    public void setTotalGold(int gold) {
        setInt(KEY_GOLD_COUNT, gold);
    }

    public long getLastSyncTime() {
        return getLong(KEY_LAST_SYNC_TIME);
    }

    public void setLastSyncTime(long time) {
        setLong(KEY_LAST_SYNC_TIME, time);
    }

    public boolean isReciteWordAutoSpeech() {
        // Word speech defaults on and sentence speech off until the user changes them.
        return getBoolean(KEY_WORD_AUTO_SPEECH, true);
    }

    public void setReciteWordAutoSpeech(boolean value) {
        setBoolean(KEY_WORD_AUTO_SPEECH, value);
    }

    public boolean isReciteSentenceAutoSpeech() {
        return getBoolean(KEY_SENTENCE_AUTO_SPEECH, false);
    }

    public void setReciteSentenceAutoSpeech(boolean value) {
        setBoolean(KEY_SENTENCE_AUTO_SPEECH, value);
    }

    public boolean isReciteAnswerClickAudio() {
        return getBoolean(KEY_CLICK_AUDIO, true);
    }

    public void setReciteAnswerClickAudio(boolean value) {
        setBoolean(KEY_CLICK_AUDIO, value);
    }

    public boolean isReciteDownTimer() {
        return getBoolean(KEY_DOWN_TIMER, true);
    }

    public void setReciteDownTimer(boolean value) {
        setBoolean(KEY_DOWN_TIMER, value);
    }

    public boolean isReciteListShowExp() {
        return getBoolean(KEY_LIST_EXP, true);
    }

    public void setReciteListShowExp(boolean value) {
        setBoolean(KEY_LIST_EXP, value);
    }

    public boolean isReciteShowImage() {
        return getBoolean(KEY_SHOW_IMAGE, true);
    }

    public void setReciteShowImage(boolean value) {
        setBoolean(KEY_SHOW_IMAGE, value);
    }

    public boolean isReciteShowOnlineExp() {
        return getBoolean(KEY_ONLINE_EXP, true);
    }

    public void setReciteShowOnlineExp(boolean value) {
        setBoolean(KEY_ONLINE_EXP, value);
    }

    public boolean isReciteShowSentenceTranslate() {
        // Sentence translation is the other switch that defaults off.
        return getBoolean(KEY_SENTENCE_TRANSLATE, false);
    }

    public void setReciteShowSentenceTranslate(boolean value) {
        setBoolean(KEY_SENTENCE_TRANSLATE, value);
    }

    public boolean isReciteShowExpAnswerRight() {
        return getBoolean(KEY_EXP_ANSWER_RIGHT, true);
    }

    public void setReciteShowExpAnswerRight(boolean value) {
        setBoolean(KEY_EXP_ANSWER_RIGHT, value);
    }

    public boolean isReciteSyncWifi() {
        // Defaults on when the key was never written.
        return getBoolean(KEY_SYNC_WIFI, true);
    }

    public void setReciteSyncWifi(boolean value) {
        setBoolean(KEY_SYNC_WIFI, value);
    }
}
