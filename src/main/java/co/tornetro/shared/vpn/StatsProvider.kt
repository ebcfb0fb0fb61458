/*
 * Polls the tunnel's native counters on a background coroutine every UPDATE_INTERVAL ms. Each
 * upload/download packet and byte sample is published through the stats StateFlow and written to
 * VPNStats with a timestamp and the process's PSS memory. startCollecting cancels any tracked loop
 * before launching a new one, so statsJob holds at most one job. stopCollecting cancels that job,
 * resets the flow to null, and clears VPNStats only after the cancelled job has finished. A failed
 * poll sets the flow to null, but the loop keeps running.
 */
package co.tornetro.shared.vpn

import android.app.ActivityManager
import android.content.Context
import android.util.Log
import co.tornetro.shared.util.VpnLog
import hev.htproxy.TProxyService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Provides real-time VPN statistics.
 * Stats are collected every 2 seconds.
 */
class StatsProvider(private val context: Context) {

    private val TAG = "StatsProvider"

    /**
     * One poll's sample: up and down each carry a packet count and a byte count taken from the
     * native array.
     */
    data class Stats(
        val up: Stat,
        val down: Stat
    ) {
        data class Stat(
            val packets: Long,
            val bytes: Long
        )
    }

    /**
     * The scope itself is never cancelled here; collection is started and stopped only through the
     * job held in statsJob.
     */
    private val scope = CoroutineScope(Dispatchers.Default)
    private var statsJob: Job? = null

    /**
     * Null means no sample has been taken yet, the last poll threw, or collection was stopped.
     */
    private val _stats = MutableStateFlow<Stats?>(null)
    val stats: StateFlow<Stats?> = _stats.asStateFlow()

    /**
     * Fetched on first write or clear, not when the provider is constructed.
     */
    private val vpnStats: VPNStats by lazy {
        VPNStats.getInstance(context)
    }

    /**
     * Gets the total memory usage (PSS - Proportional Set Size) for the current process.
     *
     * @return Memory usage in bytes
     */
    private fun getMemoryUsage(): Long {
        // Any failure yields 0 rather than throwing, so a memory-read error does not stop the
        // stats write.
        return try {
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

            val pidMemoryInfo = activityManager.getProcessMemoryInfo(intArrayOf(android.os.Process.myPid()))
            if (pidMemoryInfo.isNotEmpty()) {
                // Only the current pid is queried, so the first entry is this process. Example: a
                // totalPss of 51200 becomes 52428800 bytes.
                val memInfo = pidMemoryInfo[0]
                // totalPss is in kilobytes, convert to bytes
                memInfo.totalPss * 1024L
            } else {
                0L
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error getting memory usage", e)
            0L
        }
    }

    /**
     * Starts collecting VPN statistics.
     */
    fun startCollecting() {
        if (VpnLog.ENABLED) VpnLog.d(TAG, "Starting stats collection")
        // Cancelling does not wait, so an older loop may still finish the tick it is in.
        statsJob?.cancel()

        statsJob = scope.launch {
            while (isActive) {
                try {
                    // Read by position below: 0 and 1 are up packets and bytes, 2 and 3 are down
                    // packets and bytes.
                    val statsArray = TProxyService.TProxyGetStats()

                    // Any other size is skipped: the flow keeps its previous value and nothing is
                    // written.
                    if (statsArray.size == 4) {
                        val newStats = Stats(
                            up = Stats.Stat(
                                packets = statsArray[0],
                                bytes = statsArray[1]
                            ),
                            down = Stats.Stat(
                                packets = statsArray[2],
                                bytes = statsArray[3]
                            )
                        )

                        // Published before the memory read and VPNStats write; if either throws,
                        // the catch below resets the flow to null.
                        _stats.value = newStats

                        // Get actual memory usage
                        val memoryUsed = getMemoryUsage()

                        // Write stats to VPNStats
                        val statsObject = VPNStats.StatsObject(
                            up = VPNStats.StatsObject.StatObject(
                                packets = newStats.up.packets,
                                bytes = newStats.up.bytes
                            ),
                            down = VPNStats.StatsObject.StatObject(
                                packets = newStats.down.packets,
                                bytes = newStats.down.bytes
                            ),
                            date = System.currentTimeMillis(),
                            memory = memoryUsed
                        )

                        vpnStats.write(statsObject)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error collecting stats", e)
                    // The loop continues, and the next good poll publishes again.
                    _stats.value = null
                }

                // The wait follows the work, so each period is 2000 ms plus the poll time.
                delay(UPDATE_INTERVAL)
            }
        }
    }

    /**
     * Stops collecting statistics.
     */
    fun stopCollecting() {
        if (VpnLog.ENABLED) VpnLog.d(TAG, "Stopping stats collection")
        // Kept before the field is cleared so the cleanup coroutine can wait for this loop.
        val job = statsJob
        statsJob?.cancel()
        statsJob = null
        _stats.value = null

        // Clear stats in VPNStats once a tick that was running has ended, so it can't write after
        // the clear.
        scope.launch {
            job?.join()
            // Reset again because the ending tick may have published after the earlier reset.
            _stats.value = null
            vpnStats.clear()
        }
    }

    companion object {
        const val UPDATE_INTERVAL = 2000L // 2 seconds
    }
}
