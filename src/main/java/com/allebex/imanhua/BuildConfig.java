package com.allebex.imanhua;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
