/*
 * Serves the alarm rows through the ContentProvider interface over one SQLite table. A table uri
 * acts on all rows matching the selection; a row uri adds an _id condition through where and args.
 * query registers the uri for change notifications, and insert (on success), update and delete
 * call notifyChange so those cursors learn of writes.
 */
package com.altatro.recite.support.service.alarmSupport;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

/**
 * The alarm table behind Alarm.Columns.CONTENT_URI (content://&lt;package&gt;/alarm, one row at
 * content://&lt;package&gt;/alarm/&lt;id&gt;), kept in the SQLite file alarms.db.
 */
public class AlarmProvider extends ContentProvider {
    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // The helper opens or creates the file on the first getReadableDatabase or
        // getWritableDatabase call, not here; version 1 creates the table and onUpgrade does
        // nothing.
        helper = new SQLiteOpenHelper(getContext(), "alarms.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE alarm(_id INTEGER PRIMARY KEY, hour INTEGER, minutes INTEGER, daysofweek INTEGER,"
                        + " alarmtime INTEGER, enabled INTEGER, vibrate INTEGER, message TEXT, alert TEXT, bookId INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /**
     * A row uri narrows the selection to its id.
     */
    private static String where(Uri uri, String selection) {
        // A row uri's path segments are alarm and its id, so two or more segments mean a single
        // row; for .../alarm/5 with selection "enabled=1" the result is "(enabled=1) AND _id=?".
        if (uri.getPathSegments().size() < 2) {
            return selection;
        }
        String byId = "_id=?";
        return TextUtils.isEmpty(selection) ? byId : "(" + selection + ") AND " + byId;
    }

    /**
     * A row uri's id comes after the selection's values.
     */
    private static String[] args(Uri uri, String[] selectionArgs) {
        // The id is appended last so it fills the final ? that where added; with args {"1"} and
        // .../alarm/5 this gives {"1", "5"}.
        return uri.getPathSegments().size() < 2 ? selectionArgs
                : DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {String.valueOf(ContentUris.parseId(uri))});
    }

    private void notifyChange(Uri uri) {
        Context context = getContext();
        context.getContentResolver().notifyChange(uri, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor c = helper.getReadableDatabase().query("alarm", projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = helper.getWritableDatabase().insert("alarm", null, values);
        // SQLite insert returns -1 on failure; then null is returned and nobody is notified.
        if (id < 0) {
            return null;
        }
        Uri row = ContentUris.withAppendedId(uri, id);
        notifyChange(row);
        return row;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().delete("alarm", where(uri, selection), args(uri, selectionArgs));
        // Observers are notified even when no row matched.
        notifyChange(uri);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().update("alarm", values, where(uri, selection), args(uri, selectionArgs));
        notifyChange(uri);
        return count;
    }
}
