package ru.miteno.wc_irkutsk;

public final class BuildConfig {
  public static final String APPLICATION_ID = "ru.miteno.wc_irkutsk";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final String VERSION_NAME = "1.11";
  public static final int VERSION_CODE = 111;
}
