/*
 * Stand-in for Xray-core behind the gomobile binding libXray.LibXray (its natives): it decodes
 * the base64 run request, parses its config, and "runs" a config that is a JSON object with
 * outbounds, keeping it until stopXray. No traffic is proxied.
 */
package stubs;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import libXray.BlackoutLogCallback;
import libXray.DialerController;
import libXray.LibXray;

@Implements(LibXray.class)
public class ShadowLibXray {
  private static JSONObject running;
  private static int starts;
  private static DialerController dialerController;
  private static BlackoutLogCallback logCallback;

  @Implementation
  protected static void _init() {}

  @Implementation
  protected static String xrayVersion() {
    return "stand-in";
  }

  @Implementation
  protected static synchronized String runXrayFromJSON(String base64Request) {
    boolean success;
    try {
      JSONObject request = new JSONObject(decode(base64Request));
      JSONObject config = new JSONObject(request.getString("configJSON"));
      success = running == null && config.optJSONArray("outbounds") != null
          && config.getJSONArray("outbounds").length() > 0;
      if (success) {
        running = config;
        starts++;
      }
    } catch (Exception e) {
      success = false;
    }
    return encode("{\"success\":" + success + "}");
  }

  @Implementation
  protected static synchronized String stopXray() {
    boolean wasRunning = running != null;
    running = null;
    return encode("{\"success\":" + wasRunning + "}");
  }

  @Implementation
  protected static void registerDialerController(DialerController controller) {
    dialerController = controller;
  }

  @Implementation
  protected static void setBlackoutLogCallback(BlackoutLogCallback callback) {
    logCallback = callback;
  }

  /** The config xray runs now, or null. */
  public static synchronized JSONObject runningConfig() {
    return running;
  }

  /** How many configs xray has started with. */
  public static synchronized int starts() {
    return starts;
  }

  public static DialerController dialerController() {
    return dialerController;
  }

  static void log(String line) {
    if (logCallback != null) logCallback.onLog(line);
  }

  private static String decode(String base64) {
    return new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8);
  }

  private static String encode(String text) {
    return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
  }

  public static synchronized void reset() {
    running = null;
    starts = 0;
    dialerController = null;
  }
}
