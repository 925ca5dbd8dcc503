package com.altatro.recite.app;

/**
 * Where the library lives: the parent folder chosen for it, its root folder name, the preference
 * key remembering the parent, and the marker folders kept inside the root.
 */
public final class StorageConfig {
    public static String cachePath;
    public static String userDataPath;
    public static final String DICT_MAIN_PATH_KEY = "dict_main_path";
    public static final String MAIN_CONFIG_SUFFIX = ".main_config";
    public static final String MOVING_CONFIG_SUFFIX = ".moving_config";
    public static final String LOCK_CONFIG_SUFFIX = ".lock_config";
}
