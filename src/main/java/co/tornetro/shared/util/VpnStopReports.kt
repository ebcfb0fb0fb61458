/*
 * Keeps a rolling log of VPN stop events in app-private storage, one JSON object per line, and
 * hands the whole log out once as a JSON array string. record appends and trims the file. take
 * reads it and deletes it, so an entry is handed out at most once. Both methods are synchronized
 * on the object, so a take never interleaves with a write.
 */
package co.tornetro.shared.util

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

object VpnStopReports {
    private const val FILE = "vpn_stops.jsonl"
    private const val MAX_LINES = 20

    @Synchronized
    fun record(context: Context, reason: String, upMs: Long, network: String, error: Throwable? = null) {
        // Any failure here is swallowed, so recording a stop never throws into the caller.
        runCatching {
            val entry = JSONObject().apply {
                put("reason", reason)
                put("timestamp", System.currentTimeMillis())
                // Uptime is truncated to whole seconds, e.g. 65,432 ms is stored as 65.
                put("upSec", upMs / 1000)
                put("network", network)
                if (error != null) {
                    val msg = error::class.java.simpleName + ": " + error.message
                    put("error", VpnExitReports.scrub(msg.take(300)))
                }
            }
            val file = File(context.filesDir, FILE)
            // Keeping the last MAX_LINES - 1 lines plus the new one caps the file at 20 lines;
            // with 25 on disk, the newest 19 survive.
            val lines = (if (file.exists()) file.readLines() else emptyList())
                .takeLast(MAX_LINES - 1) + entry.toString()
            file.writeText(lines.joinToString("\n", postfix = "\n"))
        }
    }

    @Synchronized
    fun take(context: Context): String {
        val out = JSONArray()
        val file = File(context.filesDir, FILE)
        if (!file.exists()) return out.toString()
        try {
            file.readLines().forEach { line ->
                if (line.isNotBlank()) {
                    try {
                        // A line that is not valid JSON is dropped, so one damaged entry does not
                        // lose the rest.
                        out.put(JSONObject(line))
                    } catch (_: Exception) {
                    }
                }
            }
        } catch (_: Exception) {
        } finally {
            // The file is deleted even when reading failed, so an unreadable log is discarded
            // rather than retried.
            file.delete()
        }
        return out.toString()
    }
}
