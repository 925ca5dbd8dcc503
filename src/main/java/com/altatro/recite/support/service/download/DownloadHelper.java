/*
 * Keeps the queue of book image downloads in the Download table and drives DownloadService around
 * it. Each database access opens the download database for one statement and closes it again, so
 * the rows carry state between calls rather than any shared object. A row whose status is below 3
 * is pending, and a row with status 3 is finished. addDownload and cancelDownload call
 * DownloadService.requestStop first, edit the rows, and then start the service, so a new pass
 * picks the newest pending row.
 */
package com.altatro.recite.support.service.download;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.altatro.dict.util.JniApi;
import com.altatro.recite.app.ReciteCache;
import com.altatro.recite.support.book.WordDatabase;
import com.altatro.recite.support.entities.BookEntity;

import java.util.ArrayList;

public final class DownloadHelper {
    /**
     * Each call queues one more intent. The IntentService handles intents one at a time, so a call
     * made during a running pass only schedules another pass over the pending rows.
     */
    public static void startDownloadService(Context c) {
        c.startService(new Intent("android.intent.action.SYNC", null, c, DownloadService.class));
    }

    public static void stopDownload() {
        DownloadService.requestStop();
    }

    /**
     * Queues the image database of a book. The task takes the book id as UUID, the current time as
     * createTime, a URL carrying the book id, and the local path from ReciteCache.
     */
    public static void addDownload(Context context, BookEntity entity) {

        DownloadTask task = new DownloadTask();

        task.setId(entity.id);
        task.setName(entity.name);
        task.setCreateTime(System.currentTimeMillis());
        task.setUrl(String.format("https://api.dictionary.example/api/v2/studyword/getwordimages?bookid=%s", entity.id));
        task.setPath(ReciteCache.getImagesDbPath(entity.id));

        // Stopping first makes a running download return at its next buffer and keep its .tmp
        // file. The service start at the end then begins a new pass, which picks this book first
        // because its createTime is the newest.
        DownloadService.requestStop();
        DownloadTask saved = getTaskById(task.getId());
        if (saved != null) {
            // A finished row (status 3) is made pending again. A row that is still pending is left
            // as it is, and the queue will resume it.
            if(saved.getStatus() == 3){
                saved.setStatus(0);
                saved.setFileSize(0);
                saved.setProgress(0);
                saved.setCreateTime(System.currentTimeMillis());
                updateTask(task);
            }
        } else {
            SQLiteDatabase db = WordDatabase.openDownloadDb();
            if (db != null) {
                try {
                    // The createTime number is written into the SQL text, while the string columns
                    // are bound as arguments. Insert failures are only printed.
                    db.execSQL("INSERT INTO Download (UUID,NAME,URL,PATH,CREATETIME)VALUES (?, ?, ?, ?, "+task.getCreateTime()+" );",
                            new Object[]{task.getId(), task.getName(), task.getUrl(), task.getPath()});
                } catch (Exception e) {
                    e.printStackTrace();
                }finally {
                    db.close();
                }
            }
        }
        startDownloadService(context);
    }

    /**
     * Handles the row the same way as addDownload, but it neither stops nor starts the service, so
     * the caller decides when the queue runs.
     */
    public static void insertIfAbsent(DownloadTask task){
        DownloadTask saved = getTaskById(task.getId());
        if (saved != null) {
            if(saved.getStatus() == 3){
                saved.setStatus(0);
                saved.setFileSize(0);
                saved.setProgress(0);
                saved.setCreateTime(System.currentTimeMillis());
                updateTask(saved);
            }
        } else {
            SQLiteDatabase db = WordDatabase.openDownloadDb();
            if (db != null) {
                try {
                    db.execSQL("INSERT INTO Download (UUID,NAME,URL,PATH,CREATETIME)VALUES (?, ?, ?, ?, "+task.getCreateTime()+" );",
                            new Object[]{task.getId(), task.getName(), task.getUrl(), task.getPath()});
                } catch (Exception e) {
                    e.printStackTrace();
                }finally {
                    db.close();
                }
            }
        }
    }

    /**
     * Writes only size, progress, status and createTime, matched by UUID. Name, URL and path keep
     * the values given at insert.
     */
    public static void updateTask(DownloadTask task){
        SQLiteDatabase db = WordDatabase.openDownloadDb();
        if (db != null) {
            try {
                db.execSQL("update Download set FILESIZE = "+task.getFileSize()+" , " +
                        " PROGRESS = "+task.getProgress()+" , " +
                        " DOWNLOADSTATUS = "+task.getStatus()+" , " +
                        " CREATETIME = "+task.getCreateTime()+" WHERE UUID = ?;", new Object[]{task.getId()});
            }catch (Exception e){
                e.printStackTrace();
            }
            finally {
                db.close();
            }
        }
    }

