/*
 * Points the Couchbase Lite Android context's files directory at ReciteCache.cbResDir, so a
 * Manager built with it keeps its databases there.
 */
package com.altatro.recite.support.book;

import android.content.Context;

import com.couchbase.lite.android.AndroidContext;
import com.altatro.recite.app.ReciteCache;

import java.io.File;

public final class FilesDirContext extends AndroidContext {
    public FilesDirContext(Context context) {
        super(context);
    }

    @Override
    public final File getFilesDir() {
        return new File(ReciteCache.cbResDir);
    }
}
