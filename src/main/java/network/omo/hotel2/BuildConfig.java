package network.omo.hotel2;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "network.omo.hotel2";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "product";
  public static final int VERSION_CODE = 1583742528;
  public static final String VERSION_NAME = "1.0.20";
  public static final String APP_SCHEME = "https://";
  public static final String APP_URL = "app.game-host.example";
  public static final String OTOMEAPI_SCHEME = "https://";
  public static final String OTOMEAPI_URL = "api.game-host.example";
  public static final String OTOMEVIEW_URL = "view.game-host.example";
  public static final String HOST_OMOPLANET = "auth.login-host.example";
  public static final String HTTP_OMO_LOGIN = "https://game-host.example/_login/";
}
