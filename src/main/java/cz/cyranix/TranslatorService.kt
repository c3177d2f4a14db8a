package cz.cyranix

import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import cz.cyranix.core.Console
import cz.cyranix.core.Lang
import cz.cyranix.core.TvSender
import cz.cyranix.core.TvType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Hlavní služba překladu.
 */
class TranslatorService : Service() {

    private var reader: StreamReader? = null
    private var link: ConsoleLink? = null
    private var wifiLock: WifiManager.WifiLock? = null
    private var lowLatencyLock: WifiManager.WifiLock? = null
    private var wakeLock: PowerManager.WakeLock? = null
    private var feeder: DemoFeeder? = null
    @Volatile private var lastError: String? = null
    private var lastLicenseCheck = 0L
    @Volatile internal var overlay: SubtitleOverlay? = null
    private var screenW = 0
    private var screenH = 0
    private var statsStart = 0L
    @Volatile private var tv: TvSender? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    @Volatile private var lang: Lang = Lang.CS
    private val usageTick: Runnable
    private val gamesTick: Runnable
    private val tvStatusTick: Runnable
    private val tvStatusHandler: Handler
    private val updateTick: Runnable
    private val panelTick: Runnable

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Initialised on every command, before any branch can log through tp.
        EventFile.init(this)
        when (intent?.action) {
            "cz.cyranix.STOP" -> {
                tp("STOP|tlačítkem v notifikaci")
                stopSelf(); return START_NOT_STICKY
            }
            "cz.cyranix.RELOAD" -> {
                // Control actions act only on a running service; otherwise they return without
                // starting anything.
                if (running) reloadSettings()
                return START_NOT_STICKY
            }
            "cz.cyranix.PAUSE" -> {
                if (running) {
                    // Pausing empties the queue and hides every overlay, and resuming restarts
                    // reading, so no stale text shows after a pause.
                    paused = !paused
                    if (paused) {
                        clearQueue()
                        overlay?.hide()
                        dropObjective(); dropMenu(); dropCorner(); dropWorld(); dropPhone(); dropNotice()
                        dropTip()
                    }
                    else resetReading()      // po obnovení začít číst znovu
                    updateNotification()
                }
                return START_NOT_STICKY
            }
            "cz.cyranix.SNAPS" -> {
                if (running) SnapRecorder.toggle(this)
                return START_NOT_STICKY
            }
        }
        val demoMode = intent?.action == "cz.cyranix.START_DEMO"
        // Foreground is entered before the license and console checks, so a start that fails below
        // still posts the notification before stopSelf.
        startForegroundCompat(buildNotification())
        if (running) {
            // A repeated start only swaps the frame source when the mode changed; locks and the
            // loop are not acquired again.
            if (demoMode != demo) startSource(demoMode)    // za běhu přepnout zdroj
            return START_NOT_STICKY
        }
        startError = null
        // licence se ověří hned při startu služby
        if (!Prefs.license(this).canRun) {
            startError = "licence"
            stopSelf(); return START_NOT_STICKY
        }
        // konzoli je potřeba znát, leda že zapínáme demo, které síť nepotřebuje
        val con = Prefs.console(this)
        // Demo mode skips the console check.
        if (!demoMode && !Prefs.consoleReady(this)) {
            startError = if (con == Console.XBOX) "xbox" else "ps5"
            stopSelf(); return START_NOT_STICKY
        }
        setupScreenSize()
        val r = StreamReader(perf.captureWidth, perf.captureHeight)
        // The flag is true for demo and for every console except Xbox.
        if (!r.start(demoMode || con != Console.XBOX)) {
            startError = "video: ${r.lastError ?: "?"}"
            tp("ERROR|decoder|${r.lastError}")
            // The reader is not yet stored in the field, so it has to be stopped here.
            r.stop(); stopSelf(); return START_NOT_STICKY
        }
        reader = r
        TranslatorService.activeReader = r
        // síťové zámky: nenechat Wi-Fi uspat a držet odezvu připojení
        try {
            val wm = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            @Suppress("DEPRECATION")
            val lock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "TestPreklad")
            lock.acquire()
            wifiLock = lock
            // The low-latency Wi-Fi mode is requested only on Android 10 (API 29) and newer.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val lowLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_LOW_LATENCY, "TestPreklad:odezva")
                lowLock.acquire()
                lowLatencyLock = lowLock
            }
        } catch (e: Throwable) { Log.w("TestPreklad", "wifi lock", e) }
        // vlastní wakelock, aby procesor během překladu neusnul
        try {
            val pm = getSystemService(POWER_SERVICE) as PowerManager
            @Suppress("DEPRECATION")
            val wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CyraNix:preklad")
            // Without reference counting, one release frees the lock however many times it was
            // acquired.
            wl.setReferenceCounted(false)
            wl.acquire()
            wakeLock = wl
        } catch (e: Throwable) { Log.w("TestPreklad", "wake lock", e) }
        // Must follow storing the reader, since startSource returns early when reader is null.
        beginRunning()
        updateScreenDim()
        startSource(demoMode)
        return START_NOT_STICKY
    }

    /** Spustí zvolený zdroj rámců. */
    private fun startSource(demoMode: Boolean) {
        val r = reader ?: return
        // The old link and feeder are stopped first, so only one source feeds the reader.
        link?.stop(); link = null
        feeder?.stop(); feeder = null
        demo = demoMode
        xbox = false
        overlay?.hide()
        resetReading()
        r.clearFrames()
        when {
            demoMode -> {
                val f = DemoFeeder(perf.captureWidth, perf.captureHeight, r::feed, r::feedRaw) { r.decoded }
                f.start()
                feeder = f
                tp("SOURCE|demo")
            }
            Prefs.console(this) == Console.XBOX -> {
                // Without a console id the method returns with no source and xbox left false.
                val cid = XboxAccount.consoleId(this) ?: return
                val xl = XboxLink(applicationContext, cid, r, !NetInfo.isHandheld(this))
                xbox = true
                xl.start()
                link = xl
                tp("SOURCE|xbox")
            }
            else -> {
                val host = Prefs.ps5Host(this) ?: return
                // The flag is true for capture widths of 1920 and above, e.g. 1920x1080.
                val pl = Ps5Link(applicationContext, host, perf.captureWidth >= 1920, { r.needKey }, r::feed)
                pl.start()
                link = pl
                tp("SOURCE|ps5 ${host.ip}")
            }
        }
        updateNotification()
    }

    private fun beginRunning() {
        lastLicenseCheck = SystemClock.uptimeMillis()   // čas počítáme odsud, ne od startu procesu
        // stav pro diagnostiku – z logu hned vidno, proč překlad (ne)funguje
        tp("A11Y|" + (TitulkyAccessibility.instance != null))
        tp("START|video=${perf.captureWidth}x${perf.captureHeight}|interval=${perf.intervalMs}" +
            "|screen=${screenW}x${screenH}|eco=${perf.eco}|decoder=${reader?.decoderName}|lib=${Ps5Link.selfTest()}")
        lang = Prefs.lang(this)
        statsFor(this)
        loadCache()
        reloadSettings()
        // Set before launching the loop, so the loop starts in the running state.
        running = true
        paused = false
        statsStart = SystemClock.uptimeMillis()
        scope.launch { loop() }
        // Removing before posting keeps repeated calls from queuing a second copy of each tick.
        tvStatusHandler.removeCallbacks(gamesTick)
        tvStatusHandler.post(gamesTick)
        tvStatusHandler.removeCallbacks(usageTick)
        tvStatusHandler.post(usageTick)
    }

    private fun startTvStatus() {
        tvStatusHandler.removeCallbacks(tvStatusTick)
        tvStatusHandler.removeCallbacks(panelTick)
        tvStatusHandler.removeCallbacks(updateTick)
        // 30 * 60 * 1000 = 1,800,000 ms, i.e. 30 minutes.
        tvStatusHandler.postDelayed(updateTick, 30 * 60 * 1000L)
        // prodloužit vývojářský režim LG; chyba nevadí
        try { LgDevMode.renew(this) } catch (_: Throwable) {}
        when {
            // An existing TV sender takes precedence; the panel tick runs only for Android TV, and
            // other types get neither.
            tv != null -> tvStatusHandler.post(tvStatusTick)
            Prefs.tvType(this) == TvType.ANDROID -> tvStatusHandler.post(panelTick)
        }
    }
}
