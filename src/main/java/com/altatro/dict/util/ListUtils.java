/*
 * Creates ArrayLists and persists string lists in the default SharedPreferences as one
 * comma-joined value. saveStringList and loadStringList form a pair: saving joins each element's
 * string form with commas, and loading splits on commas. Elements that contain a comma therefore
 * come back split, so ["a", "b,c"] loads as ["a", "b", "c"].
 */
package com.altatro.dict.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;

public final class ListUtils {

    /**
     * 创建一个空的 ArrayList
     */
    public static <E> ArrayList<E> newArrayList() {
        return new ArrayList<E>();
    }

    /**
     * 由给定元素创建 ArrayList
     *
     * @param values
     */
    public static <E> ArrayList<E> arrayListOf(E... values) {
        // Ten values give 10 * 110 / 100 + 5 = 16 slots.
        int capacity = (values.length * 110) / 100 + 5; //110% + 5
        ArrayList<E> list = new ArrayList<E>(capacity);
        Collections.addAll(list, values);
        return list;
    }

    /**
     * 将List保存到 SharedPreferences
     *
     * @param context
     * @param key
     * @param lists
     */
    public static void saveStringList(Context context, String key, ArrayList<?> lists) {
        try {
            SharedPreferences.Editor sharedPrefEdit = PreferenceManager.getDefaultSharedPreferences(context).edit();
            // The old value is removed and committed before the new one is written, so each call
            // makes two synchronous disk writes; an exception in between is printed and may leave
            // the key removed.
            sharedPrefEdit.remove(key).commit();
            String data = PreferenceManager.getDefaultSharedPreferences(context).getString(key, "");
            new StringBuilder().append(data).append(" ------- ").append(TextUtils.join(",", lists));
            sharedPrefEdit.putString(key, TextUtils.join(",", lists)).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 从 SharedPreferences 中读取List
     *
     * @param context
     * @param key
     */
    public static <T> ArrayList<T> loadStringList(Context context, String key) {
        ArrayList<T> lists = new ArrayList<T>();
        try {
            String data = PreferenceManager.getDefaultSharedPreferences(context).getString(key, "");
            // An empty stored value gives an empty list, because TextUtils.split returns no
            // elements for empty text. Elements are always Strings cast unchecked to T, so a
            // caller expecting another type fails only when it uses an element.
            for(Object s : new LinkedList<Object>(Arrays.asList(TextUtils.split(data, ",")))) {
                lists.add((T) s);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lists;
    }

    static <T> ArrayList<T> toArrayList(T[] myArray) {
        // Sizes the list exactly to the array; a null array throws NullPointerException.
        ArrayList<T> target = new ArrayList<T>(myArray.length);
        for (T elem : myArray) {
            target.add(elem);
        }
        return target;
    }

    public static boolean isNotEmpty(Collection<?> ts) {
        // Null and empty collections both give false.
        return ts != null && ts.size() > 0;
    }
}
