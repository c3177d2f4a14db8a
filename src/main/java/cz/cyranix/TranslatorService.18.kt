package cz.cyranix

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.IBinder
import android.os.PowerManager
import android.os.SystemClock
import cz.cyranix.core.LinkStatus
import cz.cyranix.core.Ps5
import cz.cyranix.core.Segment
import cz.cyranix.core.TvSender
import cz.cyranix.core.TvSettings
import cz.cyranix.core.TvType
import cz.cyranix.core.UsageStats
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

class TranslatorService : Service() {

    private var reader: StreamReader? = null
    private lateinit var queueTick: Runnable
    private lateinit var queueHandler: Handler
    private lateinit var tvStatusHandler: Handler
    private lateinit var tvStatusTick: Runnable
    private lateinit var updateTick: Runnable
    private lateinit var panelTick: Runnable
    private lateinit var gamesTick: Runnable
    private lateinit var usageTick: Runnable
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var netCallback: ConnectivityManager.NetworkCallback? = null
    private var screenReceiver: BroadcastReceiver? = null
    @Volatile private var overlay: SubtitleOverlay? = null
    private var shows = 0
    private var ocrRuns = 0; private var ocrMsSum = 0L
    private var feeder: DemoFeeder? = null
    @Volatile private var tv: TvSender? = null
    private var link: ConsoleLink? = null
    private var wifiLock: WifiManager.WifiLock? = null
    private var lowLatencyLock: WifiManager.WifiLock? = null
    private var wakeLock: PowerManager.WakeLock? = null
    private var dimLock: PowerManager.WakeLock? = null

    override fun onDestroy() {
        // Stop all scheduled ticks first so none of them runs against resources released below.
        queueHandler.removeCallbacks(queueTick)
        tvStatusHandler.removeCallbacks(tvStatusTick)
        tvStatusHandler.removeCallbacks(updateTick)
        tvStatusHandler.removeCallbacks(panelTick)
        tvStatusHandler.removeCallbacks(gamesTick)
        tvStatusHandler.removeCallbacks(usageTick)
        StatusPanel.reset()
        // Clear the static reference only if it still points at this instance, so a newer service
        // that already registered itself is not unset.
        if (self === this) self = null
        QuickLook.close()
        netCallback?.let { try { (getSystemService(ConnectivityManager::class.java)).unregisterNetworkCallback(it) } catch (_: Throwable) {} }
        netCallback = null
        screenReceiver?.let { try { unregisterReceiver(it) } catch (_: Throwable) {} }
        screenReceiver = null
        SnapRecorder.stop("překlad zastaven")
        // The average guards against division by zero when no read was counted; the summary is
        // logged only for a session that was running.
        if (running) tp("STOP|čtení=$ocrRuns|průměr=${if (ocrRuns > 0) ocrMsSum / ocrRuns else 0L}ms|titulků=$shows")
        // Flags are cleared before the scope is cancelled, so the companion accessors report a
        // stopped session from here on.
        running = false; paused = false; demo = false; xbox = false; scope.cancel(); saveCache(); LineCollector.flush(this)
        overlay?.destroy(); overlay = null
        val t = tv
        if (t != null && UiState.visible && t.running) {
            // App window still open → hand the running TV session over to TvIdle.
            tv = null; activeTv = null
            // If the handover fails, the sender is stopped here, because tv is already null and
            // would not be stopped later.
            try { TvIdle.adopt(this, t) } catch (_: Throwable) { t.stop(); }
        }
        tv?.stop(); tv = null; activeTv = null
        link?.stop(); link = null
        feeder?.stop(); feeder = null
        // A lock is released only while held, and each release is guarded so one failure does not
        // skip the rest of the teardown.
        try { wifiLock?.let { if (it.isHeld) it.release() } } catch (_: Throwable) {}; wifiLock = null
        try { lowLatencyLock?.let { if (it.isHeld) it.release() } } catch (_: Throwable) {}; lowLatencyLock = null
        try { wakeLock?.let { if (it.isHeld) it.release() } } catch (_: Throwable) {}; wakeLock = null
        try { dimLock?.let { if (it.isHeld) it.release() } } catch (_: Throwable) {}; dimLock = null
        // Drop the shared reference before stopping the reader, so frameReader, stillJpeg and
        // snapshot stop reaching it.
        activeReader = null
        reader?.stop(); reader = null
        try { recognizer.close() } catch (_: Exception) {}
        super.onDestroy()
    }

