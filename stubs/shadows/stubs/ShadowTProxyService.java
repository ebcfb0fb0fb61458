/*
 * Stand-in for hev-socks5-tunnel behind the binding hev.htproxy.TProxyService (its natives): it
 * reads the config file it is given and counts the IP packets and bytes that it reads from the
 * TUN descriptor. It forwards nothing, so the down counters stay 0.
 */
package stubs;

import android.os.ParcelFileDescriptor;
import hev.htproxy.TProxyService;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(TProxyService.class)
public class ShadowTProxyService {
  private static volatile Thread reader;
  private static volatile String config;
  private static final long[] counters = new long[4];

  @Implementation
  protected static void __staticInitializer__() {}

  @Implementation
  protected static synchronized void TProxyStartService(String configPath, int fd) {
    String text;
    try {
      text = new String(Files.readAllBytes(Paths.get(configPath)));
    } catch (IOException e) {
      throw new IllegalStateException("cannot read " + configPath, e);
    }
    ParcelFileDescriptor tun = ShadowVpnServiceBuilder.tun(fd);
    if (text.trim().isEmpty() || tun == null) throw new IllegalStateException("no config or no TUN");
    config = text;
    synchronized (counters) {
      java.util.Arrays.fill(counters, 0);
    }
    Thread thread = new Thread(() -> read(new FileInputStream(tun.getFileDescriptor())), "tproxy");
    thread.setDaemon(true);
    reader = thread;
    thread.start();
  }

  @Implementation
  protected static synchronized void TProxyStopService() {
    Thread thread = reader;
    reader = null;
    config = null;
    if (thread != null) thread.interrupt();
  }

  @Implementation
  protected static long[] TProxyGetStats() {
    synchronized (counters) {
      return counters.clone();
    }
  }

  /** The config file's text of the running tunnel, or null. */
  public static String runningConfig() {
    return config;
  }

  /** Reads whole IPv4/IPv6 packets, by the length in their headers, until stopped. */
  private static void read(InputStream in) {
    byte[] header = new byte[6];
    try {
      while (reader == Thread.currentThread()) {
        if (!readFully(in, header)) return;
        int version = (header[0] & 0xff) >> 4;
        int length = version == 6
            ? 40 + ((header[4] & 0xff) << 8 | (header[5] & 0xff))
            : (header[2] & 0xff) << 8 | (header[3] & 0xff);
        if (length < header.length || !readFully(in, new byte[length - header.length])) return;
        synchronized (counters) {
          counters[0]++;
          counters[1] += length;
        }
      }
    } catch (IOException | InterruptedException e) {
      // the TUN closed or the tunnel stopped
    }
  }

  /** Blocks like a TUN read: waits for more bytes while the tunnel runs. */
  private static boolean readFully(InputStream in, byte[] buffer) throws IOException, InterruptedException {
    int off = 0;
    while (off < buffer.length) {
      int n = in.read(buffer, off, buffer.length - off);
      if (n < 0) {
        if (reader != Thread.currentThread()) return false;
        Thread.sleep(10);
      } else {
        off += n;
      }
    }
    return true;
  }

  public static void reset() {
    TProxyStopService();
  }
}
