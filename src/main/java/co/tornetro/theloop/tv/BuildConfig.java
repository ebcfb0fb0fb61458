package co.tornetro.theloop.tv;

public final class BuildConfig {
  public static final String APPLICATION_ID = "co.tornetro.theloop.tv";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final int VERSION_CODE = 11;
  public static final String VERSION_NAME = "1.2.2";
  public static final boolean IS_HERMES_ENABLED = true;
  public static final boolean IS_EDGE_TO_EDGE_ENABLED = false;
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = true;

  /** other options */
  public static final String CRYPTO_KEY = "CRYPTO_KEY_PLACEHOLDER";
  public static final String IOS_VPN_LOCAL_SERVER_ADDRESS = "127.0.0.1";
  public static final String IOS_VPN_APP_GROUP_IDENTIFIER = "group.com.theloopvpn.data";
  public static final String IOS_VPN_EXTENSION_BUNDLE_ID = "com.theloopvpn.app.ios.service";
}
