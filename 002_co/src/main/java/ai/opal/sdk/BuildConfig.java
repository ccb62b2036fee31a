package ai.opal.sdk;

public final class BuildConfig {
/** The application library module's package name. */
public static final String LIBRARY_PACKAGE_NAME = "ai.opal.sdk";

/** Is this a debug build? */
public static final boolean DEBUG = false;

/** Build type. */
public static final String BUILD_TYPE = "release";

/** Version name of the application library module. */
public static final String OPAL_VERSION_NAME = "4.0.1";

/** Notification flags shipped with the SDK. */
public static final String notificationFlags = "v3";
}
