package com.altatro.recite.app;

/**
 * Kind of document whose id {@link ReciteCache#buildCacheKey} builds.
 */
public enum DataFileKind {
    WORD, LOG, CONFIG
}
