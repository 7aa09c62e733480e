package app.ixvovia.next;

public final class BuildConfig {
  public static final String FIREBASE_PROJECT_ID = "YOUR_FIREBASE_PROJECT_ID";
  public static final String FIREBASE_API_KEY = "YOUR_FIREBASE_API_KEY";
  public static final boolean OWNER_BUILD = true;
  public static final String APPLICATION_ID = "app.noir.next.publicpreview";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.1.7";
  public static final int VERSION_CODE = 8;
  public static final boolean DEBUG = Boolean.parseBoolean("false");
}
