/*
 * Stand-in for the carrier engine behind the gomobile binding libXray.BlackoutEngine (its
 * natives): start parses the launch config {carrier, socks:{host,port}, params} and then
 * advertises host:port as its SOCKS relay; stop clears it. It offers no WireGuard form.
 */
package stubs;

import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import libXray.BlackoutEngine;

@Implements(BlackoutEngine.class)
public class ShadowBlackoutEngine {
  private static final AtomicInteger nextRefnum = new AtomicInteger(1);
  private volatile String socksAddr = "";

  @Implementation
  protected static int __NewBlackoutEngine() {
    return nextRefnum.getAndIncrement();
  }

  @Implementation
  protected void start(String config) throws Exception {
    JSONObject launch = new JSONObject(config);
    String carrier = launch.getString("carrier");
    JSONObject socks = launch.getJSONObject("socks");
    launch.getJSONObject("params");
    socksAddr = socks.getString("host") + ":" + socks.getInt("port");
    ShadowLibXray.log("carrier " + carrier + " relaying on " + socksAddr);
  }

  @Implementation
  protected void stop() {
    socksAddr = "";
  }

  @Implementation
  protected String socksAddr() {
    return socksAddr;
  }

  @Implementation
  protected String packetAddr() {
    return "";
  }

  @Implementation
  protected String wgConfig() {
    return "";
  }

  @Implementation
  protected String wgXrayOutbound() throws Exception {
    throw new Exception("no WireGuard outbound");
  }
}
