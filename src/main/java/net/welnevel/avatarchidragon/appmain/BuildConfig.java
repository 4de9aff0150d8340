package net.welnevel.avatarchidragon.appmain;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "net.welnevel.avatarchidragon";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "alpha";
  public static final int VERSION_CODE = 4;
}
