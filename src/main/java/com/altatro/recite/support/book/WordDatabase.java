/*
 * Reads and writes the SQLite files behind a recite book: a per-book words database, a per-book
 * images database, a shared daily proverb database and a download cache database. An instance
 * holds one SQLiteDatabase chosen by mode in the constructor. Its methods query that database to
 * build card lists grouped by unit, quiz pages with three wrong candidates, candidate images and
 * full card details, and to read and cache the book info JSON kept in app_config. Static helpers
 * open files through openDatabase, which deletes a file it cannot open and throws
 * BookStoreException. Blob columns are turned into strings with JniApi.sendData before use.
 */
package com.altatro.recite.support.book;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import fluent.core.collect.function.Function;
import fluent.core.collect.Group;
import fluent.core.collect.Sequence;

import com.altatro.dict.util.JniApi;
import com.altatro.recite.R;
import com.altatro.recite.app.PreferenceStore;
import com.altatro.recite.app.ReciteCache;
import com.altatro.recite.support.entities.BookEntity;
import com.altatro.recite.support.entities.CardSentenceItem;
import com.altatro.recite.support.entities.ReciteCardEntity;
import com.altatro.recite.support.entities.RecitePageEntity;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps one SQLite file of a book. Mode wordsMode opens the words database and any other mode opens
 * the images database. An open failure is only printed, so database can stay null.
 */
public class WordDatabase {
    /**
     * Null until an open succeeds, after close, or when a non-create open finds no file. Most
     * query methods catch the resulting exception and return their empty or default result.
     */
    public SQLiteDatabase database;
    /**
     * Compared with wordsMode only in the constructor.
     */
    private int mode;

    /**
     * A mode equal to 1 selects the words database; any other value selects the images database.
     */
    private static int wordsMode = 1;
    /**
     * The user_version that createTables writes and that ensureVersion raises older files to; it
     * is never lowered.
     */
    private static int wordDbVersion = 2;
    /**
     * Cache filled by getBookInfo. It stays null when app_config has no bookinfo row, so later
     * calls query again.
     */
    private BookEntity bookInfo;


    /**
     * Leaves database null, so instance methods take their error or empty paths until the public
     * field is assigned.
     */
    public WordDatabase() {
    }

    /**
     * In words mode, a path without '|' only opens an existing words file. A path with '|' creates
     * the book directory and the file when missing, then builds the tables.
     */
    public WordDatabase(String bookPath, int mode) {
        try {
            this.mode = mode;
            if (this.mode == wordsMode) {
                if (!isPipePath(bookPath)) {
                    database = openDatabase(ReciteCache.getWordsDbPath(bookPath), null, false);
                    // When the file is missing, database is null here; ensureVersion catches the
                    // resulting exception.
                    ensureVersion(database);
                } else {
                    String dbFile = ReciteCache.getWordsDbPath(bookPath);
                    // Checked before opening, because an open with create true makes the file; a
                    // check after the open would always be true and createTables would never run.
                    Boolean dbExist = new File(dbFile).exists();
                    if (!dbExist) {
                        // The directory must exist before SQLite can create the file inside it.
                        ReciteCache.ensureDirectory(ReciteCache.getBookDir(bookPath));
                    }
                    database = openDatabase(ReciteCache.getWordsDbPath(bookPath), null, true);

                    if (!dbExist) {
                        // Only a file created just now gets tables; an existing file keeps its
                        // schema and only has its version raised.
                        createTables(database);
                    }
                    ensureVersion(database);
                }
            } else {
                // The images file is never created here, so a missing file leaves database null.
                database = openDatabase(ReciteCache.getImagesDbPath(bookPath), null, false);
            }

        } catch (BookStoreException e) {
            // Construction still succeeds, with database left null.
            e.printStackTrace();
        }
    }

    /**
     * True when the path contains '|'. For example "a|b" gives true and "a/b" gives false. A null
     * path throws NullPointerException.
     */
    private static boolean isPipePath(String path) {
        if (path.contains("|")) {
            return true;
        }
        return false;
    }


