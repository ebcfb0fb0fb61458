/*
 * Stand-in for loading React Native's new-architecture native libraries, which a JVM cannot load:
 * load only records the flags it was given.
 */
package stubs;

import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(DefaultNewArchitectureEntryPoint.class)
public class ShadowDefaultNewArchitectureEntryPoint {
  private static boolean loaded;

  @Implementation
  protected static void load(boolean turboModulesEnabled, boolean fabricEnabled, boolean bridgelessEnabled) {
    loaded = true;
  }

  public static boolean isLoaded() {
    return loaded;
  }

  public static void reset() {
    loaded = false;
  }
}
