package so1.sp.smartportal13;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "so1.sp.smartportal13.kor4908217451";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "kor4908217451";
  public static final int VERSION_CODE = 52884;
  public static final String VERSION_NAME = "5.28.84";
  public static final String RECOMMENDER_ID = "kor4908217451";
}
