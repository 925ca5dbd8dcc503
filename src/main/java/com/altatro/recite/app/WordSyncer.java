/*
 * Syncs a book's word list with a server and fills in word details on a background thread.
 * syncWords runs the steps in order: mergeRemoteDiff applies the server's adds and removals, and
 * assignUnits fetches details for pending rows in batches of 100 and packs filled words into units
 * of 30. Then BookStore.saveBookInfo runs and the handler is messaged. Words columns carry state
 * between the steps: tombstone 1 drops a row from the diff list and the unit count. A lazyload of
 * 1 marks a row awaiting details, 0 a filled row, and 2 a row whose reply lacked exp or tiny.
 */
package com.altatro.recite.app;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;

import com.altatro.dict.util.JniApi;
import com.altatro.recite.support.ReciteApi;
import com.altatro.recite.support.book.BookStore;
import com.altatro.recite.support.book.WordDatabase;
import com.altatro.recite.support.entities.CustomizeDiffItem;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 同步服务器上生词本和单词
 */
public final class WordSyncer {
    /**
     * Holds only the thread of the latest syncWords call, the one cancel interrupts;
     * fetchBookWords threads are not stored here.
     */
    private Thread worker;

    /**
     * 跟服务器同步
     */
    public final void syncWords(final String bookId, final Handler handler) {
        worker = new Thread(new Runnable() {
            @Override
            public final void run() {
                WordDatabase database = new WordDatabase(bookId, 1);
                try {
                    // 1. 先合并远端的修改到本地
                    mergeRemoteDiff(bookId, database.database);

                    // 2. 单词填充unit
                    assignUnits(bookId, database.database);

                    BookStore.saveBookInfo(bookId, database.database);
                    // An empty message (what 0) to the handler is the only completion signal, and
                    // it is sent only when all three steps above finish without throwing.
                    Message.obtain(handler).sendToTarget();
                    database.close();
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        worker.start();
    }

    /**
     * Sends the id and word of each row with tombstone 0 to ReciteApi.diffCustomizeWords and
     * applies the reply, a JSON array of objects with diff, uuid and word, in one transaction. A
     * null reply or an empty array changes nothing. A bad entry throws, which rolls back every
     * change and makes syncWords skip assignUnits.
     */
    private static void mergeRemoteDiff(String bookId, SQLiteDatabase database) throws Exception {
        List<CustomizeDiffItem> diffKeys = new ArrayList<CustomizeDiffItem>();
        Cursor cursor;
        if (database != null) {
            cursor = database.rawQuery("SELECT id, word from Words where tombstone = 0", null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    CustomizeDiffItem item = new CustomizeDiffItem();
                    item.uuid = cursor.getString(0);
                    item.word = JniApi.sendData(cursor.getBlob(1));
                    diffKeys.add(item);
                }
                cursor.close();
            }
        }
        // 跟服务器做对比
        String ret = ReciteApi.diffCustomizeWords(bookId, diffKeys);
        if (ret != null) {
            JSONArray jdiffs = new JSONArray(ret);
            if (jdiffs.length() == 0) return;
            database.beginTransaction();
            try {
                for (int i = 0; i < jdiffs.length(); i++) {
                    JSONObject object = jdiffs.getJSONObject(i);
                    String diff = object.getString("diff");
                    // Any diff value other than "add" is treated as a removal.
                    if (diff.equals("add")) {
                        // Added words get lazyload 1, so assignUnits fetches their details later
                        // in this same sync.
                        database.execSQL("INSERT OR REPLACE INTO [Words] (id, word, lazyload) VALUES (?,?,1)",
                                new Object[]{object.getString("uuid"), JniApi.getData(object.getString("word"))});
                    } else {
                        // Removal is soft: the row stays, but tombstone 1 keeps it out of the next
                        // diff list and the unit count.
                        database.execSQL("UPDATE [Words] SET tombstone = 1 WHERE id = ?",
                                new Object[]{object.getString("uuid")});
                    }
                }
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        }
    }

    /**
     * Resumes from the unit stored under app_config key unit_idx and that unit's count of filled
     * live words, or from unit 0 with count 0 when that row is missing. A non-numeric unit_idx
     * throws NumberFormatException, so syncWords skips saveBookInfo and the message.
     */
    private static void assignUnits(String bookId, SQLiteDatabase database) {
        String unit_idx;
        Pair<Integer, Integer> unitInfo;
        if (database != null) {
            Cursor cursor = database.rawQuery("SELECT value from app_config where key = 'unit_idx'", null);
            if (cursor != null && cursor.moveToFirst()) {
                unit_idx = cursor.getString(0);
                cursor.close();
                // The unit column holds the unit number itself, as written below.
                cursor = database.rawQuery("SELECT COUNT(*) from Words WHERE tombstone = 0 and lazyload = 0 and unit = ?", new String[]{unit_idx});
                if (cursor.moveToFirst()) {
                    Integer count = cursor.getInt(0);
                    unitInfo = new Pair<Integer, Integer>(Integer.parseInt(unit_idx), count);
                } else {
                    cursor.close();
                    unitInfo = new Pair<Integer, Integer>(0, 0);
                }
            } else {
                if (cursor != null) cursor.close();
                unitInfo = new Pair<Integer, Integer>(0, 0);
            }
        } else {
            unitInfo = new Pair<Integer, Integer>(0, 0);
        }
        Integer unit = unitInfo.first;
        int index = unitInfo.second;

        boolean complete = true;
        // Repeats until the query finds no lazyload = 1 rows. Filled rows become 0 and rows
        // lacking exp or tiny become 2, so each one leaves the batch. A batch whose reply fails
        // ends the loop.
        while (complete) {
            Cursor cursor = database.rawQuery("SELECT id, word FROM Words WHERE lazyload = 1 LIMIT 100", null);
            List<String> keys = new ArrayList<String>();
            List<String> words = new ArrayList<String>();
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    keys.add(cursor.getString(0));
                    words.add(JniApi.sendData(cursor.getBlob(1)));
                }
                cursor.close();
            }
            if (words.size() > 0) {
                JSONArray req = new JSONArray(words);
                String ret = ReciteApi.getWordDetails(req.toString());
                // Each batch has its own transaction. When setTransactionSuccessful is skipped,
                // endTransaction undoes every update in this batch, even those made before the bad
                // entry, while earlier batches stay committed.
                database.beginTransaction();
                try {
                    JSONArray jdetails = new JSONArray(ret);
                    // Details are matched to ids by position: the i-th result belongs to the i-th
                    // queried id, so a reply of another length is refused as a whole.
                    if (jdetails.length() != keys.size()) {
                        throw new JSONException(jdetails.length() + " details for " + keys.size() + " words");
                    }
                    for (int i = 0; i < jdetails.length(); i++) {
                        JSONObject details = jdetails.getJSONObject(i);
                        // A word counts toward a unit only when both exp and tiny are present;
                        // otherwise it is marked 2 and gets no unit.
                        if (!details.isNull("exp") && !details.isNull("tiny")) {
                            // Starting from unit 0 with count 0, 65 filled words land as 30 in
                            // unit 0, 30 in unit 1 and 5 in unit 2. Once no pending rows remain, 2
                            // is saved as unit_idx.
                            index++;
                            // Example: the count is 30 in unit 2. The next filled word raises
                            // index to 31, which moves the word to unit 3 as its first word.
                            if (index > 30) {
                                index = 1;
                                unit++;
                            }
                            ContentValues values = new ContentValues();
                            values.put("exp", JniApi.getData(details.getString("exp")));
                            values.put("tiny", JniApi.getData(details.getString("tiny")));
                            values.put("unit", unit);
                            if (!details.isNull("phon"))
                                values.put("phon", JniApi.getData(details.getString("phon")));
                            if (!details.isNull("liju"))
                                values.put("liju", JniApi.getData(details.getString("liju")));
                            // imagekey is stored as given, not passed through JniApi.getData like
                            // the other detail fields.
                            if (!details.isNull("imagekey"))
                                values.put("imagekey", details.getString("imagekey"));
                            values.put("lazyload", 0);
                            database.update("Words", values, "id = ?", new String[]{keys.get(i)});
                        } else {
                            ContentValues values = new ContentValues();
                            values.put("lazyload", 2);
                            database.update("Words", values, "id = ?", new String[]{keys.get(i)});
                        }
                    }
                    database.setTransactionSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failed or unreadable reply ends the run; its rows keep lazyload 1 for the
                    // next sync.
                    complete = false;
                } finally {
                    database.endTransaction();
                }
            } else {
                // An empty batch is the normal end of the loop and the only place unit_idx is
                // saved, so a run stopped by a failed reply leaves the stored unit as it was.
                complete = false;
                // The column order is (value, key): the final unit is stored as text under
                // unit_idx, which the next run reads back and parses.
                database.execSQL("INSERT OR REPLACE INTO [app_config] (value, key) VALUES ('" + unit + "'," + "'" + "unit_idx" + "'" + ")");
            }
        }
    }

    /**
     * 下载生词本单词
     */
    public final void fetchBookWords(final String bookId, final DownloadCallback callback) {
        // Starts an untracked thread that URL-encodes bookId as UTF-8. It then passes the words
        // URL, a null directory, false and the callback to ApiClient.downloadFile, and cancel does
        // not reach this thread.
        Thread thread = new Thread(new Runnable() {
            @Override
            public final void run() {
                callback.onStart();
                try {
                    String mID = URLEncoder.encode(bookId, "utf-8");
                    String url = String.format("http://api.dictionary.example/api/v2/studyword/getwords?bookid=%s&iszip=true", mID);
                    ApiClient.getInstance().downloadFile(url, null, false, callback);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    /**
     * 停止同步
     */
    public final void cancel() {
        // Does nothing when syncWords was never called.
        if (worker != null) worker.interrupt();
    }
}
