/*
 * Stand-in for React Native's native loader (SoLoader): a JVM has no Hermes or React Native .so
 * files to load, so init only records that the app asked for it.
 */
package stubs;

import android.content.Context;
import com.facebook.soloader.ExternalSoMapping;
import com.facebook.soloader.SoLoader;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SoLoader.class)
public class ShadowSoLoader {
  private static boolean initialized;

  @Implementation
  protected static void init(Context context, ExternalSoMapping mapping) {
    initialized = true;
  }

  public static boolean isInitialized() {
    return initialized;
  }

  public static void reset() {
    initialized = false;
  }
}