    /** What the overlay currently shows, with the on-screen box of the subtitle. */
    private class Shown(
        val ov: SubtitleOverlay, val segs: List<Segment>, val original: String?,
        val top: Float, val bottom: Float, val left: Float, val right: Float, val lineH: Float,
        val en: String = ""
    )

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        @Volatile var running = false
            private set
        @Volatile var paused = false
            private set
        @Volatile var demo = false
            private set
        @Volatile var xbox = false     // link state comes from the Xbox, not the PS5
            private set
        @Volatile var lastRead = ""
            private set
        @Volatile var videoSize = ""
            private set
        @Volatile var readMs = 0L
            private set
        @Volatile var startError: String? = null
            private set
        @Volatile private var clearCacheRequested = false
        @Volatile private var self: TranslatorService? = null
        @Volatile private var activeReader: StreamReader? = null
        @Volatile private var activeTv: TvSender? = null
        @Volatile private var stats: UsageStats? = null

        /** Connected count of the running TV sender, else of the idle TV; -1 when unknown. */
        val tvConnected: Int
            get() {
                // A running sender takes precedence; otherwise the idle TV's count is used, and -1
                // when neither is known.
                activeTv?.takeIf { it.running }?.let { return it.connected }
                return TvIdle.connected ?: -1
            }

        val frameReader: StreamReader? get() = activeReader

        /** Re-apply the screen dim on the main thread. No-op if the service isn't alive. */
        fun applyScreenDim(c: Context) {
            // Capture the instance now; the posted call then runs on it even if self changes
            // before it executes.
            val s = self ?: return
            android.os.Handler(android.os.Looper.getMainLooper()).post { s.updateScreenDim() }
        }

        /** Nudge the live foreground notification. */
        fun refreshNotification() {
            android.os.Handler(android.os.Looper.getMainLooper()).post {
                // running and self are checked when the post executes, not when it is queued.
                self?.takeIf { running }?.updateNotification()
            }
        }

        /** A quick-look tweak: apply the change to the TV, then re-sample. */
        fun quickChange(ch: TvSettings.Change) {
            android.os.Handler(android.os.Looper.getMainLooper()).post {
                self?.takeIf { running }?.also {
                    it.applyTvChange(ch)
                    it.quickSample()
                }
            }
        }

        /** Show (and refresh) the sample panel, or hide it. */
        fun quickPreview(on: Boolean) {
            android.os.Handler(android.os.Looper.getMainLooper()).post {
                self?.also {
                    if (on) it.quickSample() else it.quickSampleOff()
                    // Android-TV status overlay: pin the status panel while the preview is shown.
                    if (!demo && Prefs.tvType(it) == TvType.ANDROID && Prefs.statusOverlay(it)) {
                        if (on) StatusPanel.pin(it, TvStatus.rows(it)) else StatusPanel.unpin()
                    }
                }
            }
        }

        // Current still frame as JPEG bytes. Null when there's no frame yet.
        fun stillJpeg(): ByteArray? {
            // The bitmap is recycled in finally, so it is released even if compression fails; JPEG
            // quality is 80 of 100.
            val bmp = activeReader?.still() ?: return null
            return try {
                val out = java.io.ByteArrayOutputStream()
                bmp.compress(android.graphics.Bitmap.CompressFormat.JPEG, 80, out)
                out.toByteArray()
            } catch (_: Throwable) { null } finally { bmp.recycle() }
        }

        // Frames decoded by the active capture reader.
        val framesDecoded: Long get() = activeReader?.decoded ?: 0L

        // Console link of the current screening (Xbox or PS5).
        val linkState: Ps5.Link
            get() = if (xbox) XboxLink.state else Ps5Link.state
        val linkReason: String
            get() = if (xbox) XboxLink.reason else Ps5Link.reason

        fun linkStatus(now: Long = SystemClock.uptimeMillis()): LinkStatus.Status =
            LinkStatus.evaluate(
                now, running, paused, demo, linkState,
                if (xbox) XboxLink.connectedSince else Ps5Link.connectedSince,
                activeReader?.lastFrameAt ?: 0L
            )

        fun statsFor(c: android.content.Context): cz.cyranix.core.UsageStats {
            // Loaded once from Prefs, then the same cached instance is returned on later calls.
            stats?.let { return it }; return Prefs.stats(c).also { stats = it }
        }

        fun requestCacheClear() {
            // This only sets the flag; nothing is cleared here.
            clearCacheRequested = true
        }

        val snapshot: Bitmap? get() { val r = activeReader ?: return null; return r.getColorSnapshot() }

    }
}
