/*
 * Builds a JSON report of recent deaths of the app's `:vpn` process. A crash handler installed in
 * the process writes one Java crash to a file, and take later reads and deletes that file. On API
 * 30 and up it then walks the system's historical exit records, keeps reportable `:vpn` ones newer
 * than a watermark kept in SharedPreferences, and attaches the Java trace, a tombstone summary or
 * ANR text. All free text passes through scrub, which masks IP addresses. The watermark moves
 * forward on every call, so each system record is considered once.
 */
package co.tornetro.shared.util

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import androidx.annotation.RequiresApi
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

/**
 * Collects recent deaths of the `:vpn` process via [ApplicationExitInfo] (API 30+), together with
 * a Java crash trace saved by [installJavaCrashHandler], as a JSON array.
 */
object VpnExitReports {

    private const val PREFS = "vpn_exit_reports"
    private const val KEY_LAST_TS = "last_ts"
    /**
     * Entries already in the output array count toward this cap.
     */
    private const val MAX_REPORTS = 5
    // Without a saved Java trace, a CRASH record this close to a native crash is treated as the same death.
    private const val NATIVE_TWIN_MS = 2_000L
    /**
     * Character cap for the saved Java trace and the ANR text.
     */
    private const val MAX_TEXT = 12_000
    /**
     * Frame cap passed to TombstoneSummary.render.
     */
    private const val MAX_FRAMES = 48
    private const val JAVA_CRASH_FILE = "vpn_java_crash.txt"

    /**
     * Matches any four dot-separated groups of one to three digits; the values of the groups are
     * not checked.
     */
    private val IPV4 = Regex("""\b(?:\d{1,3}\.){3}\d{1,3}\b""")
    /**
     * Matches groups of one to four hex digits: the compressed form, with a group on at least one
     * side of the double colon, or four to eight colon-separated groups.
     */
    private val IPV6 = Regex("""\b[0-9a-fA-F]{1,4}(?::[0-9a-fA-F]{1,4}){0,6}::(?:[0-9a-fA-F]{1,4}(?::[0-9a-fA-F]{1,4}){0,6}\b)?|::[0-9a-fA-F]{1,4}(?::[0-9a-fA-F]{1,4}){0,6}\b|\b(?:[0-9a-fA-F]{1,4}:){3,7}[0-9a-fA-F]{1,4}\b""")

