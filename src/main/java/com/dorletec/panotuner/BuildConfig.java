package com.dorletec.panotuner;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
