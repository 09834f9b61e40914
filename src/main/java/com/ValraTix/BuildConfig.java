package com.ValraTix;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
