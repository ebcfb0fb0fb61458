/*
 * Stand-in for the TUN device behind VpnService.Builder: establish gives a file-backed pipe. The
 * service gets its read side as the TUN; a test writes packets into the write side, as the
 * apps routed into the VPN would. Addresses, routes and DNS servers (which Android parses with
 * its own libcore) are checked as numeric addresses, and excluded apps as installed packages,
 * and kept for the TUN.
 */
package stubs;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
  private static final Map<Integer, ParcelFileDescriptor> tuns = new ConcurrentHashMap<>();
  private static volatile ParcelFileDescriptor appSide;
  private static volatile VpnService.Builder lastBuilder;

  @RealObject private VpnService.Builder realBuilder;
  private final List<String> addresses = new ArrayList<>();

  @Implementation
  protected VpnService.Builder addAddress(String address, int prefixLength) {
    addresses.add("address " + numeric(address) + "/" + prefixLength);
    return realBuilder;
  }

  @Implementation
  protected VpnService.Builder addRoute(String address, int prefixLength) {
    addresses.add("route " + numeric(address) + "/" + prefixLength);
    return realBuilder;
  }

  @Implementation
  protected VpnService.Builder addDnsServer(String address) {
    addresses.add("dns " + numeric(address));
    return realBuilder;
  }

  @Implementation
  protected VpnService.Builder addDisallowedApplication(String packageName) throws PackageManager.NameNotFoundException {
    RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(packageName, 0);
    addresses.add("disallowed " + packageName);
    return realBuilder;
  }

  private static String numeric(String address) {
    if (!address.matches("[0-9a-fA-F.:]+")) throw new IllegalArgumentException("Bad address: " + address);
    try {
      return InetAddress.getByName(address).getHostAddress();
    } catch (IOException e) {
      throw new IllegalArgumentException("Bad address: " + address, e);
    }
  }

  /** The addresses, routes, DNS servers and excluded apps given to this builder. */
  public List<String> addresses() {
    return addresses;
  }

  @Implementation
  protected ParcelFileDescriptor establish() throws IOException {
    ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
    tuns.put(pipe[0].getFd(), pipe[0]);
    closeAppSide();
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

  private static void closeAppSide() throws IOException {
    if (appSide != null) appSide.close();
  }

  public static void reset() throws IOException {
    closeAppSide();
    tuns.clear();
    appSide = null;
    lastBuilder = null;
  }
}
