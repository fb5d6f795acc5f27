package com.garrirex.retro8;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.garrirex.retro8";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "paid";
  public static final int VERSION_CODE = 33;
  public static final String VERSION_NAME = "1.1.15";
  public static final long BUILDTIME = 1623016542275L;
  public static final boolean Paid = true;
  public static final boolean coverArtDownload = false;
  public static final boolean coverArtGenerate = true;
}