    /**
     * Deletes the row and the Last-Modified value stored under its URL, so a later add starts
     * without the old If-Range value. Files on disk are not touched here.
     */
    public static void removeTask(DownloadTask task) {
        SQLiteDatabase db = WordDatabase.openDownloadDb();
        if (db != null) {
            try {
                db.execSQL("DELETE FROM Download WHERE UUID = ?;", new Object[]{task.getId()});
            } catch (Exception e) {
                e.printStackTrace();
            }finally {
                db.close();
            }
        }
        clearLastModified(task);
    }

    /**
     * Stops the running pass, drops the book's row if it exists, and then starts the service so
     * the remaining pending rows continue.
     */
    public static void cancelDownload(String bookId){
        DownloadService.requestStop();
        DownloadTask saved = getTaskById(bookId);
        if (saved != null) {
            removeTask(saved);
        }
        DownloadHelper.startDownloadService(JniApi.appcontext);
    }

    /**
     * DownloadService stores the server's Last-Modified value with the task URL as its key, so
     * removing that key forgets it. The commit call writes synchronously.
     */
    public static void clearLastModified(DownloadTask task) {
        try {
            PreferenceManager.getDefaultSharedPreferences(JniApi.appcontext).edit().remove(task.getUrl()).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static DownloadTask getTaskById(String uuid) {
        DownloadTask task = null;
        SQLiteDatabase db = WordDatabase.openDownloadDb();
        if (db != null) {
            try {
                // Fields are read by position 1 to 8 and column 0 is not read, so this depends on
                // the table's column order. getNextPendingTask and getAllTasks read rows the same
                // way.
                Cursor cursor = db.rawQuery("select *from Download where UUID = ?", new String[]{uuid});
                if(cursor != null && cursor.moveToFirst()) {
                    task = new DownloadTask();
                    task.setId(cursor.getString(1));
                    task.setName(cursor.getString(2));
                    task.setUrl(cursor.getString(3));
                    task.setPath(cursor.getString(4));
                    task.setFileSize(cursor.getInt(5));
                    task.setProgress(cursor.getInt(6));
                    task.setCreateTime(cursor.getLong(7));
                    task.setStatus(cursor.getInt(8));
                }
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.close();
            }
        }
        return task;
    }

    public static DownloadTask getNextPendingTask() {
        DownloadTask task = null;
        SQLiteDatabase db = WordDatabase.openDownloadDb();
        if (db != null) {
            try {
                // Status below 3 covers rows that were never started, are running, or were
                // stopped. Rows are ordered by newest createTime first, so a book added or reset
                // last is downloaded before older ones.
                Cursor c = db.rawQuery("select *from Download where DOWNLOADSTATUS < 3  order by createTime DESC limit 1", null);
                if(c != null && c.moveToFirst()) {
                    task = new DownloadTask();
                    task.setId(c.getString(1));
                    task.setName(c.getString(2));
                    task.setUrl(c.getString(3));
                    task.setPath(c.getString(4));
                    task.setFileSize(c.getInt(5));
                    task.setProgress(c.getInt(6));
                    task.setCreateTime(c.getLong(7));
                    task.setStatus(c.getInt(8));
                }
                if (null != c) {
                    c.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.close();
            }
        }
        return task;
    }

    /**
     * Rows come back newest createTime first. The list is empty, never null, when the database
     * cannot be opened, nothing matches, or the query throws.
     */
    public static ArrayList<DownloadTask> getAllTasks() {
        SQLiteDatabase db = WordDatabase.openDownloadDb();
        ArrayList<DownloadTask> allTasks = new ArrayList<DownloadTask>();

        if (db != null) {
            try {
                Cursor cursor = db.rawQuery("select *from Download  order by createTime desc limit 1", null);
                if(cursor != null && cursor.moveToFirst()) {
                    do{
                        DownloadTask task = new DownloadTask();
                        task.setId(cursor.getString(1));
                        task.setName(cursor.getString(2));
                        task.setUrl(cursor.getString(3));
                        task.setPath(cursor.getString(4));
                        task.setFileSize(cursor.getInt(5));
                        task.setProgress(cursor.getInt(6));
                        task.setCreateTime(cursor.getLong(7));
                        task.setStatus(cursor.getInt(8));
                        allTasks.add(task);
                    }while (cursor.moveToNext());
                }
                if (null != cursor) {
                    cursor.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.close();
            }
        }
        return allTasks;
    }
}
