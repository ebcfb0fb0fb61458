/*
 * Gives React Native one native module, a VPNManagerReactWrapper on the given context, and no view
 * managers.
 */
package co.tornetro.shared

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Hands React Native the VPN module.
 */
class VPNManagerReactWrapperPackage : ReactPackage {
    /**
     * A new wrapper is built on each call; nothing is cached here.
     */
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(VPNManagerReactWrapper(reactContext))

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
        emptyList()
}
