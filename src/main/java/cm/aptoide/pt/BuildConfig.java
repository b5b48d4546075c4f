package cm.aptoide.pt;

public final class BuildConfig {
  public static final String APPLICATION_ID = "org.ixritra.node";
  public static final String ROOM_DATABASE_NAME = "ixritra_installer.db";
  public static final String LIBRARY_PACKAGE_NAME = "cm.aptoide.pt";
  public static final String SERVICE_NOTIFICATION_CHANNEL_ID = "org.ixritra.service_notification_channel";
  public static final String DEFAULT_NOTIFICATION_CHANNEL_ID = "org.ixritra.default_notification_channel";
  public static final String ALERTS_NOTIFICATION_CHANNEL_ID = "org.ixritra.important_notification_channel";
  public static final int INSTALLING_STATE_INSTALLER_TIMEOUT_IN_MILLIS_21_PLUS = 240000;
  public static final int INSTALLING_STATE_INSTALLER_TIMEOUT_IN_MILLIS_21_MINUS = 60000;
  public static final int ROOT_TIMEOUT = 180000;
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "ixritra";
  public static final int VERSION_CODE = 302230000;
}
