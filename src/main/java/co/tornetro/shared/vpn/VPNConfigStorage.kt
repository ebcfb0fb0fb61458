/*
 * Stores one VPNManagerData as a JSON string under a single key in an encrypted SharedPreferences
 * file. If the encrypted file can't be created, it falls back to the plain private file of the
 * same name. saveConfig serializes and stores it, loadConfig decodes it back, and clearConfig
 * removes the key. Save and load failures are logged and swallowed.
 */
package co.tornetro.shared.vpn

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import co.tornetro.shared.util.VpnLog
import kotlinx.serialization.json.Json

/**
 * Secure storage for VPN configuration using EncryptedSharedPreferences.
 */
class VPNConfigStorage(context: Context) {

    companion object {
        private const val TAG = "VPNConfigStorage"
        private const val PREF_NAME = "vpn_config_storage"
        private const val KEY_VPN_DATA = "vpn_data"
    }

    /**
     * Built on first use, so the master key and file are created on the first save, load or clear.
     */
    private val prefs: SharedPreferences by lazy {
        try {
            val masterKey = MasterKey.Builder(context)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()

            EncryptedSharedPreferences.create(
                context,
                PREF_NAME,
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        } catch (e: Exception) {
            Log.e(TAG, "Failed to create EncryptedSharedPreferences, falling back to standard (INSECURE)", e)
            context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        }
    }

    /**
     * Lets stored JSON that contains fields VPNManagerData does not declare still decode instead
     * of failing.
     */
    private val json: Json = Json {
        ignoreUnknownKeys = true
    }

    /*
     * Saves configuration
     *
     * @param data Configuration to save
     */
    fun saveConfig(data: VPNManagerData) {
        try {
            val jsonString = json.encodeToString(VPNManagerData.serializer(), data)
            // apply commits to disk in the background and returns at once; reads in this process
            // see the new value from memory.
            prefs.edit().putString(KEY_VPN_DATA, jsonString).apply()
            if (VpnLog.ENABLED) Log.d(TAG, "Config saved successfully")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save VPN config", e)
        }
    }

    /*
     * Loads configuration
     *
     * @return Saved configuration, or null if not found
     */
    fun loadConfig(): VPNManagerData? {
        // A missing key returns null without logging, and a decode failure also returns null, so
        // callers cannot tell the two apart.
        val jsonString = prefs.getString(KEY_VPN_DATA, null) ?: return null
        return try {
            val serializer = VPNManagerData.serializer()
            json.decodeFromString(serializer, jsonString)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to load VPN config", e)
            null
        }
    }

    /**
     * Clears stored configuration.
     */
    fun clearConfig() {
        // Only this key is removed; the preferences file itself remains.
        prefs.edit().remove(KEY_VPN_DATA).apply()
        if (VpnLog.ENABLED) Log.d(TAG, "Cleared")
    }
}