    /**
     * Installs a process-wide uncaught-exception handler that writes the timestamp, thread name and
     * stack trace to a file, then hands the exception on to the previously installed handler.
     */
    fun installJavaCrashHandler(context: Context) {
        // The path is resolved once, at install time, under the app's private files directory.
        val path = File(context.filesDir, JAVA_CRASH_FILE)
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            runCatching {
                val writer = StringWriter()
                throwable.printStackTrace(PrintWriter(writer))
                // The first line is the timestamp that takeJavaCrash parses; the thread name line
                // stays in the stored trace text.
                path.writeText("${System.currentTimeMillis()}\n${thread.name}\n$writer")
            }
            // Chains to the handler that was installed before, if any, so it still receives the
            // exception.
            previous?.uncaughtException(thread, throwable)
        }
    }

    /**
     * Returns a JSON array of recent `:vpn` exit reports.
     * Each entry: {reason, timestamp, status, importance, pssKb, rssKb, beforeUpdate?, description?,
     * javaTrace? | nativeTrace? | anrTrace?}. Below API 30 only the saved Java crash is reported.
     */
    fun take(context: Context): String {
        val out = JSONArray()
        // Runs before the version check, so the crash file is consumed on every call, whatever the
        // API level.
        val javaCrash = takeJavaCrash(context)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            collectExitInfo(context, out, javaCrash)
        } else if (javaCrash != null) {
            out.put(JSONObject().apply {
                put("reason", "CRASH")
                put("timestamp", javaCrash.first)
                put("javaTrace", javaCrash.second)
            })
        }
        return out.toString()
    }

    /**
     * Reads + deletes the persisted Java crash, if present. Returns (timestamp, throwable+stack).
     */
    private fun takeJavaCrash(context: Context): Pair<Long, String>? {
        val file = File(context.filesDir, JAVA_CRASH_FILE)
        if (!file.exists()) return null
        return try {
            val body = file.readText()
            // An unparsable first line gives timestamp 0.
            val ts = body.substringBefore('\n').toLongOrNull() ?: 0L
            // Truncated to MAX_TEXT before scrubbing.
            val trace = body.substringAfter('\n').take(MAX_TEXT)
            ts to scrub(trace)
        } catch (_: Exception) {
            null
        } finally {
            // Runs even when reading fails, so an unreadable file is dropped as well.
            file.delete() // one-shot: never re-report the same crash
        }
    }

    @RequiresApi(Build.VERSION_CODES.R)
    private fun collectExitInfo(context: Context, out: JSONArray, javaCrash: Pair<Long, String>?) {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Only records newer than this watermark are reported.
        val lastTs = prefs.getLong(KEY_LAST_TS, 0L)

        val list = try {
            // Package name with pid 0 and maxNum 0 asks for records of every process of the
            // package with no count limit.
            am.getHistoricalProcessExitReasons(context.packageName, 0, 0)
        } catch (_: Exception) { return }

        // Records older than the last install/update are flagged with beforeUpdate.
        val updateMs = try {
            // When this lookup fails it stays 0, so no record is flagged beforeUpdate.
            context.packageManager.getPackageInfo(context.packageName, 0).lastUpdateTime
        } catch (_: Exception) { 0L }

        // Pass 1: native-crash timestamps of `:vpn`, used to suppress a paired Java CRASH record.
        val nativeCrashMs = list
            .filter { it.processName?.endsWith(":vpn") == true && it.reason == ApplicationExitInfo.REASON_CRASH_NATIVE }
            .map { it.timestamp }
        // A native crash at 10000 ms and a CRASH at 11500 ms differ by 1500, under 2000, so the
        // CRASH counts as a twin.
        fun nativeCrashNear(ts: Long): Boolean = nativeCrashMs.any { abs(it - ts) < NATIVE_TWIN_MS }

        // Starts at the watermark and only grows.
        var newest = lastTs
        var javaAttached = false
        // Pass 2: report qualifying records, at most MAX_REPORTS entries.
        for (info in list) {
            if (info.timestamp <= lastTs) continue
            // Updated before the process and reason filters, so skipped records also move the
            // watermark.
            if (info.timestamp > newest) newest = info.timestamp
            val isVpn = info.processName?.endsWith(":vpn") == true
            if (!isVpn) continue
            if (!isReportable(info)) continue
            // Uses continue rather than break so the watermark still advances; records past the
            // cap are therefore never reported later.
            if (out.length() >= MAX_REPORTS) continue

            if (info.reason == ApplicationExitInfo.REASON_CRASH && javaCrash == null && nativeCrashNear(info.timestamp)) continue

            val obj = JSONObject().apply {
                put("reason", reasonName(info.reason))
                put("timestamp", info.timestamp)
                put("status", info.status)
                put("importance", info.importance)
                put("pssKb", info.pss)
                put("rssKb", info.rss)
                // Flags deaths that happened before the last install or update.
                if (info.timestamp < updateMs) put("beforeUpdate", true)
                // The description is cut to 500 characters before scrubbing.
                info.description?.let { put("description", scrub(it.take(500))) }
            }
            when (info.reason) {
                // The saved Java trace is attached to the first CRASH record only.
                ApplicationExitInfo.REASON_CRASH -> if (javaCrash != null && !javaAttached) {
                    obj.put("javaTrace", javaCrash.second)
                    javaAttached = true
                }
                ApplicationExitInfo.REASON_CRASH_NATIVE ->
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        readTombstone(info)?.let { obj.put("nativeTrace", it) }
                    }
                ApplicationExitInfo.REASON_ANR -> readText(info)?.let { obj.put("anrTrace", it) }
            }
            out.put(obj)
        }
        // Stored only when it advanced; apply() writes asynchronously.
        if (newest > lastTs) {
            prefs.edit().putLong(KEY_LAST_TS, newest).apply()
        }
    }

    /**
     * Whether a `:vpn` exit record is worth reporting: abnormal self-exits, crashes, ANRs,
     * initialization failures, excessive resource usage, low-memory kills of non-cached processes,
     * and any other reason while the process was at foreground-service importance or higher.
     * App updates are never reported.
     */
    private fun isReportable(info: ApplicationExitInfo): Boolean = when (info.reason) {
        // status == 0 is a normal self-exit.
        ApplicationExitInfo.REASON_EXIT_SELF -> info.status != 0
        ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> true
        ApplicationExitInfo.REASON_PACKAGE_UPDATED -> false
        ApplicationExitInfo.REASON_LOW_MEMORY -> info.importance < ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
        ApplicationExitInfo.REASON_CRASH,
        ApplicationExitInfo.REASON_CRASH_NATIVE,
        ApplicationExitInfo.REASON_ANR,
        ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> true
        else -> info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE
    }

    /** Stable, human-readable name for an [ApplicationExitInfo] reason code (+ a numeric fallback). */
    private fun reasonName(reason: Int): String = when (reason) {
        // Unknown codes fall back to the number, for example 17 becomes "REASON_17".
        ApplicationExitInfo.REASON_EXIT_SELF -> "EXIT_SELF"
        ApplicationExitInfo.REASON_SIGNALED -> "SIGNALED"
        ApplicationExitInfo.REASON_LOW_MEMORY -> "LOW_MEMORY"
        ApplicationExitInfo.REASON_CRASH -> "CRASH"
        ApplicationExitInfo.REASON_CRASH_NATIVE -> "CRASH_NATIVE"
        ApplicationExitInfo.REASON_ANR -> "ANR"
        ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "INITIALIZATION_FAILURE"
        ApplicationExitInfo.REASON_PERMISSION_CHANGE -> "PERMISSION_CHANGE"
        ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "EXCESSIVE_RESOURCE_USAGE"
        ApplicationExitInfo.REASON_USER_REQUESTED -> "USER_REQUESTED"
        ApplicationExitInfo.REASON_USER_STOPPED -> "USER_STOPPED"
        ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "DEPENDENCY_DIED"
        ApplicationExitInfo.REASON_OTHER -> "OTHER"
        ApplicationExitInfo.REASON_FREEZER -> "FREEZER"
        ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE -> "PACKAGE_STATE_CHANGE"
        ApplicationExitInfo.REASON_PACKAGE_UPDATED -> "PACKAGE_UPDATED"
        else -> "REASON_$reason"
    }

    /**
     * Best-effort plain-text trace for ANR records. Scrubbed + capped.
     */
    private fun readText(info: ApplicationExitInfo): String? = try {
        // No trace stream yields null; the whole stream is read into memory before truncation to
        // MAX_TEXT characters.
        info.traceInputStream?.use { stream ->
            scrub(String(stream.readBytes(), Charsets.UTF_8).take(MAX_TEXT))
        }
    } catch (_: Exception) { null }

    /**
     * Best-effort native crash summary rendered by [TombstoneSummary]. Scrubbed.
     */
    private fun readTombstone(info: ApplicationExitInfo): String? = try {
        // Null when there is no stream or the crashing thread is not found; decoding errors from
        // malformed data are caught and give null too.
        info.traceInputStream?.use { stream ->
            TombstoneSummary.render(stream.readBytes(), MAX_FRAMES)
        }?.let { scrub(it) }
    } catch (_: Exception) { null }

    /** Masks IPv4 and IPv6 addresses in report text. */
    internal fun scrub(s: String): String = IPV6.replace(IPV4.replace(s, "<ip>"), "<ip6>")
}
