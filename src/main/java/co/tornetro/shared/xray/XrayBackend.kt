/*
 * Brings up and tears down a proxy stack. A JSON config is paired with a data directory,
 * serialized, base64-encoded and passed to LibXray, and the base64 JSON reply decides whether xray
 * counts as started. The SOCKS config is then written to a file, and TProxyService is started on
 * the given descriptor. Two flags record which half is up, and stop() uses them so each native
 * stop runs only for what started. startBlackout starts a carrier engine before xray and stops it
 * if a later step fails, and a coroutine loop ticks while either flag is true.
 */
package co.tornetro.shared.xray

import android.util.Log

import co.tornetro.shared.vpn.StatsProvider

import hev.htproxy.TProxyService

import java.io.File
import java.util.Base64

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

import libXray.LibXray

class XrayBackend {
    /**
     * Each flag is set only after its half starts successfully and is cleared by stop(); isRunning
     * needs both to be true.
     */
    private var isSocksRunning = false
    private var isXrayRunning = false

    private var statsJob: Job? = null
    private var statsProvider: StatsProvider? = null

    private val jsonEncoder = Json { ignoreUnknownKeys = true }
    /**
     * ignoreUnknownKeys lets the LibXray reply carry fields beyond those of XrayOutputResponse
     * without failing the decode.
     */
    private val jsonDecoder = Json { ignoreUnknownKeys = true }
    private val scope = CoroutineScope(Dispatchers.Default)

    companion object {
        private const val TAG = "XrayBackend"

        // This is one shared instance, so all callers see the same flags, provider and stats job.
        val instance = XrayBackend()
    }

    fun start(
        configJson: String,
        socksConfig: String,
        cacheDir: File,
        fd: Int,
        statsProvider: StatsProvider? = null,
    ) {
        this.statsProvider = statsProvider

        val dataDir = cacheDir.absolutePath
        val request = createXrayRequestFromJson(configJson, dataDir)

        // Start Xray and SOCKS5 tunnel
        xray(request)
        // This runs only after xray() returns, because xray() throws when the reply reports
        // failure, so the tunnel never starts without xray.
        socks(socksConfig, cacheDir, fd)

        // Start stats collection
        startStatsCollection()
    }

    /**
     * Blackout mode: splits the bundle into the xray template and the carrier
     * config, starts the carrier engine, then runs xray with a fallback config
     * built from the template, followed by the SOCKS5 tunnel. The carrier engine is
     * stopped again if any later step fails.
     */
    fun startBlackout(
        bundleJson: String,
        socksConfig: String,
        cacheDir: File,
        fd: Int,
        statsProvider: StatsProvider? = null,
    ) {
        this.statsProvider = statsProvider

        // Any error from splitting the bundle becomes UnableToStartXray, so callers get the same
        // error type as for other startup failures.
        val (xrayTemplate, carrierConfigJson) = try {
            BlackoutFallback.splitBundle(bundleJson)
        } catch (e: Exception) {
            Log.e(TAG, "Invalid blackout kit", e)
            throw VPNBackendErrors.UnableToStartXray
        }

        // 1. Carrier engine first.
        try {
            BlackoutFallback.shared.startEngine(carrierConfigJson)
        } catch (e: Exception) {
            Log.e(TAG, "Blackout carrier failed to come up", e)
            throw VPNBackendErrors.UnableToStartXray
        }

        // 2. Upstream xray with the fallback config.
        val fallbackConfigJson = try {
            BlackoutFallback.shared.fallbackXrayConfig(xrayTemplate)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to build fallback xray config", e)
            BlackoutFallback.shared.stopEngine()
            throw VPNBackendErrors.UnableToStartXray
        }

        val dataDir = cacheDir.absolutePath
        val request = createXrayRequestFromJson(fallbackConfigJson, dataDir)
        // The try covers both xray and socks, so the carrier engine is stopped if either throws,
        // and the original exception is rethrown unchanged.
        try {
            xray(request)
            socks(socksConfig, cacheDir, fd)
        } catch (e: Exception) {
            BlackoutFallback.shared.stopEngine()
            throw e
        }

        startStatsCollection()
    }

