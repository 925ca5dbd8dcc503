/*
 * Builds the book-selection catalog. When the network is up, reload fetches the grouped book list
 * from the server and parses it. Otherwise it falls back to the books ReciteManager holds locally,
 * placed under one offline category. The public map and the name list are rebuilt together, so
 * each category's position in categoryNames matches its insertion order in booksByCategory.
 */
package com.altatro.recite.support;

import com.altatro.dict.util.CommonUtils;
import com.altatro.dict.util.JniApi;
import com.altatro.recite.R;
import com.altatro.recite.support.book.WordDatabase;
import com.altatro.recite.support.entities.BookEntity;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 词库分类
 */
public final class BookCatalog {

    // 按分类存储的词库列表，LinkedHashMap保持分类的插入顺序
    public LinkedHashMap<String, ArrayList<BookEntity>> booksByCategory = new LinkedHashMap<>();

    // 分类名集合
    public ArrayList<String> categoryNames = new ArrayList<>();

    /**
     * Flat list of every online book parsed across all categories; the offline path leaves it
     * empty.
     */
    private ArrayList<BookEntity> allBooks = new ArrayList<>();

    /**
     * When connected but the fetch fails, getBookList returns null and parseBooks turns that into
     * an empty catalog rather than the offline list.
     */
    public final void reload() {
        if (CommonUtils.isNetworkConnected(JniApi.appcontext)) {
            parseBooks(ReciteApi.getBookList());
        } else {
            categoryNames.clear();
            booksByCategory.clear();
            allBooks.clear();
            final ArrayList<BookEntity> books = ReciteManager.getBooks();
            if (books != null && !books.isEmpty()) {
                // The offline category is added only when ReciteManager has books, so with none
                // the catalog stays empty.
                booksByCategory.put(JniApi.appcontext.getString(R.string.offline_book), books);
                categoryNames.add(JniApi.appcontext.getString(R.string.offline_book));
            }
        }
    }

    /**
     * 解析词库映射 ({@link BookEntity} list) to classified map grouped by category ({@link #booksByCategory})
     */
    private void parseBooks(final String result) {

        categoryNames.clear();
        booksByCategory.clear();
        allBooks.clear();

        if (result != null) {
            try {
                // A JSONException stops parsing at the failing entry, and categories already added
                // are kept.
                final JSONArray jArray = new JSONArray(result);
                for (int i = 0; i < jArray.length(); i++) {
                    final JSONObject jsonobject = jArray.optJSONObject(i);
                    final String categoryName = jsonobject.getString("Key");
                    categoryNames.add(categoryName);
                    final ArrayList<BookEntity> books = new ArrayList<>() ;
                    final JSONArray bookArray = jsonobject.getJSONArray("Value");
                    for (int j = 0; j < bookArray.length(); j++) {
                        final BookEntity entity = WordDatabase.parseBookInfo(bookArray.optJSONObject(j));
                        if (entity == null) {
                            continue;
                        }
                        // Flags books listed by the server; the offline path leaves its books'
                        // flag as ReciteManager set it.
                        entity.isOnline = true;
                        books.add(entity);
                    }
                    booksByCategory.put(categoryName, books);
                    allBooks.addAll(books);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


}
