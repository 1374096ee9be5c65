package com.galrebex.ctmusic;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