    fun stop() {
        stopStatsCollection()
        // This call is made unconditionally, unlike the flag-guarded stops below.
        BlackoutFallback.shared.stopEngine()

        if (isSocksRunning) {
            TProxyService.TProxyStopService()
            isSocksRunning = false
        }

        if (isXrayRunning) {
            LibXray.stopXray()
            isXrayRunning = false
        }
    }

    // Xray management
    private fun createXrayRequestFromJson(configJson: String, dataDir: String): XrayInputRequest {
        return XrayInputRequest(dataDir, configJson)
    }

    private fun xray(input: XrayInputRequest) {
        val base64EncodedRequest = createXrayRequest(input)

        LibXray.xrayVersion()

        val base64EncodedResponse = LibXray.runXrayFromJSON(base64EncodedRequest)
        val processResponse = processXrayResponse(base64EncodedResponse)

        if (processResponse) {
            isXrayRunning = true
        } else {
            isXrayRunning = false
            throw VPNBackendErrors.UnableToStartXray
        }
    }

    /**
     * Bad base64, malformed JSON or any other decode error yields false, so xray() treats it as a
     * failed start rather than crashing.
     */
    private fun processXrayResponse(base64Encoded: String): Boolean {
        try {
            val decodedBytes = Base64.getDecoder().decode(base64Encoded)
            val decodedResponse = String(decodedBytes, Charsets.UTF_8)

            val response = jsonDecoder.decodeFromString<XrayOutputResponse>(decodedResponse)
            return response.success
        } catch (e: Exception) {
            Log.e(TAG, "Error processing Xray response", e)
            return false
        }
    }

    /**
     * The request becomes JSON text, and its UTF-8 bytes are base64-encoded; processXrayResponse
     * undoes the same wrapping on the reply.
     */
    private fun createXrayRequest(input: XrayInputRequest): String {
        val jsonString = jsonEncoder.encodeToString(input)
        return Base64.getEncoder().encodeToString(jsonString.toByteArray(Charsets.UTF_8))
    }

    // SOCKS5 tunnel management
    private fun socks(config: String, cacheDir: File, fd: Int) {
        try {
            // The file name is fixed, so each start overwrites the previous tproxy.conf in
            // cacheDir.
            val configFile = File(cacheDir, "tproxy.conf")
            configFile.writeText(config)

            TProxyService.TProxyStartService(configFile.absolutePath, fd)

            isSocksRunning = true
        } catch (e: Exception) {
            Log.e(TAG, "Error starting SOCKS tunnel", e)
            isSocksRunning = false
            // Any exception, including a failed file write, clears the flag and is reported as
            // UnableToStartSocks.
            throw VPNBackendErrors.UnableToStartSocks
        }
    }

    // Stats collection
    private fun startStatsCollection() {
        // Start stats provider if available
        statsProvider?.startCollecting()

        // The previous loop is cancelled first, so repeated starts never leave two loops running.
        statsJob?.cancel()
        statsJob =
            scope.launch {
                // The loop only sleeps one interval per pass. When the job is cancelled, the
                // cancellation thrown by delay is caught and logged, isActive is then false, and
                // the loop exits.
                while (isActive && (isXrayRunning || isSocksRunning)) {
                    try {
                        delay(StatsProvider.UPDATE_INTERVAL)
                    } catch (e: Exception) {
                        Log.e(TAG, "Error in stats collection loop", e)
                    }
                }
            }
    }

    private fun stopStatsCollection() {
        statsProvider?.stopCollecting()
        statsJob?.cancel()
        statsJob = null
    }

    // Status checks
    fun isRunning(): Boolean = isXrayRunning && isSocksRunning

    /**
     * Unlike isRunning, which needs both flags, these report each half on its own.
     */
    fun getXrayStatus(): Boolean = isXrayRunning

    fun getSocksStatus(): Boolean = isSocksRunning
}
