/*
 * Watches the device's physical, non-VPN network to tell when foreign sites stop answering while
 * domestic ones still do, and asks the owner through onSwitch to enter or leave blackout mode. A
 * self-rescheduling tick on a private HandlerThread runs evaluate. It probes a quorum of foreign
 * canaries, then the domestic canary or edge host, and optionally a node path and a direct node
 * endpoint. Consecutive-result counters, a dwell time and a cooldown damp flapping. A requested
 * switch stays in flight until syncEngineState or cancelInFlight reports back, or 90 s pass. Every
 * field except running is touched only on the handler thread, so the public methods post their
 * work there.
 */
package co.tornetro.shared.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.Log
import co.tornetro.shared.util.VpnLog
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.util.concurrent.atomic.AtomicInteger

class BlackoutDetector(
    context: Context,
    private val nodePath: NodePathProbe? = null,
    private val edgeHost: String? = null,
    private val nodeEndpoint: Pair<String, Int>? = null,
    private val onSwitch: (inBlackout: Boolean) -> Unit,
) {
    companion object {
        private const val TAG = "BlackoutDetector"
        /**
         * Probing runs every 15 s normally and every 120 s in blackout; the first tick comes 5 s
         * after start.
         */
        private const val INTERVAL_MS = 15_000L
        private const val BLACKOUT_INTERVAL_MS = 120_000L
        private const val FIRST_DELAY_MS = 5_000L
        private const val CONNECT_TIMEOUT_MS = 4000
        private const val READ_TIMEOUT_MS = 5000
        private const val DOMESTIC_CANARY = "https://yandex.ru/ping"

        private val FOREIGN_CANARIES = arrayOf(
            "https://connectivitycheck.gstatic.com/generate_204",
            "https://cp.cloudflare.com/generate_204",
            "https://connectivity-check.ubuntu.com/",
        )
        /**
         * At least 2 of the 3 foreign canaries must return 204, so a single blocked or failing
         * canary changes nothing.
         */
        private const val FOREIGN_QUORUM = 2

        /**
         * Two consecutive suspicious evaluations are needed to enter blackout, and two consecutive
         * reachable ones to leave it.
         */
        private const val ENTER_THRESHOLD = 2
        private const val LEAVE_THRESHOLD = 2
        /**
         * After entering, leaving is not considered until dwellMs has passed since lastSwitchAt;
         * that is 60 s, or longer when the entry came through the node path.
         */
        private const val MIN_DWELL_MS = 60_000L
        /**
         * A switch within 30 s of the last engine-confirmed change is deferred.
         */
        private const val SWITCH_COOLDOWN_MS = 30_000L
        private const val MAX_NODE_PATH_DWELL_MS = 30 * 60_000L
        private const val NODE_MAX_ADDRS = 2
        private const val SWITCH_IN_FLIGHT_TIMEOUT_MS = 90_000L
    }

    private val cm = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    private val thread = HandlerThread(TAG).apply { start() }
    private val handler = Handler(thread.looper)

    @Volatile private var running = false
    /**
     * Mirrors the state the engine last confirmed through syncEngineState, not the last one
     * requested.
     */
    private var isInBlackout = false
    private var backendRunning = false
    private var consecutiveUnreachable = 0
    private var consecutiveReachable = 0
    private var lastSwitchAt = 0L
    private var nodePathStrikes = 0

    /**
     * While set, evaluate does nothing, so no second switch is requested before the engine
     * acknowledges the first.
     */
    private var switchInFlight = false
    private var switchRequestedAt = 0L
    /**
     * Marks a blackout requested by forceEnterOnce; while it is set, blackout keeps the 15 s
     * cadence instead of 120 s.
     */
    private var provisionalForced = false

    private fun inSwitchCooldown(): Boolean =
        SystemClock.elapsedRealtime() - lastSwitchAt < SWITCH_COOLDOWN_MS

    private var enterViaNodePath = false
    private var dwellMs = MIN_DWELL_MS

    private fun currentInterval() = if (isInBlackout && !provisionalForced) BLACKOUT_INTERVAL_MS else INTERVAL_MS

    private val tick: Runnable = object : Runnable {
        override fun run() {
            if (!running) return
            try {
                evaluate("periodic")
            } catch (e: Exception) {
                Log.e(TAG, "probe error", e)
            }
            // The delay is read afresh each time, so a cadence change applies from the next tick.
            if (running) handler.postDelayed(this, currentInterval())
        }
    }

    /**
     * The state is reset on the detector's thread, after any tick that is still running there;
     * a tick that re-armed itself is dropped, so one chain of ticks runs.
     */
    fun start() {
        // running is set on the caller's thread, so a second start before the posted reset runs
        // returns here.
        if (running) return
        running = true
        handler.post {
            isInBlackout = false
            consecutiveUnreachable = 0
            consecutiveReachable = 0
            provisionalForced = false
            switchInFlight = false
            nodePathStrikes = 0
            enterViaNodePath = false
            dwellMs = MIN_DWELL_MS
            // Removing any queued tick before posting a new one leaves exactly one chain.
            handler.removeCallbacks(tick)
            handler.postDelayed(tick, FIRST_DELAY_MS)
        }
        VpnLog.i(TAG, "started")
    }

    fun setBackendRunning(running: Boolean) {
        handler.post { backendRunning = running }
    }

    fun forceEnterOnce() {
        handler.post {
            // Ignored unless the detector is running, not already in blackout, no switch is
            // pending and the backend is up.
            if (!running || isInBlackout || switchInFlight || !backendRunning) return@post
            provisionalForced = true
            // The switch is requested immediately, without probing; the counter is set as if the
            // enter threshold had been met.
            consecutiveUnreachable = ENTER_THRESHOLD
            VpnLog.i(TAG, "forced relay-route запрошен — отработаем следующий evaluate-тик")
            fireSwitch(true, "forced-relay")
        }
    }

    fun stop() {
        running = false
        // Drops the pending tick and every queued post, including syncEngineState or
        // setBackendRunning calls that have not yet run.
        handler.removeCallbacksAndMessages(null)
        VpnLog.i(TAG, "stopped")
    }

    fun syncEngineState(isBlackout: Boolean) {
        handler.post {
            val wasInFlight = switchInFlight
            switchInFlight = false
            if (!isBlackout) provisionalForced = false
            if (isInBlackout == isBlackout) {
                // An acknowledgement that changes nothing still ends the pending switch, and the
                // counters restart so the next decision rests on fresh probes.
                if (wasInFlight) {
                    consecutiveUnreachable = 0
                    consecutiveReachable = 0
                }
                return@post
            }
            consecutiveUnreachable = 0
            consecutiveReachable = 0
            isInBlackout = isBlackout
            // Both the cooldown and the exit dwell are measured from this confirmed change.
            lastSwitchAt = SystemClock.elapsedRealtime()
            if (isBlackout) {
                dwellMs = if (enterViaNodePath) nodePathDwellMs() else MIN_DWELL_MS
            }
            if (running) {
                // Rescheduling applies the new cadence at once; entering blackout pushes the next
                // probe to 120 s away.
                handler.removeCallbacks(tick)
                handler.postDelayed(tick, currentInterval())
            }
            VpnLog.i(TAG, "engine state synced → blackout=$isBlackout; cadence switched to ${currentInterval() / 1000}s")
        }
    }

    fun cancelInFlight() {
        handler.post {
            switchInFlight = false
            if (!isInBlackout) provisionalForced = false
        }
    }

    fun evaluateNow(reason: String) {
        handler.post {
            if (!running) return@post
            try {
                evaluate(reason)
            } catch (e: Exception) {
                Log.e(TAG, "probe error", e)
            }
        }
    }

    private fun evaluate(reason: String) {
        if (switchInFlight) {
            val inFlightMs = SystemClock.elapsedRealtime() - switchRequestedAt
            // E.g. a switch requested 95 s ago with no acknowledgement is abandoned, and probing
            // resumes on this evaluation.
            if (inFlightMs > SWITCH_IN_FLIGHT_TIMEOUT_MS) {
                Log.w(TAG, "switch ack lost (>${SWITCH_IN_FLIGHT_TIMEOUT_MS}ms) — clearing in-flight")
                switchInFlight = false
            } else {
                return
            }
        }

        if (!backendRunning) return

        // With no physical network there is nothing to probe, so both counters reset and no switch
        // is requested.
        val net = underlyingPhysicalNetwork() ?: run { onNoInternet(); return }
        if (probeForeignQuorum(net)) {
            if (!isInBlackout && nodePath != null) {
                // Foreign sites answer but the node path is dead while the carrier is alive, which
                // counts as a blackout suspicion. If the carrier is also unreachable, control
                // falls through to the foreign-reachable path.
                if (nodePath.reachable()) {
                    nodePathStrikes = 0
                } else if (carrierReachable(net)) {
                    VpnLog.i(TAG, "node-путь мёртв; carrier ЖИВ")
                    onBlackoutSuspected(reason, viaNodePath = true)
                    return
                }
            }
            // Exit is held while the node endpoint stays unreachable after a node-path entry, even
            // though foreign URLs answer.
            if (isInBlackout && enterViaNodePath && !nodeDirectReachable(net)) {
                consecutiveReachable = 0
                VpnLog.i(TAG, "выход: внешний URL доступен, но узел holder-а НЕдостижим — держим blackout-failover")
                return
            }
            onForeignReachable(reason)
            return
        }
        // The foreign quorum failed. A reachable domestic canary or edge host means a selective
        // blackout; nothing reachable is treated as a plain outage.
        if (probe(net, DOMESTIC_CANARY) || edgeReachable(net)) onBlackoutSuspected(reason)
        else onNoInternet()
    }

    private fun carrierReachable(net: Network): Boolean {
        if (edgeHost != null) return edgeReachable(net)
        return probe(net, DOMESTIC_CANARY)
    }

    private fun edgeReachable(net: Network): Boolean =
        edgeHost != null && probe(net, "https://$edgeHost/")

    private fun nodeDirectReachable(net: Network): Boolean {
        // With no endpoint configured, the check passes, so it never holds blackout by itself.
        val ep = nodeEndpoint ?: return true
        val (host, port) = ep

        val addrs = try {
            net.getAllByName(host).take(NODE_MAX_ADDRS)
        } catch (e: Exception) {
            return false
        }
        if (addrs.isEmpty()) return false

        for (addr in addrs) {
            try {
                Socket().use { sock ->
                    net.bindSocket(sock)
                    sock.connect(InetSocketAddress(addr, port), CONNECT_TIMEOUT_MS)
                    return true
                }
            } catch (_: Exception) {
            }
        }
        return false
    }

    /**
     * Backoff by strike count: 1 strike gives 60 s, 3 give 240 s, and 6 or more give 1,920 s,
     * capped to 1,800 s. With 0 strikes the shift is clamped to 0, giving 60 s.
     */
    private fun nodePathDwellMs(): Long =
        minOf(MIN_DWELL_MS shl (nodePathStrikes - 1).coerceIn(0, 5), MAX_NODE_PATH_DWELL_MS)

    private fun onForeignReachable(reason: String) {
        consecutiveUnreachable = 0
        if (!isInBlackout) {
            consecutiveReachable = 0
            return
        }
        val nowMs = SystemClock.elapsedRealtime()
        // E.g. with dwellMs 60 s, a reachable result 40 s after entering resets the streak instead
        // of counting toward exit.
        if (nowMs - lastSwitchAt < dwellMs) {
            consecutiveReachable = 0
            VpnLog.d(TAG, "foreign reachable (dwell) — holding blackout")
            return
        }
        consecutiveReachable++
        if (consecutiveReachable >= LEAVE_THRESHOLD) {
            // During cooldown the streak is kept, so the next reachable evaluation retries the
            // exit.
            if (inSwitchCooldown()) {
                VpnLog.i(TAG, "exit deferred — cooldown")
                return
            }
            consecutiveReachable = 0
            fireSwitch(false, reason)
        }
    }

    private fun onBlackoutSuspected(reason: String, viaNodePath: Boolean = false) {
        consecutiveReachable = 0
        consecutiveUnreachable++
        if (isInBlackout && provisionalForced) {
            provisionalForced = false
            VpnLog.i(TAG, "авто-blackout-failover подхвачен — провизорка уходит в обычный кулдаун")
        }
        if (!isInBlackout && consecutiveUnreachable >= ENTER_THRESHOLD) {
            if (inSwitchCooldown()) {
                VpnLog.i(TAG, "enter deferred — cooldown")
                return
            }
            enterViaNodePath = viaNodePath
            // Strikes grow with each node-path entry. They reset on start and whenever the node
            // path answers outside blackout.
            if (viaNodePath) nodePathStrikes++
            fireSwitch(true, if (viaNodePath) "$reason/node-path" else reason)
        }
    }

    private fun onNoInternet() {
        consecutiveUnreachable = 0
        consecutiveReachable = 0
    }

    private fun fireSwitch(inBlackout: Boolean, reason: String) {
        switchInFlight = true
        switchRequestedAt = SystemClock.elapsedRealtime()
        VpnLog.i(TAG, "fireSwitch → inBlackout=$inBlackout ($reason)")
        // onSwitch runs synchronously on the detector thread.
        onSwitch(inBlackout)
    }

    private fun underlyingPhysicalNetwork(): Network? {
        // The active network is used when it is physical; otherwise every network is scanned for a
        // physical one.
        val active = cm.activeNetwork
        if (active != null && isPhysical(active)) return active
        for (n in cm.allNetworks) if (isPhysical(n)) return n
        return null
    }

    private fun isPhysical(n: Network): Boolean {
        val caps = cm.getNetworkCapabilities(n) ?: return false
        return !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
    }

    private fun probeForeignQuorum(net: Network): Boolean {
        val ok = AtomicInteger(0)
        val threads = FOREIGN_CANARIES.map { url ->
            Thread {
                if (probe(net, url, requireStatus = 204)) ok.incrementAndGet()
            }.also { it.start() }
        }
        val deadline = SystemClock.elapsedRealtime() + 10_000L
        // The wait is kept at 1 ms or more because join(0) would wait forever. Results that arrive
        // after the deadline are not counted.
        for (t in threads) t.join((deadline - SystemClock.elapsedRealtime()).coerceAtLeast(1))
        return ok.get() >= FOREIGN_QUORUM
    }

    private fun probe(net: Network, url: String, requireStatus: Int? = null): Boolean {
        var conn: HttpURLConnection? = null
        return try {
            conn = net.openConnection(URL(url)) as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = CONNECT_TIMEOUT_MS
            conn.readTimeout = READ_TIMEOUT_MS
            // With redirects off, a redirecting reply cannot pass the 204 check; without
            // requireStatus, any positive HTTP status counts as reachable.
            conn.instanceFollowRedirects = false
            conn.useCaches = false
            val code = conn.responseCode
            if (requireStatus != null) code == requireStatus else code > 0
        } catch (_: Exception) {
            false
        } finally {
            try { conn?.disconnect() } catch (_: Exception) { }
        }
    }
}
