/*
 * Declares a component owning an activity-result launcher for VPN permission intents, with one
 * shared, nullable instance held in currentHandler.
 */
package co.tornetro.shared

import android.content.Intent
import androidx.activity.result.ActivityResultLauncher

/**
 * Interface for platforms that need to handle VPN permissions
 */
interface VPNPermissionHandler {
    val vpnPermissionLauncher: ActivityResultLauncher<Intent>

    companion object {
        var currentHandler: VPNPermissionHandler? = null
    }
}
