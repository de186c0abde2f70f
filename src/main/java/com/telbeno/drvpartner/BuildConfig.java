package com.telbeno.drvpartner;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.telbeno.drvpartner";
}
