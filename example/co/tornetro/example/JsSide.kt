package co.tornetro.example

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The JS side's part, which React Native's runtime would play: the context that the native
 * modules get, recording each event that they emit to JS.
 */
class JsSide(private val app: Application) : BridgeReactContext(app) {
    val events = CopyOnWriteArrayList<Pair<String, Any?>>()

    /** Called with each event as it is emitted. */
    var onEvent: (String, Any?) -> Unit = { _, _ -> }

    @Suppress("UNCHECKED_CAST")
    override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T =
        Proxy.newProxyInstance(jsInterface.classLoader, arrayOf(jsInterface)) { _, method, args ->
            if (method.name == "emit") {
                events.add(args[0] as String to args[1])
                onEvent(args[0] as String, args[1])
            }
            null
        } as T

    /** The packages that the app's React Native host hands React Native. */
    @Suppress("UNCHECKED_CAST")
    fun packages(): List<ReactPackage> {
        val host = (app as ReactApplication).reactNativeHost
        val getPackages = ReactNativeHost::class.java.getDeclaredMethod("getPackages")
        getPackages.isAccessible = true
        return getPackages.invoke(host) as List<ReactPackage>
    }

    /** The native module named [name], as React Native would create it from those packages. */
    fun module(name: String): NativeModule = packages().firstNotNullOf { pkg ->
        if (pkg is com.facebook.react.BaseReactPackage) pkg.getModule(name, this)
        else pkg.createNativeModules(this).firstOrNull { it.name == name }
    }
}

/** A promise as JS awaits it: the value it resolved with, or the code it was rejected with. */
class JsPromise : Promise {
    @Volatile var settled = false
    @Volatile var value: Any? = null
    @Volatile var errorCode: String? = null

    override fun resolve(value: Any?) {
        this.value = value
        settled = true
    }

    override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) {
        errorCode = code ?: "ERROR"
        value = message
        settled = true
    }

    override fun reject(code: String, message: String?) = reject(code, message, null, null)
    override fun reject(code: String, throwable: Throwable?) = reject(code, throwable?.message, throwable, null)
    override fun reject(code: String, message: String?, throwable: Throwable?) = reject(code, message, throwable, null)
    override fun reject(throwable: Throwable) = reject(null, throwable.message, throwable, null)
    override fun reject(throwable: Throwable, userInfo: WritableMap) = reject(null, throwable.message, throwable, userInfo)
    override fun reject(code: String, userInfo: WritableMap) = reject(code, null, null, userInfo)
    override fun reject(code: String, throwable: Throwable?, userInfo: WritableMap) = reject(code, throwable?.message, throwable, userInfo)
    override fun reject(code: String, message: String?, userInfo: WritableMap) = reject(code, message, null, userInfo)
    override fun reject(message: String) = reject(null, message, null, null)
}
