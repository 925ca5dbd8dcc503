/*
 * Reads word and unit statistics from a book's SQLite database and writes the book's metadata
 * back. saveBookInfo takes the book record from PreferenceStore and fills its meta JSON from
 * queryNextUnitStats. It saves the record to preferences, then stores its Gson JSON in app_config.
 * Both stats queries read unit_idx from app_config and count live, non-lazy Words rows.
 */
package com.altatro.recite.support.book;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import com.altatro.dict.util.JniApi;
import com.altatro.recite.app.PreferenceStore;
import com.altatro.recite.support.entities.BookEntity;
import com.altatro.recite.support.entities.CustomizeDiffItem;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public final class BookStore {
	private static int maxUnits=30;
	public static boolean saveBookInfo(String path,SQLiteDatabase database){
		BookEntity bookEntity=PreferenceStore.getInstance().getBook(path);
		if(bookEntity==null){
			return false;
		}
		bookEntity.isOnline=false;
		Pair<Integer,Integer> unitStats=queryNextUnitStats(path,database);
		// unitcount is one past the stored unit_idx. For example, unit_idx "4" with 120 words
		// gives {"unitcount":5,"wordcount":120,...}.
		bookEntity.meta=String.format("{\"unitcount\":%1$d,\"wordcount\":%2$d,\"wordfilesize\":0,\"imagefilesize\":0}", unitStats.first,unitStats.second);
		PreferenceStore.getInstance().saveBook(bookEntity);
		Gson gson=new Gson();
    	String bookInfo=gson.toJson(bookEntity);
    	try {
			// INSERT OR REPLACE keeps one 'bookinfo' row. An SQLException returns false even
			// though the preference copy is already saved.
			database.execSQL("INSERT OR REPLACE INTO [app_config] (key, value) VALUES ('bookinfo',?)", new Object[]{bookInfo});
			return true;
		} catch (SQLException e) {
		}
		return false;
	}
	
	public static BookEntity currentBook(){
		return null;
	}
	
	public static List<CustomizeDiffItem> loadDiffItems(SQLiteDatabase database){
		List<CustomizeDiffItem> list=new ArrayList<CustomizeDiffItem>();
		if(database!=null){
			Cursor cursor=database.rawQuery("SELECT id, word from Words where tombstone = 0", null);
			if(cursor !=null){
				while(cursor.moveToNext()){
					CustomizeDiffItem diffItem=new CustomizeDiffItem();
					diffItem.uuid=cursor.getString(0);
					// Each word column is read as a blob and passed through JniApi.sendData to get
					// the word string.
					diffItem.word=JniApi.sendData(cursor.getBlob(1));
					list.add(diffItem);
				}
				cursor.close();
			}
		}
		return list;
	}
	
	public static String afterSeparator(String src){
		// With no '|', indexOf gives -1, so the whole string comes back. "a|b" gives "b".
		return src.substring(src.indexOf("|")+1);
	}
	
	public static String beforeSeparator(String src){
		// src must contain '|', or substring(0,-1) throws StringIndexOutOfBoundsException.
		return src.substring(0,src.indexOf("|"));
	}
	
	public static Pair<Integer,Integer> queryUnitStats(String bookpath,SQLiteDatabase database) {
		if (database != null) {
			Cursor cursor = database.rawQuery(
					"SELECT value from app_config where key = 'unit_idx'",
					null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					String unit = cursor.getString(0);
					cursor.close();
					// Words.unit is matched against the path joined to the index, so "book" and
					// "3" give "book_3".
					String path = bookpath + "_" + unit;
					cursor = database
							.rawQuery(
									"SELECT COUNT(*) from Words WHERE tombstone = 0 and lazyload = 0 and unit = ?",
									new String[]{path});
					if (cursor.moveToFirst()) {
						Integer count = cursor.getInt(0);
						cursor.close();
						// parseInt throws NumberFormatException if unit_idx is not numeric. A null
						// database or a missing key yields (0,0).
						return new Pair<Integer, Integer>(Integer.parseInt(unit), count);
					}
				}
				cursor.close();
			}
		}
		return new Pair<Integer, Integer>(0,0);
	}
	
	public static Pair<Integer,Integer> queryNextUnitStats(String bookpath,SQLiteDatabase database) {
		if (database != null) {
			Cursor cursor = database.rawQuery(
					"SELECT value from app_config where key = 'unit_idx'",
					null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					String unit = cursor.getString(0);
					cursor.close();
					String path = bookpath + "_" + unit;
					cursor = database
							.rawQuery(
									"SELECT COUNT(*) from Words WHERE tombstone = 0 and lazyload = 0", null);
					if (cursor.moveToFirst()) {
						Integer count = cursor.getInt(0);
						cursor.close();
						return new Pair<Integer, Integer>(Integer.parseInt(unit)+1, count);
					}
				}
				cursor.close();
			}
		}
		return new Pair<Integer, Integer>(0,0);
	}
	
}
