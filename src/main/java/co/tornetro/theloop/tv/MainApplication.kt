/*
 * Configures the React Native host and starts React Native when the application is created, unless
 * the current process name ends in ":vpn". The host extends the autolinked package list with
 * config and VPN bridge packages, turns off developer support, and enables the new architecture
 * and Hermes. The process name comes from the platform call on Android P and later, otherwise from
 * the running process whose pid matches this one.
 */
package co.tornetro.theloop.tv

import android.app.ActivityManager
import android.app.Application
import android.os.Build
import co.tornetro.shared.VPNManagerReactWrapperPackage
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactHost
import com.facebook.react.defaults.DefaultReactNativeHost
import com.lugg.RNCConfig.RNCConfigPackage

class MainApplication : Application(), ReactApplication {

  override val reactNativeHost: ReactNativeHost =
      object : DefaultReactNativeHost(this) {
        override fun getPackages(): MutableList<ReactPackage> =
            PackageList(this).packages.apply {
              add(RNCConfigPackage())
              add(VPNManagerReactWrapperPackage())
            }

        override fun getJSMainModuleName(): String = "index"

        override fun getUseDeveloperSupport(): Boolean = false

        override val isNewArchEnabled: Boolean = true
        override val isHermesEnabled: Boolean = true
      }

  override val reactHost: ReactHost
    get() = DefaultReactHost.getDefaultReactHost(applicationContext, reactNativeHost)

  override fun onCreate() {
    super.onCreate()

    // Skip React Native initialization when running in the :vpn process.
    if (isVpnProcess()) {
      // Returning here keeps that process from loading the JavaScript runtime and the bridge
      // packages.
      return
    }

    loadReactNative(this)
  }

  private fun isVpnProcess(): Boolean {
    // An unknown name is treated as the main process, so React Native still loads.
    val processName = getCurrentProcessName() ?: return false
    return processName.endsWith(":vpn")
  }

  private fun getCurrentProcessName(): String? {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      return getProcessName()
    }
    val am = getSystemService(ACTIVITY_SERVICE) as? ActivityManager
    val pid = android.os.Process.myPid()
    return am?.runningAppProcesses?.find { it.pid == pid }?.processName
  }
}
