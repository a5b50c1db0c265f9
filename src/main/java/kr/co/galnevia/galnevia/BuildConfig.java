package kr.co.galnevia.galnevia;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "kr.co.galnevia.galnevia";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 61;
  public static final String VERSION_NAME = "2.21";
  // Fields from build type: release
  public static final String FILE_URL = "http://files.service.example";
  public static final String FTP_URL = System.getProperty("ftp.url", "203.0.113.10");
  public static final Boolean IS_TEST = false;
  public static final String URL = "http://www.service.example";
}
