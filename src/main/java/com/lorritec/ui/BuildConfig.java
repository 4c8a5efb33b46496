package com.lorritec.ui;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
