package com.facebook.react;

import android.app.Application;
import com.facebook.react.shell.MainReactPackage;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The packages that React Native's Gradle plugin would list for this app: the main package, with
 * no autolinked packages (the app adds its own in MainApplication).
 */
public class PackageList {
  public PackageList(ReactNativeHost reactNativeHost) {}

  public PackageList(Application application) {}

  public ArrayList<ReactPackage> getPackages() {
    return new ArrayList<>(Arrays.<ReactPackage>asList(new MainReactPackage()));
  }
}
