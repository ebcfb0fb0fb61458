/*
 * Stand-in for the TUN device behind VpnService.Builder.establish: a file-backed pipe. The
 * service gets its read side as the TUN; a test writes packets into the write side, as the
 * apps routed into the VPN would.
 */
package stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
  private static final Map<Integer, ParcelFileDescriptor> tuns = new ConcurrentHashMap<>();
  private static volatile ParcelFileDescriptor appSide;
  private static volatile VpnService.Builder lastBuilder;

  @RealObject private VpnService.Builder realBuilder;

  @Implementation
  protected ParcelFileDescriptor establish() throws IOException {
    ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
    tuns.put(pipe[0].getFd(), pipe[0]);
    appSide = pipe[1];
    lastBuilder = realBuilder;
    return pipe[0];
  }

  /** The TUN whose descriptor number is fd. */
  static ParcelFileDescriptor tun(int fd) {
    return tuns.get(fd);
  }

  /** The side of the last TUN that the routed apps write into. */
  public static ParcelFileDescriptor appSide() {
    return appSide;
  }

  /** The builder of the last TUN, with its config. */
  public static VpnService.Builder lastBuilder() {
    return lastBuilder;
  }

  @Resetter
  public static void reset() {
    tuns.clear();
    appSide = null;
    lastBuilder = null;
  }
}
