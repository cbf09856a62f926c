package de.belvevel;

public final class BuildConfig {
  public static final boolean DEBUG = ${app.debug};
  public static final String APPLICATION_ID = "it.belvevel";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "IT";
  public static final int VERSION_CODE = 161421012;
  public static final String VERSION_NAME = "2.1.10";
}
