package co.tornetro.theloop.tv

import android.content.Intent
import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import co.tornetro.shared.VPNPermissionHandler
import co.tornetro.shared.vpn.VPNManager
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint.fabricEnabled
import com.facebook.react.defaults.DefaultReactActivityDelegate

class MainActivity : ReactActivity(), VPNPermissionHandler {

  /**
   * Registered as a field initializer so the launcher exists before the activity starts. Any
   * result other than RESULT_OK counts as a denial.
   */
  override val vpnPermissionLauncher: ActivityResultLauncher<Intent> =
    registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
      if (result.resultCode == RESULT_OK) {
        VPNManager.onVpnPermissionGranted(this@MainActivity)
      } else {
        VPNManager.onVpnPermissionDenied()
      }
    }

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "tv"

  /**
   * Returns the instance of the [ReactActivityDelegate]. We use [DefaultReactActivityDelegate]
   * which allows you to enable New Architecture with a single boolean flags [fabricEnabled]
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate {
    return DefaultReactActivityDelegate(this, mainComponentName, fabricEnabled)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    // Set before super.onCreate so the theme applies to the first views.
    setTheme(R.style.AppTheme)
    // Passing null drops any saved state, so every launch starts fresh.
    super.onCreate(null)
    currentActivity = this
    // The handler is registered before VPNManager.initialize receives the launcher.
    VPNPermissionHandler.currentHandler = this
    VPNManager.initialize(vpnPermissionLauncher, "127.0.0.1")
  }

  override fun onDestroy() {
    super.onDestroy()
    currentActivity = null
    VPNPermissionHandler.currentHandler = null
  }

  companion object {
    /**
     * Holds this activity only between onCreate and onDestroy; otherwise null.
     */
    private var currentActivity: MainActivity? = null

    fun getCurrentActivity(): MainActivity? = currentActivity
  }
}
