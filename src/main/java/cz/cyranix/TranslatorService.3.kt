package cz.cyranix

import android.app.Service
import android.content.Context
import android.net.wifi.WifiManager
import android.os.Debug
import android.os.SystemClock
import android.util.Log
import cz.cyranix.core.AutoZone
import cz.cyranix.core.LinkStatus
import cz.cyranix.core.Ps5
import cz.cyranix.core.ScreenLayout
import cz.cyranix.core.Segment
import cz.cyranix.core.SubtitleTracker
import cz.cyranix.core.TranslationCache
import cz.cyranix.core.TvSender
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

class TranslatorService : Service() {

    /** Number of OCR runs, for the periodic PERF log line. */
    private var ocrRuns = 0

    private var reader: StreamReader? = null
    @Volatile internal var overlay: SubtitleOverlay? = null
    @Volatile private var tv: TvSender? = null
    private val cache = TranslationCache()
    internal val tracker = SubtitleTracker(frames = 3, majority = true)
    @Volatile private var layout = ScreenLayout()
    @Volatile private var autoFind = true
    private val autoZone = AutoZone()
    /** Link to the console. */
    private var link: ConsoleLink? = null
    private var lastLinkLogged: Ps5.Link? = null
    private var stallLogged = false
    private var lastFedSeen = 0L
    private var hiddenForOtherApp = false
    /** Last logged Wi-Fi band, to log band switches. */
    private var lastBand: String? = null
    private var ticksLogged = 0

    private var feeder: DemoFeeder? = null

    @Volatile private var debug = false

    @Volatile private var lastError: String? = null

    private var hideAt = 0L

    private var lastVideoLog = 0L
    private val inflight = ConcurrentHashMap<String, Deferred<List<Segment>>>()

    private var lastImageStage: LinkStatus.Stage? = null
    private val IMAGE_STAGES: Set<LinkStatus.Stage>

    private var lastFedAt = 0L

    private fun resetReading() { tracker.reset(); lastSig = null; inflight.clear() }

    private fun watchLink(now: Long) {
        val rd = reader ?: return
        if (now - lastVideoLog > 5000) {
            lastVideoLog = now
            checkWifiBand()
            if (ticksLogged < 400) tp(
                "VIDEO|fed=${rd.fed}|decoded=${rd.decoded}|${rd.frameWidth}x${rd.frameHeight}|dec=${rd.decoderName}|err=${rd.lastError}" +
                    (feeder?.let { "|demo sent=${it.sent} raw=${it.raw} err=${it.error}" } ?: ""))
        }
        if (now - lastPerfLog > 30_000 && ocrRuns > 0) {
            lastPerfLog = now
            val rt = Runtime.getRuntime()
            // Byte counts are divided by 1024 × 1024 to give MB.
            val usedMb = (rt.totalMemory() - rt.freeMemory()) / 1048576
            val nativeMb = Debug.getNativeHeapAllocatedSize() / 1048576
            tp(
                "PERF|čtení=$ocrRuns|průměr=${ocrMsSum / ocrRuns}ms|poslední=${lastOcrMs}ms" +
                    "|titulků=$shows|video=${rd.frameWidth}x${rd.frameHeight}|oblast=${(layout.read.height * 100).toInt()}%" +
                    "|paměť=${usedMb}+${nativeMb}MB" +
                    (wifiNow()?.let { "|wifi=${it.first}MHz/${it.second}dBm" } ?: ""),
            )
        }
        if (demo) return
        val lk = linkState
        if (lk != lastLinkLogged) {
            lastLinkLogged = lk
            tp("LINK|$lk|${linkReason.orEmpty()}|dec=${rd.decoderName}|${rd.frameWidth}x${rd.frameHeight}|fed=${rd.fed}|decoded=${rd.decoded}")
            // Leaving CONNECTED hides the caption and drops tracker state and buffered frames, so
            // reading starts fresh on the next link.
            if (lk != Ps5.Link.CONNECTED) {
                hideAt = 0L; overlay?.hide()
                resetReading()
                rd.clearFrames()
            }
            updateNotification()
        }
        // Image-setup progress on change. ONE line per stage transition (not periodic).
        val img = linkStatus(now)
        if (img.stage != lastImageStage) {
            // Logs only changes into, out of or between image-setup stages. Other stage changes
            // are just recorded.
            if (img.stage in IMAGE_STAGES || lastImageStage in IMAGE_STAGES)
                tp("IMAGE|${img.stage}|decoded=${rd.decoded}")
            lastImageStage = img.stage
        }
        val l = link ?: return
        if (rd.fed != lastFedSeen) { lastFedSeen = rd.fed; lastFedAt = now }
        // While the link is down, lastFedAt keeps following now, so a stall is counted from when
        // the link connects and not from the disconnect.
        if (lk != Ps5.Link.CONNECTED) { lastFedAt = now; stallLogged = false; return }
        val idle = now - rd.lastFrameAt
        // Time since anything last came from the console, while the link is connected.
        val stall = now - maxOf(lastFedAt, rd.lastFrameAt)
        // The stall line and its recovery line are each written once per episode, and stallLogged
        // switches between them.
        if (stall > 8_000 && !stallLogged) {
            stallLogged = true
            tp("PS5|stall: z konzole nic nepřichází ${stall / 1000} s, síť=${NetInfo.kind(this)}")
        } else if (stall < 8_000 && stallLogged) {
            stallLogged = false
            tp("PS5|stall: data zase chodí")
        }
        when (Ps5.watchdog(l.connectedForMs, idle, stall)) {
            Ps5.Watchdog.DECODER -> l.restart("no video")
            Ps5.Watchdog.NETWORK -> l.restart("no data")
            Ps5.Watchdog.OK -> {}
        }
    }

