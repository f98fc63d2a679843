package co.rendania.offline;

public final class BuildConfig {

    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "co.rendania.offline";
    public static final String BUILD_TYPE = "release";
}
