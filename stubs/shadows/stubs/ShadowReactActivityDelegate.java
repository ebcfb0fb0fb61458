/*
 * Stand-in for React Native's runtime behind ReactActivity: there is no JS bundle or Hermes on a
 * JVM, so the delegate's lifecycle loads and shows nothing.
 */
package stubs;

import android.content.Intent;
import android.os.Bundle;
import com.facebook.react.ReactActivityDelegate;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ReactActivityDelegate.class)
public class ShadowReactActivityDelegate {
  @Implementation
  protected void onCreate(Bundle savedInstanceState) {}

  @Implementation
  protected void onResume() {}

  @Implementation
  protected void onPause() {}

  @Implementation
  protected void onDestroy() {}

  @Implementation
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {}
}
