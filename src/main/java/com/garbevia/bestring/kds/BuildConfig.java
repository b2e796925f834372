package com.garbevia.bestring.kds;

public final class BuildConfig {
   public static final boolean DEBUG = Boolean.parseBoolean("true");
   public static final String APPLICATION_ID = "com.garbevia.bestring.kds.development";
   public static final String BUILD_TYPE = "debug";
   public static final String FLAVOR = "development";
   public static final int VERSION_CODE = 3;
   public static final String VERSION_NAME = "0.1.0";
}
