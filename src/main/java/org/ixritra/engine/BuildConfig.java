package org.ixritra.engine;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String LIBRARY_PACKAGE_NAME = "org.ixritra.engine";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "ixritraWebBase";
  public static final String FLAVOR_distribution = "web";
  public static final String FLAVOR_brand = "ixritra";
  public static final String FLAVOR_arch = "base";
  public static final String SERVICE_NOTIFICATION_CHANNEL_ID = "org.ixritra.service_notification_channel";
  public static final String ALERTS_NOTIFICATION_CHANNEL_ID = "org.ixritra.important_notification_channel";
  public static final String DEFAULT_NOTIFICATION_CHANNEL_ID = "org.ixritra.default_notification_channel";
  public static final int pythonVersion = Integer.parseInt("3");
  public static final boolean enableDebugLogging = Boolean.parseBoolean("true");
  public static final boolean allowExternalPlayers = Boolean.parseBoolean("true");
  public static final boolean USE_INPROC_ENGINE = Boolean.parseBoolean("false");
  public static final boolean USE_INPROC_TORRSERVER = Boolean.parseBoolean("false");
  public static final boolean canSignRequests = Boolean.parseBoolean("false");
}
