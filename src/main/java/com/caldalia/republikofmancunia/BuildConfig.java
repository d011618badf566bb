package com.caldalia.republikofmancunia;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
