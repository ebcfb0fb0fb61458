/*
 * Keeps one JSON snapshot of upload and download packet and byte counters, with a date and memory
 * value, in an app-private "xray_data" directory, shared through one lazily created instance. A
 * write encodes to a temporary file and then replaces the stats file, while a null write or clear
 * deletes it. A coroutine Mutex makes write, readStats and clear run one at a time within the
 * instance. Missing or unreadable files read as null, and write errors are only logged.
 */
package co.tornetro.shared.vpn

import android.content.Context
import android.util.Log
import co.tornetro.shared.util.VpnLog
import java.io.File
import java.io.FileNotFoundException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Persists VPN traffic statistics in a JSON file
 */
class VPNStats private constructor(context: Context) {

    private val TAG = "VPNStats"

    /**
     * ignoreUnknownKeys lets files carrying extra fields still decode, and encodeDefaults makes
     * memory appear in the JSON even when it is 0.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    private val filesDir = File(context.filesDir, "xray_data")
    private val statsFile = File(filesDir, FILE_NAME)
    private val tempStatsFile = File(filesDir, "stats.tmp.json")
    private val mutex = Mutex()

    /**
     * Creating the directory at construction gives the temporary and final files a parent before
     * any write.
     */
    init {
        if (!filesDir.exists()) {
            filesDir.mkdirs()
        }
    }

    /**
     * Writes stats to file
     */
    suspend fun write(stats: StatsObject?): Any =
        mutex.withLock {
            try {
                if (stats != null) {
                    val jsonString = json.encodeToString(stats)
                    // The full JSON goes to the temporary file first, so the stats file is only
                    // replaced once encoding and writing have succeeded.
                    tempStatsFile.writeText(jsonString)
                    // The old file is deleted before renameTo, whose result when the target exists
                    // depends on the platform.
                    if (statsFile.exists()) {
                        statsFile.delete()
                    }
                    tempStatsFile.renameTo(statsFile)
                    VpnLog.v("Stats written to file")
                } else {
                    // No stats given: remove the file
                    if (statsFile.exists()) {
                        statsFile.delete()
                    }
                    VpnLog.v("Stats file deleted")
                }
                Unit
            } catch (e: Exception) {
                Log.e(TAG, "Error writing stats: ${e.message}", e)
                Log.e(TAG, "Stats file path: ${statsFile.absolutePath}")
            }
        }

    /**
     * Reads stats from file
     */
    suspend fun readStats(): StatsObject? {
        return mutex.withLock {
            try {
                if (!statsFile.exists()) {
                    VpnLog.v("Stats file does not exist")
                    return@withLock null
                }

                val jsonString = statsFile.readText()
                // Malformed or incomplete JSON throws here and falls to the generic catch, which
                // returns null.
                val stats = json.decodeFromString<StatsObject>(jsonString)

                if (stats != null) {
                    VpnLog.v("Stats read from file")
                }

                stats
            }catch (e: FileNotFoundException){
                VpnLog.v("Stats file not found, returning null")
                null
            } catch (e: Exception) {
                Log.e(TAG, "Error reading stats: ${e.message}", e)
                Log.e(TAG, "Stats file path: ${statsFile.absolutePath}")
                null
            }
        }
    }

    /**
     * Clears stats file
     */
    suspend fun clear() {
        write(null)
    }

    companion object {
        const val FILE_NAME = "stats.json"

        const val WRITE_INTERVAL = 2000L
        const val READ_INTERVAL = 3000L

        @Volatile
        private var instance: VPNStats? = null

        /**
         * Double-checked locking builds at most one instance, holding the application context
         * rather than the caller's context.
         */
        fun getInstance(context: Context): VPNStats {
            return instance ?: synchronized(this) {
                instance ?: VPNStats(context.applicationContext).also {
                    instance = it
                }
            }
        }
    }

    @Serializable
    data class StatsObject(
        val up: StatObject,
        val down: StatObject,
        val date: Long,
        val memory: Long = 0
    ) {
        // memory is not part of equality
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is StatsObject) return false
            return up.packets == other.up.packets && up.bytes == other.up.bytes &&
                down.packets == other.down.packets && down.bytes == other.down.bytes &&
                date == other.date
        }

        override fun hashCode(): Int {
            return (up.hashCode() * 31 + down.hashCode()) * 31 + date.hashCode()
        }

        @Serializable
        data class StatObject(
            val packets: Long,
            val bytes: Long
        )
    }
}
