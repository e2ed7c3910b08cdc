package nl.obtaza.mobile;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "nl.obtaza.mobile";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.14.5";
  public static final int VERSION_CODE = 824140501;
}