    private var lastPerfLog = 0L

    @Volatile private var lastOcrMs = 0L
    private var ocrMsSum = 0L
    private var shows = 0

    /** Current Wi-Fi frequency (MHz) and signal (dBm), or null when unknown. */
    private fun wifiNow(): Pair<Int, Int>? = runCatching {
        val wm = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        @Suppress("DEPRECATION") val i = wm.connectionInfo
        // A missing connection info or a non-positive frequency counts as unknown.
        if (i != null && i.frequency > 0) i.frequency to i.rssi else null
    }.getOrNull()

    private fun checkWifiBand() {
        val (f, rssi) = wifiNow() ?: return
        // Every frequency at or above 4900 MHz is logged as 5 GHz.
        val band = if (f >= 4900) "5 GHz" else "2,4 GHz"
        if (band != lastBand) {
            tp("NET|Wi-Fi ${if (lastBand == null) "na" else "přešla na"} $band ($f MHz, signál $rssi dBm)")
            lastBand = band
        }
    }

    @Volatile private var lastSig: IntArray? = null

    /** Whether reading may run now: always with a TV sender; otherwise in demo only on the
        test card, and outside demo only while the app's own UI isn't visible. */
    private fun appAllowed(): Boolean {
        val t = tv
        val allowed = t != null || (if (demo) UiState.testCard else !UiState.visible)
        // Hiding and resetting happen only on the change to disallowed, not on every tick while it
        // stays disallowed.
        if (!allowed && !hiddenForOtherApp) {
            hideAt = 0L; overlay?.hide(); resetReading()
        }
        hiddenForOtherApp = !allowed
        return allowed
    }

    private suspend fun loop() {
        while (coroutineContext.isActive) {
            val t0 = SystemClock.uptimeMillis()
            try {
                watchLink(t0)
                if (!paused && appAllowed()) tick(t0)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w("TestPreklad", "smyčka", e)
            }
            val now = SystemClock.uptimeMillis()
            // Hide the caption once its hide time has passed.
            if (hideAt in 1..now) { hideAt = 0L; overlay?.hide() }
            if (autoFind && !paused && autoZone.onTick(t0)) zoneChanged()
            if (clearCacheRequested) { clearCacheRequested = false; cache.clear(); cacheFile().delete() }
            val ov = overlay
            if (debug && ov != null) publishDebug(ov)
            if (cache.dirty >= 20) saveCache()
            // Re-check the license once a minute and stop when it no longer allows running.
            if (t0 - lastLicenseCheck > 60_000) {
                lastLicenseCheck = t0
                // Stops the service and leaves the loop at once.
                if (!Prefs.license(this).canRun) { stopSelf(); return }
            }
            // Pause between ticks: at least 20 ms and a quarter of the tick's length (capped at
            // 100 ms), or what's left of the configured interval if that is longer.
            val used = SystemClock.uptimeMillis() - t0
            // The pause is max(min(100, max(20, used/4)), intervalMs − used). For example, with a
            // 200 ms tick and a 300 ms interval, the quarter rule gives 50 ms and the interval
            // gives 100 ms, so it waits 100. A 40 ms tick gives max(20, 10) = 20 ms.
            val waitMs = maxOf(kotlin.math.min(100L, maxOf(20L, used / 4)), perf.intervalMs - used)
            delay(waitMs)
        }
    }

    private var lastLicenseCheck = 0L
}