    /**
     * A second call throws on the null field and the catch swallows it, so it has no effect. If
     * close itself throws, database is not cleared.
     */
    public final void close() {
        try {
            database.close();
            database = null;
        } catch (Exception e) {
        }

    }

    /**
     * With create false, a missing file returns null without throwing. With create true,
     * openOrCreateDatabase is always tried. An open exception with a message deletes the file and
     * throws BookStoreException.
     */
    public static SQLiteDatabase openDatabase(String dir, SQLiteDatabase.CursorFactory
            factory, boolean create) throws BookStoreException {
        SQLiteDatabase database = null;
        try {
            if (create) {
                database = SQLiteDatabase.openOrCreateDatabase(dir, null);
            } else {
                if (new File(dir).exists()) {
                    database = SQLiteDatabase.openOrCreateDatabase(dir, null);
                }
            }
        } catch (Exception e) {
            // An exception with a null message skips the delete and the throw, and null is
            // returned.
            if (e.getMessage() != null) {
                // the file could not be opened, so it is removed
                try {
                    File file = new File(dir);
                    if (file.exists()) {
                        file.delete();
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                throw new BookStoreException("db file maybe lost,please check your local storage!");
            }
        }
        return database;
    }

    /**
     * A null db does nothing. The first failing statement stops the rest silently, which can leave
     * a partial schema with no version set. Every card query filters on the lazyload and tombstone
     * columns, which default to 0, and the Words_idx index makes id unique.
     */
    public static void createTables(SQLiteDatabase db) {
        if (db == null) {
            return;
        }
        try {
            /*Create the tables*/
            db.execSQL("CREATE TABLE Words(id text,word blob,phon blob,exp blob,unit integer,tiny blob,pos blob,liju blob," +
                    " imagekey text, lazyload integer DEFAULT 0, tombstone integer DEFAULT 0)");
            db.execSQL("CREATE TABLE app_config (key text,value text);");
            db.execSQL("CREATE UNIQUE INDEX key_idx ON app_config(key);");
            db.execSQL("CREATE UNIQUE INDEX Words_idx ON Words(id);");
            db.execSQL("CREATE INDEX Words_idx_wordx_tinyx ON Words(id, word ASC,tiny);");
            db.execSQL("CREATE INDEX Words_imageurlx ON Words(imagekey);");
            db.execSQL("CREATE INDEX Words_unitx ON Words(unit);");
            // Set last, so the version is recorded only after every statement has succeeded.
            db.setVersion(wordDbVersion);
        } catch (Exception e) {
        }
    }

    /**
     * Only raises the version and never changes the schema. For example, 0 or 1 becomes 2, while 3
     * stays 3.
     */
    private static void ensureVersion(SQLiteDatabase db) {
        try {
            if (db.getVersion() < wordDbVersion) {
                db.setVersion(wordDbVersion);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns id-only cards for the unit's live rows, meaning tombstone 0 and lazyload 0. It
     * returns an empty list when there are no rows or on any error. A null unit_id produces "unit
     * = null", which SQL never matches.
     */
    public final List<ReciteCardEntity> getCardIdsByUnit(Integer unit_id) {
        List<ReciteCardEntity> cardList = new ArrayList<ReciteCardEntity>();
        try {

            Cursor c = database.rawQuery("SELECT id FROM Words WHERE unit = " + unit_id + " and tombstone = 0 and lazyload = 0", null);
            if (c != null && c.moveToFirst()) {
                do {
                    ReciteCardEntity card = new ReciteCardEntity(c.getString(0));
                    cardList.add(card);
                } while (c.moveToNext());
            }
            if (c != null) {
                c.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cardList;
    }

    //读取数据库
    public final List<Group<Integer, ReciteCardEntity>> getSortedCards() {
        // Loads id, word, unit and tiny for every live card. The cards are then sorted by
        // getCustomLevel, grouped by unit_id, and the groups are ordered by unit key.
        ArrayList<ReciteCardEntity> cardList = new ArrayList<ReciteCardEntity>();
        int cardTotals = 0;
        // Counts only the cards that readCard returned, so recorded positions stay contiguous.
        int k = 0;
        // Maps each card_uuid to its index in cardList, in load order.
        HashMap<String, Integer> cardPositions = new HashMap<String, Integer>();
        try {
            Cursor c = database.rawQuery("select count(*) from Words WHERE tombstone = 0 and lazyload = 0;", null);
            if (c != null && c.moveToFirst()) {
                cardTotals = c.getInt(0);
            }
            if (c != null) {
                c.close();
            }

            // At 1900 or more live cards, rows are read in pages of 1000 ordered by id, so each
            // cursor holds at most 1000 rows and the offsets step through a stable order. Fewer
            // cards use one query.
            if (cardTotals >= 1900) {
                int batchSize = 1000;
                // Runs while the offset is below the total. With 1900 cards, offsets 0 and 1000
                // run and 2000 stops the loop; with 2500 cards, three queries run.
                for (int batch = 0; (batch * batchSize) < cardTotals; ++batch) {
                    c = database.rawQuery("select id,word,unit,tiny from Words WHERE tombstone = 0 and lazyload = 0 order by id asc limit 1000 offset " + batch * batchSize + ";", null);
                    if (c != null && c.moveToFirst()) {
                        do {
                            ReciteCardEntity rc = readCard(c);
                            // Rows that readCard fails on are skipped without advancing k.
                            if (rc != null) {
                                cardList.add(rc);
                                cardPositions.put(rc.card_uuid, k);
                                k += 1;
                            }
                        } while (c.moveToNext());
                    }
                    if (c != null) {
                        c.close();
                    }
                }
            } else {
                try {
                    c = database.rawQuery("select id,word,unit,tiny from Words  WHERE tombstone = 0 and lazyload = 0;", null);
                    if (c != null && c.moveToFirst()) {
                        do {
                            ReciteCardEntity rc = readCard(c);
                            if (rc != null) {
                                cardList.add(rc);
                                cardPositions.put(rc.card_uuid, k);
                                k += 1;
                            }
                        } while (c.moveToNext());
                    }
                    if (c != null) {
                        c.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Stays null if the sequence chain throws, so callers can receive null instead of an empty
        // list.
        List<Group<Integer, ReciteCardEntity>> sortedPairs = null;
        try {
            sortedPairs = Sequence.from(Sequence.from(cardList).sortedBy(new Function<ReciteCardEntity, Comparable>() {
                @Override
                public Comparable apply(ReciteCardEntity input) {
                    return input.getCustomLevel();
                }
            }).toList()).groupBy(new Function<ReciteCardEntity, Integer>() {
                @Override
                public Integer apply(ReciteCardEntity input) {
                    return input.unit_id;
                }
            }).sortedBy(new Function<Group<Integer, ReciteCardEntity>, Comparable>() {
                @Override
                public Comparable apply(Group<Integer, ReciteCardEntity> input) {
                    return input.getKey();
                }
            }).toList();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return sortedPairs;
    }

    /**
     * Expects the columns id, word, unit and tiny in that order. Returns null rather than a
     * half-filled card when any read or conversion throws.
     */
    private static ReciteCardEntity readCard(Cursor c) {
        ReciteCardEntity rc = null;
        try {
            rc = new ReciteCardEntity();
            rc.card_uuid = c.getString(0);
            rc.word = JniApi.sendData(c.getBlob(1));
            rc.unit_id = c.getInt(2);
            rc.tiny = JniApi.sendData(c.getBlob(3));
        } catch (Exception e) {
            e.printStackTrace();
            rc = null;
        }
        return rc;
    }

    //读取数据库
    public final RecitePageEntity buildQuestionPage(RecitePageEntity page) {
        // Assumes page.candidates starts empty. The page ends with three other cards plus the
        // question card at a random index.
        try {
            Cursor c;
            // A non-null empty imagekey on the question card lets candidates lack images. A null
            // or non-empty key takes the second query, which also excludes empty keys. In both
            // queries, rows whose imagekey is NULL never match, because comparing NULL with <>
            // yields NULL.
            if (page.questionCard.imagekey != null && page.questionCard.imagekey.length() <= 0) {
                c = database.rawQuery("SELECT id, tiny, word, imagekey FROM Words WHERE id <> ? and lazyload = 0 and tombstone = 0 and imagekey <> ? ORDER BY RANDOM() LIMIT 3;", new String[]{page.questionCard.card_uuid, page.questionCard.firstLetter()});
            } else {
                c = database.rawQuery("SELECT id, tiny, word, imagekey FROM Words WHERE id <> ? and lazyload = 0 and tombstone = 0 and imagekey <>'' and imagekey <> ? ORDER BY RANDOM() LIMIT 3;", new String[]{page.questionCard.card_uuid, page.questionCard.firstLetter()});
            }

            if (c != null && c.moveToFirst()) {
                do {
                    ReciteCardEntity rc = new ReciteCardEntity(c.getString(0));
                    rc.tiny = JniApi.sendData(c.getBlob(1));
                    rc.word = JniApi.sendData(c.getBlob(2));
                    rc.imagekey = c.getString(3);
                    page.candidates.add(rc);
                } while (c.moveToNext());
            }
            if (c != null) {
                c.close();
            }

            // The fallback drops the image filters. It skips cards already on the page and stops
            // at three. For example, one first-round card plus three random rows, one of them a
            // duplicate, adds two cards.
            if (page.candidates.size() < 3) {
                c = database.rawQuery("SELECT id, tiny, word, imagekey FROM Words WHERE id <> ? and lazyload = 0 and tombstone = 0 ORDER BY RANDOM() LIMIT 3;", new String[]{page.questionCard.card_uuid});

                if (c != null && c.moveToFirst()) {
                    do {
                        ReciteCardEntity rc = new ReciteCardEntity(c.getString(0));
                        rc.tiny = JniApi.sendData(c.getBlob(1));
                        rc.word = JniApi.sendData(c.getBlob(2));
                        rc.imagekey = c.getString(3);
                        // The page already holds the first-round candidates, so this check catches
                        // repeats across both queries.
                        if (!page.containsId(c.getString(0))) {
                            page.candidates.add(rc);
                        }

                        if (page.candidates.size() >= 3) {
                            break;
                        }
                    } while (c.moveToNext());
                }
                if (c != null) {
                    c.close();
                }
            }

            // Pads with blank cards when the book has too few live words, so exactly three
            // candidates precede the insertion.
            while (page.candidates.size() < 3) {
                ReciteCardEntity rc = new ReciteCardEntity("");
                rc.tiny = "";
                rc.word = "";
                page.candidates.add(rc);
            }

            Random rand = new Random();
            // nextInt(4) gives 0 to 3. Inserting at that index shifts later candidates right, so
            // with three candidates, index 3 places the answer last.
            page.rightAnswerIndex = rand.nextInt(4);
            page.candidates.add(page.rightAnswerIndex, page.questionCard);

            // True only if every entry, the question card included, has a non-empty imagekey.
            page.hasImage = true;
            for (int i = 0; i < page.candidates.size(); i++) {
                String imagekey = page.candidates.get(i).imagekey;
                if (imagekey == null || imagekey.length() == 0) {
                    page.hasImage = false;
                    break;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return page;
    }

    //读取数据库
    public final List<byte[]> loadCandidateImages(RecitePageEntity page) {
        // Meant for an images-mode instance, whose images table is queried. It returns blobs in
        // candidate order.
        List<byte[]> candidateImage = new ArrayList<byte[]>();
        if (database == null) {
            return candidateImage;
        }

        for (int i = 0; i < page.candidates.size(); i++) {
            Cursor c = database.rawQuery("SELECT imagefile FROM images where id = ?", new String[]{page.candidates.get(i).card_uuid});

            // On a fresh cursor, moveToNext moves to the first row.
            if (c != null && c.moveToNext()) {
                byte[] cand_img = c.getBlob(0);
                candidateImage.add(cand_img);
                c.close();
            } else {
                if (c != null) {
                    c.close();
                }
                // Stops at the first candidate without an image row. Result index i matches
                // candidate i only up to that gap.
                break;
            }
        }

        return candidateImage;
    }


    //读取数据库
    public final boolean loadCardDetails(ReciteCardEntity card) {
        // Fills the card from its row. It returns true on every path, including a null database, a
        // missing row or an error. lazyDataLoaded is set only when a row was read.
        try {
            SQLiteDatabase db = database;
            if (db == null) {
                return true;
            }
            Cursor c = db.rawQuery("SELECT word, phon, unit, imagekey, tiny, exp, pos, liju FROM Words WHERE id = ?", new String[]{String.valueOf(card.card_uuid)});

            if (c != null && c.moveToFirst()) {
                card.word = JniApi.sendData(c.getBlob(0));
                card.phon = JniApi.sendData(c.getBlob(1));
                card.unit_id = c.getInt(2);
                card.imagekey = c.getString(3);
                card.tiny = JniApi.sendData(c.getBlob(4));
                card.exp = JniApi.sendData(c.getBlob(5));
                card.pos = JniApi.sendData(c.getBlob(6));

                // When the LANGUAGE resource is "de", the pos abbreviations are shortened, so
                // "n.f." becomes "f." and "n.m." becomes "m.".
                if (JniApi.appcontext.getString(R.string.LANGUAGE).equals("de")) {
                    card.pos = card.pos.replace("n.f.", "f.");
                    card.pos = card.pos.replace("n.m.", "m.");
                }

                String liju = JniApi.sendData(c.getBlob(7));

                // liju holds a JSON array of CardSentenceItem. A parse error or an empty array
                // leaves card.liju as it was.
                GsonBuilder gsonBuilder = new GsonBuilder();
                gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                Gson gson = gsonBuilder.create();

                try {
                    CardSentenceItem[] items = gson.fromJson(liju, CardSentenceItem[].class);
                    if (items != null && items.length > 0) {
                        card.liju = Arrays.asList(items);
                    }
                } catch (Exception e) {
                }

                card.lazyDataLoaded = true;
            }
            if (c != null) {
                c.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Cached after the first read that finds the row. Invalid JSON caches an empty BookEntity,
     * while a missing key makes parseBookInfo return null, so nothing is cached. Any other
     * exception returns null.
     */
    public final BookEntity getBookInfo() {
        if (bookInfo != null) {
            return bookInfo;
        }

        try {
            Cursor c = database.rawQuery("SELECT value FROM app_config where key = 'bookinfo'", null);

            if (c != null && c.moveToFirst()) {
                try {
                    String json = c.getString(0);
                    JSONObject object = new JSONObject(json);
                    bookInfo = WordDatabase.parseBookInfo(object);
                } catch (JSONException e) {
                    bookInfo = new BookEntity();
                }
            }
        } catch (Exception e) {
            return null;
        }
        return bookInfo;
    }

    /**
     * Only "words.db" and "images.db" open a file; any other name returns null. Returns null for a
     * missing file or row, and "" on an error.
     */
    public static String getUpdatedTime(String pipepath, String dbname) {
        String updatedTime = null;
        try {
            SQLiteDatabase db = null;
            if (dbname.equals("words.db")) {
                db = WordDatabase.openDatabase(ReciteCache.getWordsDbPath(pipepath), null, false);
            } else if (dbname.equals("images.db")) {
                db = WordDatabase.openDatabase(ReciteCache.getImagesDbPath(pipepath), null, false);
            }
            if (db != null) {
                Cursor c = db.rawQuery("SELECT value FROM app_config WHERE key = 'updatedtime'", null);
                if (c != null && c.moveToFirst()) {
                    updatedTime = c.getString(0);
                    c.close();
                    db.close();
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            updatedTime = "";
        }
        return updatedTime;
    }

    //读取书籍信息
    public static BookEntity readBookInfo(String pipepath) {
        // Reads bookinfo without an instance and passes the parsed entity to
        // PreferenceStore.saveBook before returning it. Returns null for a missing file, a missing
        // row or invalid JSON.
        try {
            SQLiteDatabase bookDb = WordDatabase.openDatabase(ReciteCache.getWordsDbPath(pipepath), null, false);
            if (bookDb == null) {
                return null;
            }

            Cursor c = bookDb.rawQuery("SELECT value FROM app_config where key = 'bookinfo'", null);

            if (c != null && c.moveToFirst()) {
                String json = c.getString(0);
                // Closed before parsing, since only the string is needed.
                c.close();
                bookDb.close();

                try {
                    JSONObject object = new JSONObject(json);
                    BookEntity bookInfo = WordDatabase.parseBookInfo(object);
                    PreferenceStore.getInstance().saveBook(bookInfo);
                    return bookInfo;
                } catch (JSONException e) {
                    return null;
                }
            } else {
                return null;
            }
        } catch (BookStoreException e) {
            e.printStackTrace();
        }
        return null;

    }

    /**
     * Every key except price is required; a missing or mistyped one makes this return null. price
     * defaults to 0 when absent.
     */
    public static BookEntity parseBookInfo(JSONObject object) {

        try {
            BookEntity bookInfo = new BookEntity();
            String id = object.getString("id");
            String name = object.getString("name");
            String desc = object.getString("desc");
            String lang = object.getString("lang");
            String category = object.getString("category");
            int type = object.getInt("type");
            int gold = object.getInt("gold");
            boolean purchased = object.getBoolean("purchased");
            String meta = object.getString("meta");
            float price = object.has("price") ? (float) object.getDouble("price") : 0;

            bookInfo.id = id;
            bookInfo.name = name;
            bookInfo.desc = desc;
            bookInfo.lang = lang;
            bookInfo.category = category;
            bookInfo.type = type;
            bookInfo.gold = gold;
            bookInfo.purchased = purchased;
            bookInfo.price = price;
            bookInfo.meta = meta;
            return bookInfo;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    //读取数据库
    public final int getTotalCards() {
        // 0 when the book info can't be read, as for a book info without counts.
        BookEntity bookInfo = getBookInfo();
        return bookInfo == null ? 0 : bookInfo.getTotalCards();
    }

    //读取数据库
    public final int getTotalUnits() {
        // Same as getTotalCards.
        BookEntity bookInfo = getBookInfo();
        return bookInfo == null ? 0 : bookInfo.getTotalUnits();
    }

    /**
     * pipePath is used only when the query fails.
     */
    public final String getBookInfoJson(String pipePath) {
        String json = null;
        try {
            if (database != null) {
                try {
                    Cursor cursor = database.rawQuery("select * from app_config where key = 'bookinfo'", null);
                    if (cursor != null && cursor.moveToFirst()) {
                        // Column 1 is value, following the key, value column order from
                        // createTables.
                        json = cursor.getString(1);
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                } catch (Exception e) {
                    File file = new File(ReciteCache.getBookDir(pipePath));
                    if (file.exists()) {
                        // File.delete removes a directory only if it is empty, so del reports
                        // whether the directory went.
                        boolean del = file.delete();
                        new StringBuilder("file.delete = ").append(del);
                    }
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;

    }

    private static final int DB_VERSION = 2;
    /**
     * Compared with the stored "key_daily_db_version". Raising it makes the next getDailyProverb
     * copy daily.db from assets again, once.
     */
    private static final int DAILY_DB_VERSION = 4;

    /**
     * Returns a map with "proverb" and "trans". The map is empty when no proverb is found or on an
     * error. A History row records the shown proverb and when it was read.
     */
    public static HashMap<String, String> getDailyProverb() {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(JniApi.appcontext);
        int old_version = preferences.getInt("key_daily_db_version", 0);
        File file = new File(ReciteCache.getDailyDbPath());
        // The asset is copied when the file is missing or the stored version is older; the new
        // version is stored before the copy.
        if (!file.exists() || old_version < DAILY_DB_VERSION) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("key_daily_db_version", DAILY_DB_VERSION);
            editor.apply();
            ReciteCache.copyAsset(JniApi.appcontext, "daily.db", ReciteCache.appDir);
        }

        HashMap<String, String> map = new HashMap<>();
        try {
            SQLiteDatabase db = openDatabase(file.getPath(), null, false);

            if (db != null) {
                Cursor c = db.rawQuery("SELECT * from History", null);
                long lastReadTime = 0;
                String alpha = null;
                int lastProId = 0;

                // Only the first History row is read, using alpha, proId and readTime at columns 1
                // to 3.
                if (c != null && c.moveToFirst()) {
                    alpha = c.getString(1);
                    lastProId = c.getInt(2);
                    lastReadTime = c.getLong(3);
                }
                if (c != null) {
                    c.close();
                }

                boolean increaseReadCount = false;
                boolean updateReadCount = false;
                // No history yet, so a random proverb is shown and a History row is inserted
                // afterwards.
                if (TextUtils.isEmpty(alpha)) {
                    c = db.rawQuery("select * from Proverbs order by RANDOM() limit 1", null);
                    increaseReadCount = true;
                } else if (Math.abs(System.currentTimeMillis() - lastReadTime) > 60 * 60 * 1000 * 5) {
                    c = db.rawQuery("select id, alpha, proverb, trans from Proverbs where id!=" + lastProId + " and alpha!='" + alpha + "' order by RANDOM() limit 1", null);
                    updateReadCount = true;
                } else {
                    c = db.rawQuery("select id, alpha, proverb, trans from Proverbs where id =" + lastProId, null);
                }
                if (c != null && c.moveToFirst()) {
                    lastProId = c.getInt(0);
                    alpha = c.getString(1);
                    // The proverb and translation columns are blobs and are converted like the
                    // word columns.
                    String mProverb = JniApi.sendData(c.getBlob(2));
                    String mTrans = JniApi.sendData(c.getBlob(3));
                    map.put("proverb", mProverb);
                    map.put("trans", mTrans);
                }

                if (c != null) {
                    c.close();
                }

                if (increaseReadCount) {
                    db.execSQL("INSERT INTO History (alpha,proId,readTime)VALUES " +
                            "('" + alpha + "', '" + (lastProId) + "', '" + System.currentTimeMillis() + "' );");
                } else if (updateReadCount) {
                    // Has no WHERE clause, so every History row is rewritten with the same values.
                    db.execSQL("update History set alpha = '" + alpha + "', proId = '" + lastProId + "', readTime = '" + System.currentTimeMillis() + "'");
                }

                db.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }

    /**
     * Both branches open with create true and add the Download table only if absent, so repeated
     * calls keep existing rows. Returns null on any error.
     */
    public static SQLiteDatabase openDownloadDb() {
        SQLiteDatabase downloadDb;
        try {
            if (ReciteCache.hasDownloadCacheDb()) {
                downloadDb = openDatabase(ReciteCache.getDownloadCacheDbPath(), null, true);
                // If downloadDb is null, the execSQL below throws and the catch returns null.
                assert downloadDb != null;
                downloadDb.execSQL("CREATE TABLE IF NOT Exists Download(ID INTEGER PRIMARY KEY AUTOINCREMENT, UUID TEXT UNIQUE, NAME TEXT, URL TEXT NOT NULL, PATH TEXT NOT NULL,FILESIZE INTEGER, PROGRESS INTEGER,CREATETIME INT, DOWNLOADSTATUS INTEGER DEFAULT 0);");
            } else {
                downloadDb = openDatabase(ReciteCache.getDownloadCacheDbPath(), null, true);
                if (downloadDb != null) {
                    downloadDb.execSQL("CREATE TABLE IF NOT Exists Download(ID INTEGER PRIMARY KEY AUTOINCREMENT, UUID TEXT UNIQUE, NAME TEXT, URL TEXT NOT NULL, PATH TEXT NOT NULL,FILESIZE INTEGER, PROGRESS INTEGER,CREATETIME INT, DOWNLOADSTATUS INTEGER DEFAULT 0);");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            downloadDb = null;
        }
        return downloadDb;
    }
}
