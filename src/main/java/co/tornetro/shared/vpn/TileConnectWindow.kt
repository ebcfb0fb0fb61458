package co.tornetro.shared.vpn

import android.content.Context
import android.util.Log
import androidx.core.util.AtomicFile
import java.io.File

/**
 * Tracks whether the Quick Settings tile may start the tunnel with the last config.
 *
 * A small file holds the deadline of the current connect window and the time the cached config
 * was last refreshed.
 */
object TileConnectWindow {
    /** How long the window stays open after a stamp. */
    const val TTL_MS = 60L * 60 * 1000
    /** A stamp never extends the window past this age of the cached config. */
    const val MAX_CONFIG_AGE_MS = 12L * 60 * 60 * 1000

    private const val FILE_NAME = "tile_connect_window"
    private const val TAG = "TileConnectWindow"

    private data class State(val deadline: Long, val freshAt: Long)

    private fun file(context: Context) = AtomicFile(File(context.filesDir, FILE_NAME))

    /** Call after a successful sync that wrote a fresh config snapshot. Records the config time, window closed. */
    fun noteFreshConfig(context: Context) {
        val now = System.currentTimeMillis()
        write(context, deadline = 0L, freshAt = now) // no window until the first stamp after this sync
    }

    /** Closes the window while keeping the recorded config time. */
    fun closeWindow(context: Context) {
        // A missing or unreadable file is left as it is.
        val prior = read(context) ?: return
        write(context, deadline = 0L, freshAt = prior.freshAt)
    }

    /** Open or refresh the 1h window. Closes it if the config is older than the hard cap. */
    fun stamp(context: Context) {
        // Without a recorded config time a stamp does nothing, so a window can only open after
        // noteFreshConfig.
        val prior = read(context) ?: return
        val freshAt = prior.freshAt
        val now = System.currentTimeMillis()
        // Never re-arm past the hard max-config-age cap.
        val deadline = minOf(now + TTL_MS, freshAt + MAX_CONFIG_AGE_MS)
        // Worked example: with a config 11.5h old, deadline = min(now+1h, now+0.5h) = now+0.5h.
        // With a config 13h old, the deadline is now-1h, so the window closes.
        if (deadline <= now) {
            write(context, deadline = 0L, freshAt = freshAt) // closed; preserve real config time
        } else {
            write(context, deadline = deadline, freshAt = freshAt)
        }
    }

    /** Deletes the stored window state. */
    fun clear(context: Context) {
        runCatching { file(context).delete() }.onFailure {
            Log.e(TAG, "Failed to clear tile connect window", it)
        }
    }

    /**
     * True if the window is open (deadline not past).
     */
    fun isOpen(context: Context): Boolean {
        val state = read(context) ?: return false
        // A closed window is stored as deadline 0, so this is false for it. The strict < also
        // closes the window at the deadline itself.
        return System.currentTimeMillis() < state.deadline
    }

    /**
     * A missing file, fewer than two lines or a non-numeric line all read as no state.
     */
    private fun read(context: Context): State? = runCatching {
        val lines = String(file(context).readFully(), Charsets.UTF_8).trim().lines()
        State(lines[0].trim().toLong(), lines[1].trim().toLong())
    }.getOrNull()

    private fun write(context: Context, deadline: Long, freshAt: Long) {
        runCatching {
            val f = file(context)
            val out = f.startWrite()
            try {
                // Two decimal lines, deadline then freshAt, in the order read expects.
                out.write("$deadline\n$freshAt".toByteArray(Charsets.UTF_8))
                f.finishWrite(out)
            } catch (t: Throwable) {
                // failWrite discards the partial file, so the previous state stays readable.
                f.failWrite(out); throw t
            }
        }.onFailure {
            // A failed write is logged, never thrown to the caller.
            Log.e(TAG, "Failed to write tile connect window", it)
        }
    }
}
