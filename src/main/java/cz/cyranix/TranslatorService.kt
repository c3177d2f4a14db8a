package cz.cyranix

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.Rect
import android.net.ConnectivityManager
import android.net.Network
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Debug
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.util.DisplayMetrics
import android.util.Log
import android.view.WindowManager
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import cz.cyranix.core.AutoZone
import cz.cyranix.core.ButtonIcons
import cz.cyranix.core.Captions
import cz.cyranix.core.Console
import cz.cyranix.core.CornerPrompts
import cz.cyranix.core.CornerSpec
import cz.cyranix.core.CornerTracker
import cz.cyranix.core.DiagLog
import cz.cyranix.core.FrameSignature
import cz.cyranix.core.GameCatalog
import cz.cyranix.core.GameGuess
import cz.cyranix.core.GameMenu
import cz.cyranix.core.GameProfiles
import cz.cyranix.core.GameScreen
import cz.cyranix.core.Gender
import cz.cyranix.core.Glossary
import cz.cyranix.core.HelpTip
import cz.cyranix.core.I18n
import cz.cyranix.core.Lang
import cz.cyranix.core.LinkStatus
import cz.cyranix.core.MenuLine
import cz.cyranix.core.MenuSpec
import cz.cyranix.core.MenuTerms
import cz.cyranix.core.MenuTracker
import cz.cyranix.core.MenuView
import cz.cyranix.core.MenuWord
import cz.cyranix.core.NameColor
import cz.cyranix.core.NoticeTracker
import cz.cyranix.core.ObjectiveColors
import cz.cyranix.core.ObjectiveImperative
import cz.cyranix.core.ObjectivePart
import cz.cyranix.core.ObjectiveTracker
import cz.cyranix.core.OcrBlock
import cz.cyranix.core.OcrLine
import cz.cyranix.core.Perf
import cz.cyranix.core.PhoneCard
import cz.cyranix.core.PhoneFollow
import cz.cyranix.core.PhoneFreeSide
import cz.cyranix.core.PhoneMotion
import cz.cyranix.core.PhoneNotice
import cz.cyranix.core.PhoneRead
import cz.cyranix.core.PhoneScreen
import cz.cyranix.core.PhoneTracker
import cz.cyranix.core.PhoneZone
import cz.cyranix.core.Ps5
import cz.cyranix.core.QuickWords
import cz.cyranix.core.ReadFeed
import cz.cyranix.core.RecentLines
import cz.cyranix.core.ScreenLayout
import cz.cyranix.core.ScreenReads
import cz.cyranix.core.Segment
import cz.cyranix.core.ShowQueue
import cz.cyranix.core.SourceLang
import cz.cyranix.core.SpeakerColors
import cz.cyranix.core.SubtitleBackdrop
import cz.cyranix.core.SubtitleHistory
import cz.cyranix.core.SubtitleTracker
import cz.cyranix.core.TextBand
import cz.cyranix.core.TextLogic
import cz.cyranix.core.TextPolarity
import cz.cyranix.core.TranslationCache
import cz.cyranix.core.TvSender
import cz.cyranix.core.TvSettings
import cz.cyranix.core.TvType
import cz.cyranix.core.UsageStats
import cz.cyranix.core.WorldPrompt
import cz.cyranix.core.WorldPrompts
import cz.cyranix.core.WorldTracker
import cz.cyranix.core.Zone
import cz.cyranix.core.sms
import java.io.File
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.coroutineContext
import kotlin.math.abs
import kotlin.math.max
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Hlavní služba překladu.
 *
 * Translation service: OCR, translation and subtitle overlay.
 */
class TranslatorService : Service() {

    private var reader: StreamReader? = null
    /** Link to the console. */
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
    // ---- Stav pipelineu ----
    /**
     * With SupervisorJob, one failed translation coroutine does not cancel the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    @Volatile private var lang: Lang = Lang.CS
    private lateinit var usageTick: Runnable
    private lateinit var gamesTick: Runnable
    private lateinit var tvStatusTick: Runnable
    private lateinit var tvStatusHandler: Handler
    private lateinit var updateTick: Runnable
    private lateinit var panelTick: Runnable
    private var panelRows: List<Pair<String, String>>? = null
    @Volatile private var prompts        = false
    /** current screen layout; its zone follows autoZone. */
    @Volatile private var layout = ScreenLayout()   // rozložení oblastí obrazovky
    @Volatile private var debug   = false
    @Volatile private var glossary: Glossary? = null
    private val cache = TranslationCache()
    @Volatile private var onlySubtitles = true
    @Volatile private var autoFind     = true      // automatic subtitle zone
    /**
     * Frame size used to turn colour-request boxes into fractions.
     */
    // Rozměry snímku, vůči nimž se přepočítávají souřadnice z OCR
    // šířka celého zachyceného snímku
    private var capW = 1280  // capture frame size
    private var capH = 720      // výška celého zachyceného snímku
    private val autoZone = AutoZone()
    @Volatile private var deeplKey: String? = null   // null = bez DeepL
    @Volatile private var holdMs          = 0L
    internal val showQueue = ShowQueue<Shown>(0L)
    @Volatile private var fastRead        = false
    @Volatile private var onlyNewLines    = false
    /** Obarvovat slova úkolu barvami řečníků. */
    @Volatile private var objectiveColors = false
    /** source language of the recognised text. */
    @Volatile private var source: SourceLang = SourceLang.EN  // zdrojový jazyk
    @Volatile private var screen: GameScreen? = null
    @Volatile private var gameGuess: GameGuess? = null
    private var guessCatalog: GameCatalog? = null
    @Volatile private var whiteSubtitles = false
    @Volatile private var coloredSpeaker = false
    // speaker key → time of the last colour request
    private val colorAsked = HashMap<String, Long>()
    // --- rozpoznání herního menu ---
    @Volatile private var menuSpec: MenuSpec? = null
    @Volatile private var subtitleBackdrop: SubtitleBackdrop? = null
    private var sampleShown = false            // quick-sample line shown on the overlay
    @Volatile private var collectGame: String? = null
    private var hideAt = 0L
    private var menuShown = false
    @Volatile private var menuTracker: MenuTracker? = null
    // Last grays of the settings watch rects, compared to spot a change behind the settings menu.
    private var menuWatch: IntArray? = null
    // Pořadové číslo zobrazení úkolu; změna zneplatní rozpracovaný překlad
    @Volatile private var objectiveSeq = 0L
    @Volatile private var showOriginal = false
    @Volatile private var warmedLang: Lang? = null
    private var menuKey = ""        // signatura zobrazeného hlavního seznamu
    // Cache překladů textů menu (klíč: mluvčí + text).
    private val menuWords = ConcurrentHashMap<String, String>()
    private var menuDescKey = ""
    private val objectiveTracker = ObjectiveTracker()
    // Poslední řádky, které opravdu běžely na obrazovce.
    private val recentLines = RecentLines()
    @Volatile private var modelTries = 0
    /** Number of OCR runs, for the periodic PERF log line. */
    private var ocrRuns = 0
    /** tracks the subtitles across frames; reset through regionChanged() when the zone changes. */
    internal val tracker = SubtitleTracker(stableFrames = 3)
    private var lastLinkLogged: Ps5.Link? = null
    private var stallLogged = false
    private var lastFedSeen = 0L
    private var hiddenForOtherApp = false
    /** Last logged Wi-Fi band, to log band switches. */
    private var lastBand: String? = null
    private var ticksLogged = 0
    private var lastVideoLog = 0L
    // Prefetch cache of in-flight translations, keyed by the source text.
    private val inflight = ConcurrentHashMap<String, Deferred<List<Segment>?>>()
    private var lastImageStage: LinkStatus.Stage? = null
    private val IMAGE_STAGES: Set<LinkStatus.Stage> = setOf(LinkStatus.Stage.WAIT_IMAGE, LinkStatus.Stage.NO_IMAGE,
        LinkStatus.Stage.IMAGE, LinkStatus.Stage.STALLED)
    private var lastFedAt = 0L
    private var lastPerfLog = 0L
    /** Trvanie posledneho OCR (porovnava sa s WORLD_SLOW_MS). */
    @Volatile private var lastOcrMs = 0L
    private var ocrMsSum = 0L
    private var shows = 0
    /** signature of the last frame, cleared when the zone changes. */
    @Volatile private var lastSig: IntArray? = null
    // Rects sampled for the pause gate check.
    private val GATES: List<FloatArray> = GameMenu.PAUSE_GATE + GameMenu.MISSION_GATE        // oblasti pro vrátky (grayNow); přiřazuje se při konstrukci
    private var menuCheckAt = 0L
    // Set to force an immediate menu read.
    private var menuReadNow = false            // okamžité čtení (mimo interval)
    private var menuGateMissAt = 0L            // kdy naposled vrátky chytily, ale čtení nic nenašlo
    // Passed to showMenuList so a newer menu pass can supersede an older one.
    // zvedne se při dropMenu()
    @Volatile private var menuGen = 0          // generace — čtení se starší generací se zahodí
    private var menuFooterKey: String? = null  // signatura zobrazené patičky (null = nezobrazená)
    internal var showSeq = 0L
    internal val showLock = Any()
    private var cornerCheckAt = 0L
    private var cornerGate: IntArray? = null
    @Volatile private var cornerGen = 0          // zvedne se při novém načtení nastavení rohu
    @Volatile private var cornerJob: Job? = null
    /** Režim rohu z nastavení: 0 vypnuto, 1 navíc hledá ikony tlačítek. */
    @Volatile private var cornerMode = 0
    private var cornerReadAt = 0L
    /** Spec popisku rohu hry (z GameProfiles) — bez ní roh nespouštíme ani nekreslíme. */
    @Volatile private var cornerSpec: CornerSpec? = null
    @Volatile private var cornerTracker: CornerTracker = CornerTracker()
    @Volatile private var cornerRects: List<FloatArray> = emptyList()
    private val WORLD_SLOW_MS: Long = 400L
    @Volatile private var worldJob: Job? = null
    @Volatile private var worldOn = false
    /** generacia svetoveho regretera (po Reset sa stare vysledky nepouziju) */
    @Volatile private var worldGen = 0
    /** meno postavy -> zenska postava (Gender.F); nacitane z profilu */
    // Cizí jména v úkolu: oprava OCR (fixNames) a skloňování (accusative)
    @Volatile private var objCast: Map<String, Boolean> = emptyMap()
    @Volatile private var phoneSpec: CornerSpec? = null
    @Volatile private var phoneOn = false
    @Volatile private var phoneOver = false
    @Volatile private var phoneFree = false
    private val phoneFreeSide = PhoneFreeSide()
    @Volatile private var phoneFreeList = false
    private var worldCheckAt = 0L
    private var phoneCheckAt = 0L
    private var phoneGrid: IntArray? = null
    /** Cas, kedy bol pri pomalom OCR zobrazeny titulok. */
    @Volatile private var worldSubtitleAt = 0L
    @Volatile private var phoneShown = false   // result is on screen → read ~1.7 frames/s
    @Volatile private var worldTracker = WorldTracker()
    @Volatile private var phoneTracker = PhoneTracker()
    @Volatile private var phoneZone = PhoneZone(emptyList())
    @Volatile private var phoneRef: PhoneMotion.Profile? = null
    @Volatile private var phoneRefX = 0f
    @Volatile private var phoneRefY = 0f
    /** Posun zobrazeného čtení za pohybem obrazovky. */
    @Volatile private lateinit var phoneFollow: PhoneFollow
    @Volatile private var phoneBase: PhoneRead? = null
    @Volatile private var phoneFreeBase: FloatArray? = null
    @Volatile private var worldItems: List<Pair<String, WorldPrompt>> = emptyList()
    @Volatile private var phoneGen = 0
    @Volatile private var phoneJob: Job? = null
    private var phoneReadAt = 0L
    @Volatile private var phoneDiag: String? = null
    @Volatile private var phoneBlankImages: List<Bitmap?> = emptyList()
    @Volatile private var phoneFollowJob: Job? = null
    private var noticeGrid: IntArray? = null
    private var noticeReadAt = 0L
    private var noticeCheckAt = 0L
    @Volatile private var noticeJob: Job? = null
    @Volatile private var noticeItem: Pair<String, WorldPrompt>? = null
    private var frames = 0      // počet zachycených snímků
    // trvání posledního tiku v ms (uptimeMillis)
    private var lastMs = 0L
    private val collectSeen = HashMap<String, Set<String>>()
    /** luma buffer for TextBand, grown when too small. */
    private var bandPixels = IntArray(0)
    // Max. počet slov úkolu, u kterých se zjišťuje barva řečníka
    private val OBJ_WORDS: Int = 8
    private var screenReceiver: BroadcastReceiver? = null
    private var netCallback: ConnectivityManager.NetworkCallback? = null
    private var lastPresented: Shown? = null
    private val queueHandler = Handler(Looper.getMainLooper())
    private val queueTick = Runnable { pollQueue() }
    @Volatile private var lastModelRetry = 0L
    private var lastOcrText = ""
    internal var presentedSeq = 0L
    /** showSeq at the last hide; DeepL results of older subtitles are not shown after it. */
    @Volatile internal var hiddenSeq = 0L
    private var dimLock: PowerManager.WakeLock? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Initialised on every command, before any branch can log through tp.
        EventFile.init(this)
        // Zkouška překladu do logu TP_TEST (…--es selftest cs,de): jen ta, překlad se nespouští.
        intent?.getStringExtra("selftest")?.let { selfTest(it); return START_NOT_STICKY }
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

    /**
     * The translation self-test, its lines in the TP_TEST log: beside a running translation in the one
     * language asked for, Ps5SelfTestProbe (TR|), otherwise Ps5SelfTestLoop (TRL|) over the languages
     * given as codes separated by commas; none given means the chosen language.
     */
    private fun selfTest(codes: String) {
        val langs = codes.split(',').filter { it.isNotBlank() }.map { Lang.of(it.trim()) }.ifEmpty { listOf(Prefs.lang(this)) }
        scope.launch {
            if (running && langs == listOf(lang)) Ps5SelfTestProbe(lang, glossary)(this)
            else Ps5SelfTestLoop(langs, mapOf(Prefs.lang(this@TranslatorService) to Prefs.glossary(this@TranslatorService)))(this)
            if (!running) stopSelf()
        }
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
        tvStatusHandler.postDelayed(updateTick, UpdateNotifier.SERVICE_EVERY_MS)
        // prodloužit vývojářský režim LG; chyba nevadí
        try { LgDevMode.renew(this) } catch (_: Throwable) {}
        when {
            // An existing TV sender takes precedence; the panel tick runs only for Android TV, and
            // other types get neither.
            tv != null -> tvStatusHandler.post(tvStatusTick)
            Prefs.tvType(this) == TvType.ANDROID -> tvStatusHandler.post(panelTick)
        }
    }

    override fun onCreate() {
        super.onCreate()
        self = this
        // Periodic work while translating: the game list (which reloads a running service itself),
        // the daily usage ping, the status for the TV or the Android TV panel, and the update check.
        tvStatusHandler = Handler(Looper.getMainLooper())
        gamesTick = Runnable { GameListUpdate.maybeAuto(this) {}; tvStatusHandler.postDelayed(gamesTick, 2 * 60_000L) }
        usageTick = Runnable { UsagePing.maybe(this); tvStatusHandler.postDelayed(usageTick, 60 * 60_000L) }
        tvStatusTick = Runnable { tv?.sendStatus(TvStatus.message(this)); tvStatusHandler.postDelayed(tvStatusTick, 5_000L) }
        panelTick = Runnable {
            // Off: no panel; dynamic pins it while TvStatus is sticky, always while a row warns; else
            // the rows show at the start and on a change until the next tick or subtitle.
            val mode = Prefs.statusMode(this); val rows = if (mode == 0 || demo) null else TvStatus.rows(this)
            when {
                rows == null -> StatusPanel.unpin()
                if (mode == 2) rows.any { it.first == "pozor" } else TvStatus.sticky(this) -> StatusPanel.pin(this, rows)
                rows != panelRows -> StatusPanel.show(this, rows)
                else -> StatusPanel.unpin()
            }
            panelRows = rows
            tvStatusHandler.postDelayed(panelTick, 5_000L)
        }
        updateTick = Runnable { Thread({ UpdateNotifier.check(this) }, "tp-aktualizace").start(); tvStatusHandler.postDelayed(updateTick, UpdateNotifier.SERVICE_EVERY_MS) }
        // Setup failures are swallowed so the service still starts without remote hosting, network
        // logs or screen events.
        try {
            RemoteHost.start(this)
        } catch (_: Throwable) {}
        try {
            val cm = getSystemService(ConnectivityManager::class.java)
            val cb = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(n: Network) {
                    tp("NET|připojeno ${NetInfo.kind(this@TranslatorService)}")
                    Handler(Looper.getMainLooper()).postDelayed({ NetLogShare.refresh(this@TranslatorService) }, 4000)
                }
                override fun onLost(n: Network) { tp("NET|síť ztracena") }
            }
            cm.registerDefaultNetworkCallback(cb)
            netCallback = cb
        } catch (_: Throwable) {}

        try {
            val rx = object : BroadcastReceiver() {
                override fun onReceive(c: Context, i: Intent) {
                    val co = when (i.action) {
                        Intent.ACTION_SCREEN_OFF ->
                            if (NetInfo.isHandheld(this@TranslatorService)) "displej telefonu zhasl"
                            else "obrazovka zhasla (televize se uspává)"
                        Intent.ACTION_SCREEN_ON -> "obrazovka rozsvícena"
                        else -> i.action
                    }
                    tp("SCREEN|$co")
                }
            }
            val filter = IntentFilter()
            filter.addAction(Intent.ACTION_SCREEN_OFF)
            filter.addAction(Intent.ACTION_SCREEN_ON)
            registerReceiver(rx, filter)
            screenReceiver = rx
        } catch (_: Throwable) {}
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // Levels of 60 and above are the background trim levels, moderate and complete.
        if (level == TRIM_MEMORY_RUNNING_LOW || level == TRIM_MEMORY_RUNNING_CRITICAL || level >= 60)
            tp("MEM|systému dochází paměť (úroveň $level)")
    }

    override fun onLowMemory() {
        super.onLowMemory()
        tp("MEM|systému došla paměť")
    }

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

    override fun onBind(intent: Intent?): IBinder? = null

    /** What the overlay currently shows, with the on-screen box of the subtitle. */
    internal class Shown(
        val ov: SubtitleOverlay, val segs: List<Segment>, val original: String?,
        val top: Float, val bottom: Float, val left: Float, val right: Float, val lineH: Float,
        val en: String = ""
    )

    private fun reloadSettings() {
        val l = Prefs.lang(this)
        if (l != lang) {                       // language switched → save the previous cache, load the other one
            saveCache()
            cache.clear()
            lang = l
            loadCache()
        }
        layout = Prefs.layout(this)
        debug = Prefs.debug(this)
        onlySubtitles = Prefs.onlySubtitles(this)
        val wasAuto = autoFind
        autoFind = Prefs.autoZone(this)
        // Toggling auto detection discards the zone learned so far.
        if (autoFind != wasAuto) autoZone.reset()
        // While auto detection is on, the detected zone replaces the zone from the saved layout.
        if (autoFind) layout = layout.copy(autoZone.current)
        glossary = Prefs.glossary(this)
        source = Prefs.sourceLang(this)
        OfflineTranslator.source = source
        // Identity check: a replaced catalog instance drops what the previous GameGuess had
        // gathered.
        if (guessCatalog !== GameProfiles.catalog) { guessCatalog = GameProfiles.catalog; gameGuess = GameGuess() }
        screen = GameProfiles.of(Prefs.gameId(this)).screen
        prompts = GameProfiles.of(Prefs.gameId(this)).prompts
        val gid = Prefs.gameId(this)
        // Lines are never collected for the universal profile.
        collectGame = if (Prefs.collectLines(this) && gid != GameProfiles.UNIVERSAL.id) gid else null
        menuSpec = if (Prefs.gameMenu(this)) GameProfiles.of(Prefs.gameId(this)).menuSpec else null
        // Menu state from the previous profile must not leak into the new one.
        menuShown = false; menuKey = ""; menuDescKey = ""; menuWatch = null; menuWords.clear(); menuTracker = null
        coloredSpeaker = Prefs.coloredSpeaker(this)
        NameColor.profile = GameProfiles.of(Prefs.gameId(this)).colorsByKey
        // glossary changed → cached translations were built on the old terms → drop them
        val glSig = Prefs.glossarySignature(this)
        if (glSig != Prefs.savedGlossarySignature(this)) {
            cache.clear()
            // A failed delete is ignored; the in-memory cache is already empty.
            try { cacheFile().delete() } catch (_: Exception) {}
            // Stored so the cache is dropped once per glossary change, not on every reload.
            Prefs.setSavedGlossarySignature(this, glSig)
        }
        deeplKey = DeeplTranslator.activeKey(this)
        holdMs = Prefs.holdMs(this).toLong()
        showQueue.minMs = Prefs.minShowMs(this).toLong()
        fastRead = Prefs.fastRead(this)
        onlyNewLines = Prefs.onlyNewLines(this)
        objectiveColors = Prefs.objColors(this)
        clearQueue()                           // old lines of the previous session don't hang over
        recentLines.clear()
        showOriginal = Prefs.showOriginal(this)
        hideAt = 0
        // The old overlay is destroyed before a new one is built with the fresh settings.
        overlay?.destroy()

        if (Prefs.tvSend(this)) {
            // TvIdle is consulted only when no sender exists yet, so an existing sender is kept
            // across reloads.
            val fresh = if (tv == null) TvIdle.take() else null  // an idle sender, if one is waiting
            if (tv == null) {
                tv = (fresh ?: TvSender { tp("TV|$it") }).also { t -> // sender events go to the debug log
                    // remote settings announced by the TV → apply locally and reload
                    t.setOnAnnounce { kind ->
                        if (TvProfile.onAnnounce(this, kind))
                            // Posted to the main thread; running is checked when the post runs,
                            // because the service may have stopped by then.
                            Handler(Looper.getMainLooper()).post { if (running) reloadSettings() }
                    }
                    // settings changed from the TV
                    t.setOnChange { ch ->
                        Handler(Looper.getMainLooper()).post { if (running) applyTvChange(ch) }
                    }
                    // A sender taken from TvIdle is not started again here; only a newly created
                    // one is.
                    if (t !== fresh) t.start(asked = true)
                }
                activeTv = tv
            }
        } else { tv?.stop(); tv = null; activeTv = null }
        // Snapshot of the sender, so the overlay callbacks below stay bound to this instance even
        // if tv changes later.
        val t = tv
        startTvStatus()
        t?.sendSettings(TvLookPrefs.message(this))
        // Cleared before the new overlay is created so covered areas from the old one don't
        // persist.
        SubtitleOverlay.coverArea.clear()
        overlay = SubtitleOverlay(this, screenW, screenH, layout, Prefs.textSize(this), Prefs.opacity(this), debug,
            Prefs.coloredSpeaker(this), Prefs.TEXT_COLORS[Prefs.textColorIndex(this)], Prefs.boldText(this),
            Prefs.matchSize(this), Prefs.barPad(this), Prefs.origSp(this),
            Prefs.objSize(this), Prefs.objPos(this), Prefs.objBg(this), Prefs.gamePrompts(this), Prefs.coverAll(this),
            GameProfiles.of(Prefs.gameId(this)).colorsByKey,
            onSubtitle = t?.let { s -> { src, dst, boxes -> if (src == null) s.hide() else s.show(src, dst, boxes) } },
            onObjective = t?.let { s -> { txt -> s.sendObjective(txt) } },
            onMenuDesc = t?.let { s -> { txt -> s.sendMenuDesc(txt) } },
            onCorner = t?.let { s -> { info -> s.sendCorner(info) } },
            onWorld = t?.let { s -> { world -> s.sendWorld(world) } },
            onPhone = t?.let { s -> { msg -> s.sendPhone(msg) } },
            onMenuLabels = t?.let { s -> { labels -> s.sendMenuLabels(labels) } })
        loadCornerSettings()      // after the overlay
        loadWorldSettings()
        loadPhoneSettings()
        loadTipSettings()
        whiteSubtitles = GameProfiles.of(Prefs.gameId(this)).cornerSpec != null
        subtitleBackdrop = SubtitleBackdrop()
        objectiveTracker.reset(); objectiveSeq++
        resetReading()
        // Each reload gets a fresh retry budget for the model.
        modelTries = 0
        prepareModel(lang)
        updateNotification()
    }

    /**
     * Asks the reader for the colour of the first speaker name in the text that isn't settled yet.
     * A speaker is asked again only after 3 s (15 s once a colour has been learned).
     * The box is the name's range in the line; without one, the name's proportional share of the line.
     */
    private fun askNameColor(blocks: List<OcrBlock>, text: String, x0: Int, y0: Int) {
        val reader = reader ?: return
        val now = SystemClock.uptimeMillis()
        for (line in blocks.flatMap { it.lines }) {
            val speaker = TextLogic.splitSpeaker(line.text).speaker
            if (speaker == null || !text.contains(speaker)) continue
            val key = SpeakerColors.key(speaker)
            if (NameColor.settled(speaker)) continue
            val wait = if (NameColor.learned(speaker) != null) 15000 else 3000
            // A speaker never asked counts as asked at time 0, so the first request goes out at
            // once.
            if (now - (colorAsked[key] ?: 0L) < wait) continue
            colorAsked[key] = now
            val box = NameColor.nameBox(line, speaker) ?: run {
                // Fallback box when the name's range isn't found: the name plus one following
                // character, as a share of the line's width. E.g. "Ann" in a 20-character line
                // gives 4/20 = 0.2, so a 500 px wide line yields a 100 px box. maxOf(1, …) keeps
                // empty text from dividing by zero.
                val share = (speaker.length + 1).toFloat() / maxOf(1, line.text.length)
                intArrayOf(line.left, line.top, line.left + ((line.right - line.left) * share).toInt(), line.bottom)
            }
            val w = capW
            val h = capH
            // Box corners are shifted by the block offset (x0, y0) and divided by the capture
            // frame size, so the request carries fractions of the frame rather than pixels.
            reader.requestColor(StreamReader.ColorRequest(TextLogic.normalizeName(speaker),
                (x0 + box[0]).toFloat() / w, (y0 + box[1]).toFloat() / h,
                (x0 + box[2]).toFloat() / w, (y0 + box[3]).toFloat() / h))
            // At most one colour request per call; other speakers wait for a later frame.
            break
        }
    }

    /** Collects the finished colour: records it, logs it and passes a learned colour to the overlay. */
    private fun takeNameColor() {
        val reader = reader ?: return
        val (name, color, micros) = reader.colorResult ?: return
        // Cleared before recording so the same result is never processed twice.
        reader.colorResult = null
        NameColor.record(name, color, micros)
        // "-" is logged when there is no colour or it has no hex form.
        val hex = if (color != null) SpeakerColors.hex(color) ?: "-" else "-"
        tp("COLOR|$name|$hex|us=$micros")
        NameColor.learned(name)?.let { learned -> overlay?.learnColor(name, learned) }
    }

    /** Shows the quick-sample line while the quick panel is open. */
    private fun quickSample() {
        if (!QuickLook.open) return
        val ov = overlay ?: return
        // A real subtitle on screen is not overwritten; only the sample line itself may be
        // replaced.
        if (ov.isShown && !sampleShown) return
        ov.show(listOf(Segment(null, tx("qk_sample"))),
            if (showOriginal) "This is how the subtitle translation will look." else null, -1f, -1f)
        sampleShown = true
    }

    /** Hides the quick-sample line. */
    private fun quickSampleOff() {
        if (sampleShown) {
            overlay?.hide()
            sampleShown = false
        }
    }

    private fun applyTvChange(ch: TvSettings.Change) {        // change from the TV → local settings only
        TvLookPrefs.apply(this, ch)
        tp("TVSET|" + ch.javaClass.simpleName)
        reloadSettings()
    }

    private fun prepareModel(l: Lang) {
        modelTries++
        OfflineTranslator.ensureModel(l) { ok ->
        tp("MODEL|${l.code}|${if (ok) "ok" else "fail"}|pokus=$modelTries")
        // Retries only while the service runs and the language is unchanged, both checked again
        // when the delayed post fires. Together with the reset in reloadSettings this allows at
        // most 6 attempts per reload.
        if (!ok && running && l == lang && modelTries < 6)   // retry the model (up to 6 tries)
            Handler(Looper.getMainLooper()).postDelayed({ if (running && l == lang) prepareModel(l) }, 20_000)
        // Only the last warmed language is remembered, so switching A → B → A warms A again.
        if (ok && warmedLang != l) { warmedLang = l; scope.launch { warmModel(l) } }   // warm up once per language
        }
    }

    private fun buildNotification(): Notification {
        val ui = Prefs.uiLang(this)
        val mgr = getSystemService(NotificationManager::class.java)
        // Creating an existing channel again does not duplicate it, so this is safe on every
        // rebuild.
        mgr.createNotificationChannel(
            NotificationChannel("test_preklad", "CyraNix", NotificationManager.IMPORTANCE_LOW)
        )
        // Each action uses its own request code (1, 2, 4; 3 for the activity), so the
        // PendingIntents don't collapse into one.
        fun pi(action: String, code: Int) = PendingIntent.getService(
            this, code,
            Intent(this, TranslatorService::class.java).setAction(action),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val openApp = PendingIntent.getActivity(
            this, 3, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val b = Notification.Builder(this, "test_preklad")
            .setContentTitle(I18n.t(ui, if (paused) "n_paused" else "n_running"))
            .setContentText(I18n.t(ui, "n_text"))
            .setSmallIcon(R.drawable.ic_notify)
            .setContentIntent(openApp)
            .setOngoing(true)
            .addAction(Notification.Action.Builder(null, I18n.t(ui, if (paused) "b_resume" else "b_pause"), pi("cz.cyranix.PAUSE", 2)).build())
            .addAction(Notification.Action.Builder(null, I18n.t(ui, "b_stop"), pi("cz.cyranix.STOP", 1)).build())
        if (SnapRecorder.active || NetLogShare.active(this) || Prefs.snapButton(this)) { // snapshot start/stop action
            b.addAction(Notification.Action.Builder(null,
                I18n.t(ui, if (SnapRecorder.active) "sn_n_stop" else "sn_n_start"),
                pi("cz.cyranix.SNAPS", 4)).build())
        }
        return b.build()
    }

    private fun updateNotification() {                       // refresh the running notification
        // Same id 1 as startForeground, so this replaces the foreground notification in place.
        // Errors are ignored.
        try { getSystemService(NotificationManager::class.java).notify(1, buildNotification()) } catch (_: Exception) {}
    }

    private fun startForegroundCompat(n: Notification) {
        // From API 29 the foreground service type is passed explicitly.
        if (Build.VERSION.SDK_INT >= 29) startForeground(1, n, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        else startForeground(1, n)
    }

    private fun setupScreenSize() {
        val wm = getSystemService(WindowManager::class.java)
        // Both branches read the full display size, including system bars.
        if (Build.VERSION.SDK_INT >= 30) {
            val b = wm.maximumWindowMetrics.bounds
            screenW = b.width(); screenH = b.height()
        } else {
            val dm = DisplayMetrics()
            @Suppress("DEPRECATION")
            wm.defaultDisplay.getRealMetrics(dm)
            screenW = dm.widthPixels; screenH = dm.heightPixels
        }
        // Fallback if screen size detection fails — 1080p.
        if (screenW <= 0 || screenH <= 0) { screenW = 1920; screenH = 1080 }
    }

    private fun resetReading() { tracker.reset(); lastSig = null; inflight.clear() }

    private fun watchLink(now: Long) {
        val rd = reader ?: return
        if (now - lastVideoLog > 5000) {
            lastVideoLog = now
            checkWifiBand()
            if (ticksLogged++ < 400) tp(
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
        if (stall > Ps5.NET_STALL_LOG_MS && !stallLogged) {
            stallLogged = true
            tp("PS5|stall: z konzole nic nepřichází ${stall / 1000} s, síť=${NetInfo.kind(this)}")
        } else if (stall < Ps5.NET_STALL_LOG_MS && stallLogged) {
            stallLogged = false
            tp("PS5|stall: data zase chodí")
        }
        when (Ps5.watchdog(l.connectedForMs, idle, stall)) {
            Ps5.Watchdog.DECODER -> l.restart("no video")
            Ps5.Watchdog.NETWORK -> l.restart("no data")
            Ps5.Watchdog.OK -> {}
        }
    }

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

    // Leží střed řádku (posunutý o x, y) v některém z normalizovaných vyloučených rohů?
    private fun inCorner(x: Int, service: TranslatorService, y: Int, excl: List<FloatArray>, l: OcrLine): Boolean {
        // The offsets x and y place the line's crop-relative centre in the full frame, and
        // dividing by capW/capH gives 0..1 coordinates to compare with the excluded corners.
        val mx: Float  = ((x + (l.left + l.right) / 2f) / service.capW);
        val my: Float  = ((y + (l.top + l.bottom) / 2f) / service.capH);
        // Each corner is widened by 0.01 on the left, top and bottom, and by 0.02 on the right.
        return excl.any { e ->
            mx >= e[0] - 0.01f && mx <= e[2] + 0.02f &&
                    my >= e[1] - 0.010f && my <= e[3] + 0.01f
        }
    }

    // z textových bloků OCR zahodí tmavý text na světlém (UI telefonu) a text ze scény, pokud jsou titulky bílé
    private fun withoutPhone(blocks: List<OcrBlock>, crop: Bitmap): List<OcrBlock> {
        if (!whiteSubtitles || blocks.isEmpty()) return blocks
        // Whenever whiteSubtitles is true, subtitleBackdrop must already be set, or this throws.
        val bd = subtitleBackdrop!!
        var skippedPhone = 0
        var skippedScene = 0
        // per-řádek zbarvení: tmavé řádky přeskočí, světlé necháme vyhodnotit scéně.
        // Podklad se sbírá v téže smyčce.
        val tagged = blocks.map { block ->
            block.lines.mapNotNull { l ->
                val gr = lineGrays(crop, l)
                if (TextPolarity.darkOnLight(gr)) {
                    skippedPhone++; null
                } else {
                    val t = TextLogic.clean(l.text)
                    val named = TextLogic.splitSpeaker(t).speaker != null
                    // Řádek se jménem mluvčího je jistě titulek — z něj se učí podklad.
                    if (named) bd.learn(SubtitleBackdrop.median(gr), t)
                    Triple(l, gr, named || Captions.isLine(t) || t.startsWith("["))
                }
            }
        }
        val kept = tagged.map { line -> OcrBlock(line.mapNotNull { (l, gr, safe) ->
            // bezpečný řádek (titulek) se jako scéna neposuzuje
            val scene = !safe && bd.sceneText(gr, l.text.split(' ').count { it.any(Char::isLetter) })
            if (scene) { skippedScene++; null } else l
        }) }.filter { it.lines.isNotEmpty() }
        if (skippedPhone > 0) tp("PHONE|vynechano $skippedPhone")
        if (skippedScene > 0) tp("SCENE|vynechano $skippedScene|podklad=${if (bd.boxed) 1 else 0}")
        return kept
    }

    // vzorky jasu (šedi) v obdélníku řádku
    private fun lineGrays(bitmap: Bitmap, l: OcrLine): IntArray {
            val x0: Int  = l.left.coerceIn(0, bitmap.width - 1)
            val x1: Int  = l.right.coerceIn(x0 + 1, bitmap.width)
            val y0: Int  = l.top.coerceIn(0, bitmap.height - 1)
            val y1: Int  = l.bottom.coerceIn(y0 + 1, bitmap.height)
            // The step aims for about 48 samples across and 10 down, and is never below one pixel.
            val sx: Int  = maxOf(1, (x1 - x0) / 48)
            val sy: Int  = maxOf(1, (y1 - y0) / 10)
            val g: ArrayList<Int> = ArrayList(500)
            var y = y0
            while (y < y1) {
                var x = x0
                while (x < x1) {
                    val c: Int = bitmap.getPixel(x, y)
                    val r: Int  = (c shr 16) and 0xFF
                    val gg: Int  = (c shr 8) and 0xFF
                    val b: Int  = c and 0xFF
                    // Brightness is weighted 0.3 red, 0.6 green and 0.1 blue, so pure green
                    // (0,255,0) gives 153.
                    g.add((r * 3 + gg * 6 + b) / 10) ; x += sx
                }
                y += sy
            }
            return g.toIntArray()
    }

    //p90 brightness v dané oblasti menu crop.
    private fun brightP90(c: StreamReader.MenuCrop, r: Rect): Int {
        val x0: Int  = r.left.coerceIn(0, c.w - 1)
        val x1: Int  = r.right.coerceIn(x0 + 1, c.w)
        val y0: Int  = r.top.coerceIn(0, c.h - 1)
        val y1: Int  = r.bottom.coerceIn(y0 + 1, c.h)
        val hist: IntArray  = IntArray(256); var n = 0
        val sx: Int  = maxOf(1, (x1 - x0) / 48)
        val sy: Int  = maxOf(1, (y1 - y0) / 10)
        var y = y0
        while (y < y1) {
            var x = x0
            while (x < x1) { hist[c.gray[y * c.w + x].toInt() and 0xFF]++; n++ ; x += sx }
            y += sy
        }
        if (n == 0) return -1
        // This is the number of brightest samples to skip, rounded up. With n=100 it is 10, and
        // with n=7 it is 1.
        var need: Int  = n - n * 9 / 10
        for (v in 255 downTo 0) { need -= hist[v]; if (need <= 0) return v }
        return 0
    }

    // Přeloží krátký text menu, volitelně vylepšený přes DeepL; bez překladu vrátí původní text.
    private suspend fun menuTranslate(text: String, deepl: Boolean = true, speaker: String? = null): String {
        val key = if (speaker == null) text else "$speaker\u0001$text"
        menuWords[key]?.let { return it }
        val segs = try {
            translateSegments(text, speakerHint = speaker)
        } catch (e: Exception) { null }
        // DeepL is only tried when local segments exist. If tryStart refuses or the fetch passes
        // 2.5 s, the local segments are used alone.
        val boosted = if (segs != null && deepl) deeplKey?.let { k ->
            DeeplTranslator.plan(k, lang, text, glossary, source)?.let { plan ->
                (DeeplTranslator.cached(plan)
                    ?: if (DeeplTranslator.tryStart()) withTimeoutOrNull(2500) { DeeplTranslator.fetch(plan) }?.texts
                    else null)?.let { DeeplTranslator.merge(segs, plan, it, speaker) }
            }
        } else null
        val src = boosted ?: segs
        var cs = if (src != null) TextLogic.joinSegments(src)?.replace('\n', ' ') ?: text else text
        // Past 300 entries the whole cache is dropped, not just the oldest entries.
        if (menuWords.size > 300) menuWords.clear()
        // An untranslated fallback is cached too, so the same text is not retried until the next
        // clear.
        menuWords[key] = cs
        return cs
    }

    private fun meanGray(c: StreamReader.MenuCrop, r: Rect): Int {
        val x0: Int  = r.left.coerceIn(0, c.w - 1)
        val x1: Int  = r.right.coerceIn(x0 + 1, c.w)
        val y0: Int  = r.top.coerceIn(0, c.h - 1)
        val y1: Int  = r.bottom.coerceIn(y0 + 1, c.h)
        // The grid is about 40 by 6 samples.
        val sx: Int  = maxOf(1, (x1 - x0) / 40)
        val sy: Int  = maxOf(1, (y1 - y0) / 6)
        var sum = 0L; var n = 0
        var y = y0
        while (y < y1) { var x = x0; while (x < x1) { sum += c.gray[y * c.w + x].toInt() and 0xFF; n++ ; x += sx }; y += sy }
        return if (n == 0) 0 else (sum / n).toInt()
    }

    // p95 brightness v oblasti = jas špiček textu
    private fun peakGray(c: StreamReader.MenuCrop, r: Rect): Int {
        val x0: Int  = r.left.coerceIn(0, c.w - 1)
        val x1: Int  = r.right.coerceIn(x0 + 1, c.w)
        val y0: Int  = r.top.coerceIn(0, c.h - 1)
        val y1: Int  = r.bottom.coerceIn(y0 + 1, c.h)
        val sx: Int  = maxOf(1, (x1 - x0) / 30)
        val sy: Int  = maxOf(1, (y1 - y0) / 8)
        val hist: IntArray  = IntArray(256)
        var n = 0
        var y = y0
        while (y < y1) {
            var x = x0
            while (x < x1) {
                hist[c.gray[y * c.w + x].toInt() and 0xFF] += 1
                n += 1
                x += sx
            }
            y += sy
        }
        if (n == 0) return -1
        // The top 5% of samples are skipped, so n=100 gives 5.
        var target: Int  = n - n * 95 / 100
        for (v in 255 downTo 0) {
            target -= hist[v]
            if (target <= 0) return v
        }
        return 0
    }

    // Hlavní tik: kontrola menu, zdroje hlášek, pak OCR oblasti READ.
    private suspend fun tick(now: Long) {
        val ov = this.overlay ?: return

        val inMenu = checkMenu(now, ov)
        reader?.eager = inMenu || SnapRecorder.active     // stream jede plnou rychlostí jen v menu / při nahrávání
        if (inMenu) {
            // lastMs is set on both exit paths, so it also covers ticks spent only on the menu
            // check.
            lastMs = SystemClock.uptimeMillis() - now  // všechno ostatní se tady pozastavuje
            return
        }
        startCorner(now, ov)
        startWorld(now, ov)
        startPhone(now, ov)
        startNotice(now, ov)
        startTip(now, ov)
        // Čtení = READ obdélník
        val r: Zone = layout.read
        // If grab returns null, this tick neither counts a frame nor updates lastMs.
        val crop: StreamReader.Crop = reader?.grab(r.left, r.top, r.right, r.bottom) ?: return
        frames += 1
        // These must be updated before process, because inCorner normalizes by them. Until the
        // first grab they keep 1280×720.
        capW = crop.fullW; capH = crop.fullH      // pro mapování textu na souřadnice obrazovky

        process(crop, ov)
        lastMs = SystemClock.uptimeMillis() - now
    }

    /** collect this frame's runtime lines into the game's corpus. */
    private fun collectLines(en: List<Segment>) {
        val game = collectGame ?: return
        if (demo) return
        for (t in en) {
            // Prompt segments are stored without a speaker, as kind "pokyn".
            if (t.prompt) LineCollector.add(this, game, source.code, null, t.body, "pokyn")
            else LineCollector.add(this, game, source.code, t.speaker, t.body)
        }
    }

    /**
     * ulozi nove neprazdne texty do korpusu hry.
     * dedupuje proti poslednimu obrazu stejneho slotu a neuklada se pri demo.
     */
    private fun collectTexts(kind: String, texts: List<String?>, slot: String = kind) {
        val game = collectGame ?: return
        if (demo) return
        // Nulls and blank strings are dropped, and the set collapses duplicates within the frame.
        val clean = texts.mapNotNull { it?.trim()?.takeIf { t -> t.isNotEmpty() } }.toSet()
        // put swaps in this frame's set and returns the slot's previous one in a single locked
        // step. A text is stored only if it was absent last frame, so a text that vanishes and
        // then returns is stored again.
        val prev = synchronized(collectSeen) { collectSeen.put(slot, clean) } ?: emptySet()
        for (t in clean) {
            if (t !in prev) LineCollector.add(this, game, source.code, null, t, kind)
        }
    }

    private fun zoneChanged() {
        val z = autoZone.learned
        val zone = if (z == null) "scan" else "learned ${z.top}-${z.bottom}"
        tp("ZONE|$zone")
        layout = layout.copy(read = autoZone.current)
        overlay?.layout = layout
        // The old signature belonged to the previous zone, so the next frame must not be compared
        // against it.
        lastSig = null
        tracker.regionChanged()
    }

    /** prevede jeden OCR vysledek do mezireprezentace (souradnice / k + posun), bez ML Kit typu v core. */
    private fun toBlocks(t: Text, k: Float, dx: Int = 0, dy: Int = 0): List<OcrBlock> =
        t.textBlocks.map { block ->
            OcrBlock(
                block.lines.mapNotNull { ln ->
                    val b = ln.boundingBox ?: return@mapNotNull null
                    val words = ln.elements.mapNotNull { e ->
                        val bb = e.boundingBox ?: return@mapNotNull null
                        OcrLine(
                            e.text,
                            (bb.left / k).toInt() + dx,
                            (bb.top / k).toInt() + dy,
                            (bb.right / k).toInt() + dx,
                            (bb.bottom / k).toInt() + dy
                        )
                    }
                    // Coordinates go back to the original scale, then shift by the offset. For
                    // example, k = 2, left = 100, dx = 10 gives 60. Lines without a box are
                    // dropped.
                    OcrLine(
                        ln.text,
                        (b.left / k).toInt() + dx,
                        (b.top / k).toInt() + dy,
                        (b.right / k).toInt() + dx,
                        (b.bottom / k).toInt() + dy,
                        words
                    )
                }
            )
        }

    /** 8-bit luma of the cropped bitmap, then TextBand.find over it. */
    private fun textBand(crop: Bitmap): TextBand.Band? {
        val w = crop.width; val h = crop.height
        // The buffer is reused across frames and only ever grows. Entries past w * h are stale, so
        // only the first w * h go through the luma loop.
        if (bandPixels.size < w * h) bandPixels = IntArray(w * h)
        crop.getPixels(bandPixels, 0, w, 0, 0, w, h)
        for (i in 0 until w * h) {
            val p = bandPixels[i]
            val r = (p shr 16) and 255; val g = (p shr 8) and 255; val b = p and 255
            // The weights sum to 256, so the shift divides exactly and white stays 255. For
            // example, (255, 255, 255) gives 255 * 256 shr 8 = 255.
            bandPixels[i] = (r * 77 + g * 150 + b * 29) shr 8   // 0..255
        }
        return TextBand.find(bandPixels, w, h)
    }

    // This part of the TranslatorService class holds the menu check: it reads the screen,
    // matches the menu, and updates the menu overlay.
    // Members used here that are declared in other parts:
    //   private fun getRecognizer(): TextRecognizer
    //   fun tp(msg: String)
    //   private fun resetReading()
    //   private fun gate(g: IntArray): Boolean
    //   private suspend fun menuFast(now: Long, ov: SubtitleOverlay, spec: MenuSpec, tracker: MenuTracker)
    //   private fun dropMenu()
    //   private fun menuLabelsOk(): Boolean
    //   private fun dropPhone()
    //   private fun dropWorld()
    //   private fun dropNotice()
    //   private fun dropTip()
    //   private fun dropCorner()
    //   private suspend fun menuTranslate(text: String, flag: Boolean, extra: String? = null): String
    //   private fun meanGray(c: StreamReader.MenuCrop, rect: Rect): Int
    //   private fun peakGray(c: StreamReader.MenuCrop, rect: Rect): Int
    //   private fun collectTexts(kind: String, list: List<String?>, slot: String)
    //   private fun dropObjective()
    //   private fun clearQueue()
    //   private suspend fun showMenuList(view: MenuView, spec: MenuSpec, ov: SubtitleOverlay, gen: Int)

    private suspend fun checkMenu(now: Long, ov: SubtitleOverlay): Boolean {
        val spec = menuSpec ?: return false
        val tracker = menuTracker ?: MenuTracker(spec).also { menuTracker = it }
        if (menuShown) menuFast(now, ov, spec, tracker)
        var byGate = false                     // výzvu vyvolaly vrátky
        if (!menuShown && now - menuGateMissAt > 3000 && now - menuCheckAt >= 300) {
            // vrátky nejvýš ≈ 3× za sekundu; 3 s po čtení, které nic nenašlo, mlčí
            val grays = reader?.grayNow(GATES)
            if (grays != null && gate(grays)) { byGate = true; menuReadNow = true }
        }
        // Unless a read is forced, reads are spaced 400 ms apart while the menu is shown and 1500
        // ms apart otherwise.
        if (!menuReadNow && now - menuCheckAt < (if (menuShown) 400 else 1500)) return menuShown
        // menu není zobrazené a overlay něco ukazuje → číst jen, když chytily vrátky
        if (!menuShown && ov.isShown && !byGate) return false
        val shown = if (menuShown) tracker.view else null
        val settings = shown?.kind == "settings"
        // A shown menu is grabbed at full scale and a search at 0.6. With no frame, the current
        // state is kept.
        val crop = reader?.grabMenu(if (menuShown) 1f else 0.6f) ?: return menuShown
        // The generation is captured before the first suspension so that every later check
        // compares against the reading's own start.
        val gen = menuGen
        menuCheckAt = now; menuReadNow = false
        val text = try {
            getRecognizer().process(InputImage.fromBitmap(crop.bmp, 0)).await()
        } catch (t: Exception) { return menuShown }
        val lines = text.textBlocks.flatMap { it.lines }.mapNotNull { line ->
            val b = line.boundingBox ?: return@mapNotNull null
            MenuLine(line.text, b.left, b.top, b.right, b.bottom,
                meanGray(crop, b),
                line.elements.mapNotNull { el ->
                    val eb = el.boundingBox ?: return@mapNotNull null
                    val band = GameMenu.under(eb.top, eb.bottom)
                    MenuWord(el.text, eb.left, eb.top, eb.right, eb.bottom,
                        meanGray(crop, Rect(eb.left, band[0], eb.right, band[1])),
                        if (eb.top < crop.fullH * 0.12f) peakGray(crop, eb) else -1) // -1 = mimo horní pás snímku
                }
            )
        }
        // The recognizer call suspends, so a newer generation or a pause may have come in
        // meanwhile; this stale reading is dropped and reports no menu.
        if (paused || gen != menuGen) return false
        // průměrná šeď každého sloupce snímku v pásu řádků y0 až y1
        val colsFor: (Int, Int) -> IntArray = { y0, y1 ->
            val top = y0.coerceIn(0, crop.h - 1)
            val bot = y1.coerceIn(top + 1, crop.h)
            IntArray(crop.w) { x ->
                var sum = 0
                // The byte is masked to read it as 0–255. Rows are stored one after another, w
                // pixels each.
                for (y in top until bot) sum += crop.gray[crop.w * y + x].toInt() and 0xFF
                sum / (bot - top)
            }
        }
        val (view, rebuilt) = tracker.update(
            GameMenu.read(lines, crop.fullW, crop.fullH, spec,
                settings, colsFor), now, now)
        // A gate hit that finds no menu silences the gates for 3 s (see the menuGateMissAt check
        // in checkMenu), so a false trigger cannot force a full read three times a second.
        if (byGate && view == null) menuGateMissAt = now
        if (view == null) {
            if (menuShown) {
                dropMenu()
                tp("MENU|off|${lines.take(10).joinToString(" / ") { it.text.take(30) }}")
            }
            return false                       // herní menu není
        }
        // Other cards and queued reading are dropped only when the menu first appears.
        if (!menuShown) {
            // menu se právě objevilo → shodit čtení, frontu a ostatní karty
            resetReading(); dropObjective(); clearQueue(); dropCorner()
            dropWorld(); dropPhone(); dropNotice(); dropTip()
        }
        menuShown = true; hideAt = 0
        if (rebuilt || view.listKey != menuKey) showMenuList(view, spec, ov, gen)
        // showMenuList suspends, so the generation is checked again before the description is
        // drawn.
        if (gen != menuGen) return false

        // popis se ukazuje jen u pohledů settings a photo
        if (view.kind != "settings" && view.kind != "photo") {
            if (menuDescKey.isNotEmpty()) {
                menuDescKey = ""
                ov.hideMenuDesc()
            }
        } else {
            // Both keys form one signature, so a change in either one redraws the description.
            val key = view.descKey + "#" + view.listOnlyKey
            if (key != menuDescKey) {
                menuDescKey = key
                val dBox = view.descBox
                if (dBox != null && (view.title != null || view.description != null)) {
                    val titleCs = view.title?.let { spec.word(lang, it) ?: MenuTerms.fix(menuTranslate(it, false), lang) }?.uppercase(Locale.forLanguageTag(lang.code))
                    val bodyCs = view.description?.let { spec.word(lang, it) ?: spec.cover(lang, it)?.map { (tok, cov) -> cov ?: MenuTerms.fix(menuTranslate(tok, false), lang) }?.joinToString(" ") ?: MenuTerms.fix(menuTranslate(it, false), lang) }
                    view.description?.let { tp("MENU|popis|${view.title}|" + it.take(160)) }
                    if (paused || gen != menuGen) return false
                    val opts = view.list.map { spec.word(lang, it) ?: MenuTerms.fix(menuTranslate(it, false), lang) }
                    if (paused || gen != menuGen) return false
                    ov.showMenuDesc(titleCs, bodyCs, dBox, view.descLine,
                        titleBox = view.titleBox, titleLine = view.titleLine,
                        opts = opts, optsBox = view.listBox, listStep = view.listStep)
                    collectTexts("menu", listOf(view.title, view.description) + view.list, "menu-popis")
                } else ov.hideMenuDesc()
            }
        }
        // patička: slovo z GameMenu.footerWord, jinak překlad, velkými písmeny v locale;
        // při nezměněné signatuře se nepřekresluje
        val key = view.footer.joinToString("|") { it.first }
        // The initial null makes the first empty footer still hide and clear the labels.
        if (key == menuFooterKey) return true
        menuFooterKey = key
        if (key.isEmpty()) {
            ov.hideMenuFooter(); ov.showMenuLabels(1, emptyList()); return true
        }
        val tag = Locale.forLanguageTag(lang.code)
        val labels = view.footer.map { (iid, cx) ->
            (GameMenu.footerWord(lang.code, iid)
                ?: menuTranslate(iid.lowercase().replaceFirstChar { it.uppercase() }, false)).uppercase(tag) to cx
        }
        if (paused || gen != menuGen) return false
        if (menuLabelsOk()) ov.showMenuLabels(1, GameMenu.footerLabels(view.footer,
            labels.map { it.first }, view.kind == "settings",
            spec.layout.footerRight))
        else ov.showMenuFooter(labels)
        collectTexts("menu", view.footer.map { it.first }, "menu-paticka")
        return true
    }

    // Menu detection: samples screen regions, decides whether the pause or settings menu is showing,
    // and hands the resulting menu view to the menu display routine.

    // The first PAUSE_GATE.size values are checked by the pause gate, the rest by the mission gate.
    private fun gate(g: IntArray): Boolean {
        val size = GameMenu.PAUSE_GATE.size
        // Too few grays to fill the pause slice means the gate check fails.
        if (g.size < size) return false
        val pause = g.copyOfRange(0, size)
        return GameMenu.pauseGate(pause) || GameMenu.missionGate(g.copyOfRange(size, g.size), pause)
    }

    private suspend fun menuFast(now: Long, ov: SubtitleOverlay, spec: MenuSpec, tracker: MenuTracker) {
        if (tracker.view?.kind == "pause") reader?.grayNow(GATES)?.let { tracker.gate(gate(it), now) }
        val rects = tracker.sampleRects()
        val settings = tracker.view?.kind == "settings"
        // side panel of the pause menu: only rects with at least four coordinates, and only if two or more remain
        val sideAll = tracker.view?.takeIf { it.kind == "pause" }?.side?.let(GameMenu::sideRects).orEmpty()
        val sideIdx = sideAll.indices.filter { sideAll[it].size >= 4 }
        val side = if (sideIdx.size >= 2) sideIdx.map { sideAll[it] } else emptyList()
        if (rects.isEmpty() && !settings && side.isEmpty()) {   // nothing to sample
            if (tracker.vanishing(now)) menuReadNow = true
            return
        }
        val ofs = if (settings) GameMenu.WATCH else emptyList()
        val g = reader?.sampleGray(rects + ofs + side) ?: return   // menu rects + watch rects + side rects
        var view: MenuView? = null
        if (side.isNotEmpty()) {
            // The side grays are the tail of the sample; pick indexes the filtered list and is
            // mapped back through sideIdx to a position in sideAll, or -1 when nothing is picked.
            val pick = GameMenu.selected(g.copyOfRange(g.size - side.size, g.size).toList())
            val r = tracker.side(if (pick >= 0) sideIdx[pick] else -1, now)
            view = r.view.takeIf { r.changed }   // view only when the side selection changed
        }
        if (tracker.vanishing(now)) menuReadNow = true
        if (settings) {
            // Side rects are sampled only for a pause view and watch rects only for a settings
            // view, so the tail after the menu rects holds just the watch grays.
            val w = g.copyOfRange(rects.size, g.size)
            val before = menuWatch
            if (before == null || GameMenu.watchChanged(before, w)) {
                // The first watch sample only sets a baseline; a read is forced only on a later
                // change.
                if (before != null) menuReadNow = true
                menuWatch = w
            }
        }
        if (rects.isEmpty()) {
            if (view != null) showMenuList(view, spec, ov, menuGen)
            return
        }
        val (fastView, fastChanged) = tracker.fast(g.copyOfRange(0, rects.size), now)
        var v = fastView
        if (side.isNotEmpty()) {   // keep the side selection in step with the current view
            tracker.side(tracker.view?.sideSel ?: -1, now)
        }
        // a side change supersedes the fast result
        if (view != null) v = tracker.view
        val fired = fastChanged || view != null
        if (tracker.vanishing(now)) menuReadNow = true
        // The menu is shown only when the fast pass or the side selection changed.
        if (v == null || !fired) return
        showMenuList(v, spec, ov, menuGen)
        if (settings) menuReadNow = true
    }

    private suspend fun showMenuList(
        view: MenuView,
        spec: MenuSpec,
        overlay: SubtitleOverlay,
        gen: Int,
    ) {
        menuKey = view.listKey
        // Jazyk a režim štítků se berou jednou na začátku, překlad může trvat.
        val lang = this.lang
        val labelsOk = menuLabelsOk()

        if (view.kind != "pause" && view.kind != "photo") {
            // Záložkové menu: vybraná záložka a popisky ovládání.
            val rect = view.rects.getOrNull(view.selected)
            val pl = GameMenu.tabPlace(rect)
            val header = view.items.getOrNull(view.selected)
                ?.let { word -> spec.word(lang, word) ?: menuTranslate(word, false) }
                ?.uppercase(Locale.forLanguageTag(lang.code))
            val controlLocale = Locale.forLanguageTag(lang.code)
            val controls = view.controls.map { (name, _, _) ->
                (spec.word(lang, name) ?: menuTranslate(GameMenu.titleCase(name), false))
                    .uppercase(controlLocale)
            }
            // Menu se mezitím mohlo zavřít nebo změnit.
            if (paused || gen != menuGen) return
            // Queued subtitles are dropped and showSeq is bumped under the same lock, so the two
            // change together.
            synchronized(showLock) {
                showQueue.clear()
                if (labelsOk) {
                    overlay.hide()
                    overlay.showMenuLabels(
                        0,
                        listOfNotNull(GameMenu.tabLabel(rect, header)) +
                            GameMenu.controlLabels(view.controls, controls),
                    )
                } else {
                    // Without both a header and a place, the overlay is hidden instead of left
                    // showing older text.
                    if (header != null && pl != null) {
                        overlay.show(listOf(Segment(null, header, center = true)), null,
                            -1f, -1f, box = pl.first, step = pl.second.toFloat())
                    } else overlay.hide()
                }
                showSeq++
            }
        } else {
            // Pauza / fotoalbum: položky, hlavička a boční seznam.
            val keysExact = view.kind == "photo"
            val items = view.items.map { word -> spec.near(lang, word) ?: menuTranslate(word, false) }
            val locale = Locale.forLanguageTag(lang.code)
            val head = view.head?.first?.let { word ->
                (spec.word(lang, word) ?: menuTranslate(GameMenu.titleCase(word), false))
                    .uppercase(locale)
            }
            // Kapitola = přeložené slovo z „Chapter 1“ s vlastním číslem; popisky bez malých
            // písmen zůstanou velkými písmeny.
            val side = view.side.map { (orig, _) ->
                val nr = GameMenu.chapter(orig)
                val draw = when {
                    // The chapter word comes from the translation of "Chapter 1" with its last
                    // word dropped and this chapter's own number appended: if that translation is
                    // "Kapitola 1", "Chapter 3" becomes "Kapitola 3".
                    nr != null -> spec.word(lang, "Chapter 1")?.substringBeforeLast(' ')?.let { "$it $nr" } ?: menuTranslate("Chapter $nr", false)
                    else -> spec.word(lang, orig) ?: menuTranslate(orig, false)
                }
                // A label with no lowercase letters, digits-only ones included, is shown in
                // uppercase.
                if (orig.none { it.isLowerCase() }) draw.uppercase(locale) else draw
            }
            // Menu se mezitím mohlo zavřít nebo změnit.
            if (paused || gen != menuGen) return
            synchronized(showLock) {
                showQueue.clear()
                if (labelsOk) {
                    overlay.hide()
                    overlay.showMenuLabels(
                        0,
                        (if (keysExact) GameMenu.photoLabels(view, items) else GameMenu.pauseLabels(view, items)) +
                            GameMenu.sideLabels(view.side, side, if (keysExact) 40 else 0, view.sideSel) +
                            listOfNotNull(GameMenu.headLabel(view.head, head, if (keysExact) 40 else 0)),
                    )
                } else {
                    overlay.show(
                        items.mapIndexed { i, s -> Segment(null, s, center = i == view.selected) },
                        null, -1f, -1f,
                        box = view.box, step = view.step,
                    )
                }
                showSeq++
            }
        }

        // Texty menu se posbírají a stav menu se zapíše do logu.
        val items = view.items + view.head?.first + view.side.map { it.first } + view.controls.map { it.first }
        collectTexts(
            "menu",
            items,
        )
        val polozky = view.items.joinToString(",")
        val vybrana = view.selected
        val popis = view.title ?: "-"
        // Locale.ROOT keeps a dot as the decimal separator on every device, so 0.5 is logged as
        // "0.500".
        val krok = String.format(Locale.ROOT, "%.3f", view.step)
        tp("MENU|${view.kind}|$polozky|vybraná=$vybrana|popis=$popis|krok=$krok")
    }

    private fun dropMenu() {
        val wasShown = menuShown
        // Raising menuGen makes menu reads still in flight discard their results.
        menuGen++
        menuShown = false
        menuKey = ""
        menuDescKey = ""
        menuWatch = null
        menuReadNow = false
        menuFooterKey = null
        menuTracker = null
        // Overlay hide calls happen only if a menu was actually shown.
        if (wasShown) {
            overlay?.hide()
            overlay?.hideMenuDesc()
            overlay?.hideMenuFooter()
            overlay?.hideMenuLabels()
        }
    }

    /** Popisky menu posíláme, jen když TV není připojena nebo ohlásila verzi aspoň 1.5.31. */
    private fun menuLabelsOk(): Boolean {
        if (tv == null) return true
        val version = TvSender.lastSeen?.announce?.version
        if (version != null) return TvSender.atLeast(version, "1.5.31")
        return true
    }

    private fun loadCornerSettings() {
        val cornerMenu = Prefs.cornerMenu(this)
        // A null spec keeps startCorner from ever launching, which disables the corner.
        cornerSpec = if (cornerMenu > 0) GameProfiles.of(Prefs.gameId(this)).cornerSpec else null
        cornerMode = cornerMenu
        cornerGen++
        cornerTracker = CornerTracker()
        cornerRects = emptyList()
        cornerGate = null
        cornerCheckAt = 0L
    }

    private fun startCorner(now: Long, ov: SubtitleOverlay) {
        if (cornerSpec == null || paused) return
        // Only one corner OCR runs at a time; frames arriving meanwhile are skipped.
        if (cornerJob?.isActive == true) return
        val shown = cornerTracker.view != null
        // S viditelným rohem kontrolujeme častěji
        if (now - cornerCheckAt < (if (shown) 500 else 1000)) return
        // Set before the grab, so a frame without a gray image still waits the full interval
        // before the next try.
        cornerCheckAt = now
        val gray = reader?.grayNow(CornerPrompts.GATE) ?: return
        val prev = cornerGate
        cornerGate = gray
        // Bez rohu a beze změny obrazu čteme OCR nejvýš jednou za 3 s
        if (!shown && prev != null && !GameMenu.watchChanged(prev, gray, 20) && now - cornerReadAt < 3000L) return
        cornerReadAt = now
        cornerJob = scope.launch {
            try {
                checkCorner(ov)
            } catch (e: Exception) {
                // chyba čtení rohu se zahodí, další pokus přijde s dalším snímkem
            }
        }
    }

    private suspend fun checkCorner(ov: SubtitleOverlay) {
        val spec = cornerSpec ?: return
        val reader = reader ?: return
        val crop = reader.grabCorner(CornerPrompts.ZONE_L, CornerPrompts.ZONE_T) ?: return
        val gen = cornerGen
        // The tracker is captured before the await, so a late result updates the tracker it
        // started with, never the fresh one from loadCornerSettings.
        val tracker = cornerTracker
        val text = getRecognizer().process(InputImage.fromBitmap(crop.bmp, 0)).await()
        // A settings reload during OCR bumps cornerGen, so a result started under the old settings
        // is dropped instead of drawn.
        if (paused || gen != cornerGen) return

        // OCR souřadnice převedeme z výřezu na celý snímek
        val lines = text.textBlocks.flatMap { it.lines }.mapNotNull { line ->
            val box = line.boundingBox ?: return@mapNotNull null
            val words = line.elements.mapNotNull { element ->
                val b = element.boundingBox ?: return@mapNotNull null
                MenuWord(
                    element.text,
                    b.left + crop.x0, b.top + crop.y0, b.right + crop.x0, b.bottom + crop.y0,
                    brightP90(crop, b)
                )
            }
            MenuLine(
                line.text,
                box.left + crop.x0, box.top + crop.y0, box.right + crop.x0, box.bottom + crop.y0,
                brightP90(crop, box), words
            )
        }

        var view = CornerPrompts.read(lines, crop.fullW, crop.fullH, spec)
        if (view != null && cornerMode == 1) {
            view = view.withIcons {
                ButtonIcons.find(crop.gray, crop.w, crop.h, crop.x0, crop.y0, crop.fullW, crop.fullH, it.right, it.center)
            }
        }
        val (shown, changed) = tracker.update(view)
        // The overlay and log are touched only when the tracker reports a change.
        if (!changed) return
        if (shown == null) {
            cornerRects = emptyList()
            ov.hideCorner()
            tp("CORNER|off")
            return
        }

        val lang = lang
        val texts = shown.items.map { item ->
            val word = spec.word(lang, item.text) ?: menuTranslate(CornerPrompts.titleCase(item.text))
            CornerPrompts.line(word.uppercase(Locale.forLanguageTag(lang.code)), item) to item.dim
        }
        // Checked again because translating may suspend, and paused or a settings reload can land
        // in the meantime.
        if (paused || gen != cornerGen) return

        // Roh kreslíme, jen když se aspoň jedna položka překladem liší od originálu
        val differs = shown.items.indices.any {
            // Compared ignoring case, so an item that only gets uppercased does not count as
            // translated.
            !texts[it].first.equals(CornerPrompts.line(shown.items[it].text, shown.items[it]), ignoreCase = true)
        }
        if (differs) {
            cornerRects = shown.items.map { floatArrayOf(it.left, it.top, it.right, it.bottom) }
            ov.showCorner(texts, shown, cornerMode)
            collectTexts("roh", shown.items.map { it.text })
            val names = shown.items.joinToString(",") { it.text + if (it.suffix.isEmpty()) "" else " " + it.suffix }
            val dim = shown.items.count { it.dim }
            // Locale.ROOT keeps a dot as the decimal separator in the log.
            val step = String.format(Locale.ROOT, "%.3f", shown.step)
            tp("CORNER|show|$names|seda=$dim|step=$step|ikony=" + shown.items.joinToString(",") { it.icon ?: "-" })
            return
        }
        cornerRects = emptyList()
        ov.hideCorner()
        tp("CORNER|beze zmeny|" + shown.items.joinToString(",") { it.text })
    }

    // This file shows part of the class TranslatorService. This part covers the world-prompt and
    // phone-prompt settings, the world-prompt check and the reset of phone following. Members that
    // this part uses but that are declared in other parts:
    // private fun getRecognizer(): TextRecognizer
    // fun tp(msg: String)
    // private fun dropWorld()
    // private fun showWorldAll(ov: SubtitleOverlay)
    // private fun brightP90(c: StreamReader.MenuCrop, rect: Rect): Int
    // suspend fun menuTranslate(s: String, z: Boolean = false, s1: String? = null): String
    // fun collectTexts(s: String, list: List<String>, s1: String? = null)

    private fun loadWorldSettings() {
        worldOn = Prefs.worldPrompts(this) && GameProfiles.of(Prefs.gameId(this)).cornerSpec != null
        // Bumping the generation makes any check still in flight discard its result.
        worldGen++
        worldTracker = WorldTracker()
        // Zero lets the next startWorld pass the interval test at once, because now minus zero
        // always exceeds the gap.
        worldCheckAt = 0L
        if (!worldOn) overlay?.hideWorld()
    }

    private fun startWorld(now: Long, ov: SubtitleOverlay) {
        if (!worldOn || paused) return
        // Only one world check runs at a time.
        if (worldJob?.isActive == true) return
        // While a corner job is active, world checks run at most once per 2500 ms.
        if (cornerJob?.isActive == true && now - worldCheckAt < 2500L) return
        val slow = lastOcrMs > WORLD_SLOW_MS
        // pri pomalom OCR a zobrazenom titulku sa svet nekontroluje
        if (ov.isShown && slow) {
            worldSubtitleAt = now
            if (worldTracker.current.isNotEmpty()) dropWorld()
            return
        }
        // After a slow OCR with a subtitle shown, checks wait 1500 ms once the subtitle goes away.
        if (slow && now - worldSubtitleAt < 1500L) return
        // Example: with no subtitle and no prompt shown, a check is due 1000 ms after the last
        // one. With a prompt shown it is due after 700 ms, and with a subtitle shown after 2000
        // ms.
        val gap = if (ov.isShown) 2000L else if (worldTracker.current.isEmpty()) 1000L else 700L
        if (now - worldCheckAt < gap) return
        worldCheckAt = now
        worldJob = scope.launch {
            try {
                checkWorld(ov)
            } catch (e: Exception) {
                // chyby kontroly sa ignoruju
            }
        }
    }

    private suspend fun checkWorld(ov: SubtitleOverlay) {
        val r = reader ?: return
        val crop = r.grabWorld(WorldPrompts.ZONE_L, WorldPrompts.ZONE_T, WorldPrompts.ZONE_R, WorldPrompts.ZONE_B) ?: return
        // Captured before the OCR await so that a reload of settings during recognition, which
        // bumps worldGen, makes this result get dropped.
        val gen = worldGen
        // Captured so the update goes to the tracker that was current when the check began, since
        // loadWorldSettings replaces worldTracker.
        val tracker = worldTracker
        val t0 = SystemClock.uptimeMillis()
        val text = getRecognizer().process(InputImage.fromBitmap(crop.bmp, 0)).await()
        // medzitym pauza alebo zmena nastaveni -> vysledok sa zahodi
        if (paused || gen != worldGen) return
        val lines = text.textBlocks.flatMap { it.lines }.mapNotNull { line ->
            val box = line.boundingBox ?: return@mapNotNull null
            val words = line.elements.mapNotNull { el ->
                val b = el.boundingBox ?: return@mapNotNull null
                // Word boxes are shifted by the crop offset into full-frame coordinates.
                MenuWord(el.text, b.left + crop.x0, b.top + crop.y0, b.right + crop.x0, b.bottom + crop.y0, -1)
            }
            MenuLine(line.text, box.left + crop.x0, box.top + crop.y0, box.right + crop.x0, box.bottom + crop.y0,
                brightP90(crop, box), words)
        }
        val (found, changed) = tracker.update(WorldPrompts.read(lines, crop.fullW, crop.fullH) { l ->
            WorldPrompts.iconLeft(crop.gray, crop.w, crop.h, l.left - crop.x0, l.top - crop.y0, l.bottom - crop.y0)
        })
        // An unchanged result leaves the current display as it is.
        if (!changed) return
        if (found.isEmpty()) {
            worldItems = emptyList()
            showWorldAll(ov)
            tp("WORLD|off")
            return
        }
        val items = found.map { p ->
            menuTranslate(CornerPrompts.titleCase(p.text)).uppercase(Locale.ROOT) to p
        }
        // Checked again because the translations suspend, and pausing, a reload or a slow OCR with
        // a subtitle may have happened in the meantime.
        if (paused || gen != worldGen || (ov.isShown && lastOcrMs > WORLD_SLOW_MS)) return
        worldItems = items
        showWorldAll(ov)
        collectTexts("predmet", found.map { it.text })
        tp("WORLD|show|" + found.joinToString(",") { it.text } + "|ocr=" + (SystemClock.uptimeMillis() - t0) + "ms")
    }

    private fun loadPhoneSettings() {
        val profile = GameProfiles.of(Prefs.gameId(this))
        // If two characters share a name, toMap keeps the last one.
        objCast = profile.characters.flatMap { c -> c.allNames.map { it to (c.gender == Gender.F) } }.toMap()
        phoneSpec = profile.cornerSpec
        phoneOn = Prefs.phonePanel(this) && phoneSpec != null
        phoneOver = Prefs.phoneOver(this)
        // Free mode is never on together with phoneOver.
        phoneFree = !phoneOver && Prefs.phoneFree(this)
        phoneZone = PhoneZone(profile.phoneSpots)
        phoneGen++
        phoneTracker = PhoneTracker()
        phoneCheckAt = 0L
        phoneGrid = null
        resetPhoneFollow()
        if (!phoneOn && phoneShown) {
            phoneShown = false
            overlay?.hidePhone()
        }
    }

    private fun resetPhoneFollow() {
        phoneBase = null
        phoneRef = null
        phoneRefX = 0f
        phoneRefY = 0f
        phoneFreeSide.reset()
        phoneFreeBase = null
        phoneFreeList = false
        // The follow factor is 0.003 with phoneOver and 0.012 without it.
        phoneFollow = PhoneFollow(if (phoneOver) PhoneFollow.OVER else PhoneFollow.PANEL)
        // Puts the panel back at zero shift so it matches the cleared reference.
        overlay?.phoneShift(0f, 0f)
    }

    // --- phone screens --------------------------------------------------
    private fun startPhone(now: Long, ov: SubtitleOverlay) {
        if (!phoneOn || paused) return
        val job = phoneJob
        if (job != null && job.isActive) return
        // Throttles checks to one every 600 ms while a result is shown and every 1000 ms
        // otherwise; only one check job runs at a time.
        if (now - phoneCheckAt < (if (phoneShown) 600 else 1000)) return
        phoneCheckAt = now
        val reader = reader ?: return
        val gray = reader.grayNow(PhoneScreen.GRID) ?: return
        val prevGray = phoneGrid
        // The grid is stored before the change test, so the next tick compares against this frame.
        phoneGrid = gray
        // an unchanged screen with no pending track is re-read at most every 3 s
        if (!PhoneScreen.changed(prevGray, gray) && !phoneTracker.waiting && now - phoneReadAt < 3000L) return
        // Stamped before launching, so a failed read still counts toward the 3 s window.
        phoneReadAt = now
        phoneJob = scope.launch {
            try {
                checkPhone(ov)
            } catch (_: Exception) { /* a failed check just waits for the next tick */ }
        }
    }

    /** Maps an OCR line from crop coordinates to full-frame coordinates, with its tilt. */
    private fun phoneLine(l: Text.Line, crop: StreamReader.MenuCrop): MenuLine? {
        val box: Rect = l.boundingBox ?: return null
        var slope = 0f
        val points: Array<Point>? = l.cornerPoints?.takeIf { it.size >= 2 }
        if (points != null) {
            val dx = (points[1].x - points[0].x).toFloat()
            // Tilt comes from the first two corner points and only when they are more than 8 px
            // apart; otherwise it stays 0. For example, dx 100 and dy 5 give a slope of 0.05.
            if (dx > 8f) slope = (points[1].y - points[0].y) / dx
        }
        return MenuLine(
            l.text,
            box.left + crop.x0, box.top + crop.y0,
            box.right + crop.x0, box.bottom + crop.y0,
            -1, angle = slope
        )
    }

    /** Brightness profile of the phone area clamped into the crop; null when it's under 16 px a side. */
    private fun cropProfile(c: StreamReader.MenuCrop, phone: FloatArray): PhoneMotion.Profile? {
        val area = PhoneMotion.area(phone)
        val x0 = (area[0] * c.fullW).toInt().coerceIn(c.x0, c.x0 + c.w - 1)
        // The lower bound x0 + 1 keeps x1 above x0 even when the phone area lies outside the crop.
        val x1 = (area[2] * c.fullW).toInt().coerceIn(x0 + 1, c.x0 + c.w)
        val y0 = (area[1] * c.fullH).toInt().coerceIn(c.y0, c.y0 + c.h - 1)
        val y1 = (area[3] * c.fullH).toInt().coerceIn(y0 + 1, c.y0 + c.h)
        val w = x1 - x0
        if (w < 16) return null
        val h = y1 - y0
        if (h < 16) return null
        // Re-normalised from the clamped pixels so the rect matches what is sampled.
        val rect = floatArrayOf(
            x0.toFloat() / c.fullW, y0.toFloat() / c.fullH,
            x1.toFloat() / c.fullW, y1.toFloat() / c.fullH
        )
        return PhoneMotion.profile(rect, w, h) { x: Int, y: Int ->
            c.gray[(y0 - c.y0 + y) * c.w + (x0 - c.x0 + x)].toInt() and 0xff
        }
    }

    private suspend fun checkPhone(ov: SubtitleOverlay) {
        val zone = phoneZone.next(SystemClock.uptimeMillis())
        val fr = reader ?: return
        val crop = fr.grabPhone(zone[0], zone[1], zone[2], zone[3]) ?: return
        // Captured before OCR so a result that finishes after a pause or a generation bump is
        // dropped instead of shown.
        val gen = phoneGen
        val tr = phoneTracker
        val t0 = SystemClock.uptimeMillis()
        val fresh = getRecognizer().process(InputImage.fromBitmap(crop.bmp, 0)).await()
        // OCR suspends, so pause and generation are checked again once it returns.
        if (paused || gen != phoneGen) return
        val read = SystemClock.uptimeMillis() - t0
        val visLines = fresh.textBlocks.flatMap { it.lines }.mapNotNull { phoneLine(it, crop) }

        // Nejdřív čtení obrazovky, když nic nenajde, zkusí se karta.
        val screen = PhoneScreen
        var active = screen.read(visLines, crop.fullW, crop.fullH,
            { v -> screen.whiteCard(checkPhoneGray(screen, crop, v)) },
            { v -> screen.darkText(checkPhoneGray(screen, crop, v)) })
        if (active == null) {
            active = PhoneCard.read(visLines, crop.fullW, crop.fullH) { v ->
                PhoneCard.light(checkPhoneGray(screen, crop, v)) }
        }
        // Čtení v dolní části obrazovky, kde je zároveň oznámení SMS, se zahodí.
        if (active != null && active.top > 0.7f &&
            PhoneNotice.sms(visLines, crop.fullW, crop.fullH) != null) {
            active = null
        }

        val motionBox = active?.let { floatArrayOf(it.left, it.top, it.right, it.bottom) }
        // Reported even when the box is null, so the zone also learns about misses.
        phoneZone.found(motionBox, SystemClock.uptimeMillis())

        val (texts, changed) = tr.update(active?.paragraphs ?: emptyList())
        val diag = "PHONEP|read|lines=${visLines.size}|paras=${active?.paragraphs?.size ?: 0}|" +
            (if (active == null) "none" else if (changed) "new" else if (tr.waiting) "wait" else "same") +
            (if (zone !== PhoneZone.WIDE) "|vyrez" else "") +
            (if (active != null && active.tilt != 0f) "|naklon" else "")
        // Logged only when the summary differs from the last one, so an unchanged screen does not
        // repeat the line every frame.
        if (diag != phoneDiag) { phoneDiag = diag; tp(diag) }
        // Unchanged text means no new translation; only the follow offset moves.
        if (!changed) {
            // Text se nezměnil: zobrazené čtení se jen posune za pohybem.
            val a = phoneBase
            val bd = phoneFreeBase
            if (phoneFree && bd != null) {
                if (active != null && a != null && phoneShown) {
                    val target = phoneFreeSide.place(
                        floatArrayOf(active.left, active.top, active.right, active.bottom))
                    if (target != null) {
                        // In list mode the vertical shift comes from the read motion; otherwise it
                        // is the move of the placed side box since the last show.
                        val dy = if (phoneFreeList) PhoneMotion.delta(a, active).second
                                 else target[1] - bd[1]
                        phoneFollow.target(target[0] - bd[0], dy)
                    }
                }
                // Free placement never falls through to the motion follow below.
                return
            }
            // Cards are excluded from motion following on both the old and the new read.
            if (active != null && a != null && phoneShown && !active.card && !a.card) {
                val (dx, dy) = PhoneMotion.delta(a, active)
                cropProfile(crop,
                    floatArrayOf(active.left, active.top, active.right, active.bottom))
                    ?.let { p -> phoneRef = p; phoneRefX = dx; phoneRefY = dy }
                phoneFollow.target(dx, dy)
            }
            return
        }
        phoneBlankImages = emptyList()

        // Card and feed reads are used as they are; other reads first go through withPhoneColors.
        val useRead = active?.takeIf { it.card || it.feed } ?: active?.let { withPhoneColors(it) }
        if (texts.isEmpty() || useRead == null) {
            if (phoneShown) { phoneShown = false; ov.hidePhone(); tp("PHONEP|off") }
            resetPhoneFollow()
            return
        }

        // Karta se překládá odstavec po odstavci, jinak se překládají odstavce čtení souběžně.
        val showTexts = if (!useRead.card) coroutineScope { phoneTexts(useRead, this@TranslatorService) }
        else texts.map { cardTranslate(it) }
        val showTitle = if (useRead.card) useRead.title?.let { cardTranslate(it) } else useRead.title
        // Translation also suspends, so the stale check is repeated before any state changes.
        if (paused || gen != phoneGen) return
        val wasUp = phoneBase
        // Treated as a list when at least three paragraphs have a non-null name.
        val computedList = !useRead.card &&
            useRead.names.count { it != null } >= 3
        val cont = if (phoneFree) phoneFreeSide.place(
            floatArrayOf(useRead.left, useRead.top, useRead.right, useRead.bottom)) else null
        val wasCont = phoneFreeBase
        // Rebasing by the opposite of the move keeps the overlay where it was, e.g. side box x
        // going from 100 to 120 gives rebase(-20, …).
        if (cont != null && wasCont != null && wasUp != null && phoneShown &&
            computedList == phoneFreeList) {
            val dy = if (computedList) -PhoneMotion.delta(wasUp, useRead).second
                      else wasCont[1] - cont[1]
            phoneFollow.rebase(wasCont[0] - cont[0], dy)
        } else if (cont == null && wasCont == null && wasUp != null && phoneShown && !wasUp.card &&
            !useRead.card &&
            (screen.panel(wasUp)[0] < wasUp.left) ==
            (screen.panel(useRead)[0] < useRead.left)) {
            val (dx, dy) = PhoneMotion.delta(wasUp, useRead)
            phoneFollow.rebase(-dx, -dy)
        } else phoneFollow.reset()
        phoneFreeBase = cont
        phoneFreeList = computedList
        val displayPanel = cont ?: screen.panel(useRead)
        phoneBase = useRead
        phoneRef = if (useRead.card) null
                   else cropProfile(crop, floatArrayOf(useRead.left, useRead.top, useRead.right, useRead.bottom))
        // A new base starts with no offset from its reference profile.
        phoneRefX = 0f; phoneRefY = 0f
        ov.phoneShift(phoneFollow.x, phoneFollow.y)
        phoneShown = true
        if (phoneOver && !useRead.card) {
            // Každý neprázdný překlad přímo přes jeho řádek.
            val items = ArrayList<Pair<String, FloatArray>>()
            for (i in showTexts.indices) {
                // Paragraphs with a blank translation or without a box are skipped.
                val b = useRead.boxes.getOrNull(i)?.takeIf { showTexts[i].isNotBlank() } ?: continue
                items.add(showTexts[i] to b)
            }
            ov.showPhoneOver(items, useRead.lineH, displayPanel)
        } else if (computedList) {
            // Seznam: řádky překladu přes celou šířku panelu.
            val items = ArrayList<Pair<String, FloatArray>>()
            for (i in showTexts.indices) {
                val b = useRead.boxes.getOrNull(i)?.takeIf { showTexts[i].isNotBlank() } ?: continue
                // The box spans the full panel width but keeps the line's own top and bottom.
                items.add(showTexts[i] to floatArrayOf(displayPanel[0], b[1], displayPanel[2], b[3]))
            }
            ov.showPhoneOver(items, useRead.lineH, displayPanel, true)
        } else {
            val blanks = phoneBlankImages
            // Vynechá odstavce se stranou 'c' a prázdné odstavce bez obrázku.
            val kept = showTexts.indices.filter { i ->
                val c = useRead.sides.getOrNull(i) ?: 's'
                c != 'c' && (showTexts[i].isNotBlank() ||
                    blanks.getOrNull(i) != null)
            }
            ov.showPhone(showTitle, kept.map { showTexts[it] to (useRead.sides.getOrNull(it) ?: 's') },
                displayPanel, kept.map { blanks.getOrNull(it) }, cont != null)
        }
        startPhoneFollow(ov)
        val total = SystemClock.uptimeMillis() - t0
        val chars = texts.sumOf { it.length }
        tp("PHONEP|show|odstavcu=${texts.size}|znaku=$chars|ocr=${read}ms|celkem=${total}ms")
        val src = if (!useRead.card) useRead.paragraphs else texts
        collectTexts("telefon", if (useRead.card) src + useRead.title else src)
        // Each side is cut to 90 characters and the whole line to 900.
        tp("PHONEP|tr|" + src.indices.joinToString(" ¦ ") { i ->
            "${src[i].take(90)} → ${(showTexts.getOrNull(i) ?: "").take(90)}"
        }.take(900))
    }

    /** Gray samples of [line], with its screen box shifted into the coordinates of the menu [crop]. */
    private fun checkPhoneGray(screen: PhoneScreen, crop: StreamReader.MenuCrop, line: MenuLine) =
        screen.samples(crop.gray, crop.w, crop.h, line.left - crop.x0, line.top - crop.y0,
            line.right - crop.x0, line.bottom - crop.y0)

    /** Translates one read paragraph: named lines become "name: translation", marked lines are only
     *  trimmed, attached lines get a "› " prefix unless the strip is over them; feed posts are split
     *  into words (translated when they hold at least three letters) and hashtags kept as-is; other
     *  lines are translated with the title as context when they sit on the left side. */
    internal suspend fun phoneParagraph(read: PhoneRead, i: Int, p: String): String {
        // A name wins over every other rule, so a blank paragraph with a name returns just the
        // name, untranslated.
        read.names.getOrNull(i)?.let { nm -> return if (p.isBlank()) nm else nm + ": " + menuTranslate(p) }
        if (p.isBlank()) return p
        if (PhoneScreen.marks(p)) return p.trim()
        return when {
            read.attach.getOrNull(i) == true -> (if (phoneOver) "" else "› ") + menuTranslate(p)
            read.feed -> {
                val (words, tags) = PhoneScreen.hashtags(p)
                // Text with fewer than three letters, such as "ok" or "12:30", stays untranslated.
                listOf(if (words.count { it.isLetter() } >= 3) menuTranslate(words) else words,
                    tags).filter { it.isNotBlank() }.joinToString(" ")
            }
            else -> menuTranslate(p, speaker = if (read.sides.getOrNull(i) == 'l') read.title else null)
        }
    }

    /**
     * Moves the phone strip every 100 ms while it is shown and not paused: without a free base, the
     * gray profile of the reference box is matched against the current frame and a small shift
     * retargets the strip (PhoneFollow owns the animation).
     */
    private fun startPhoneFollow(ov: SubtitleOverlay) {
        // A running loop is kept, so two loops never step the same PhoneFollow at once.
        if (phoneFollowJob?.isActive == true) return
        phoneFollowJob = scope.launch {
            // The loop ends once the strip is hidden, the phone is off or reading is paused; a
            // later call starts a new loop.
            while (isActive && phoneShown && phoneOn && !paused) {
                // With a free base, no matching happens and step only carries on the current
                // animation.
                val target = if (phoneFreeBase != null) null else phoneRef
                val cur = if (target != null) reader?.grayProfile(target.box) else null
                // only a small measured shift moves the strip
                if (target != null && cur != null) PhoneMotion.shift(target, cur)?.let { (sx, sy) ->
                    if (abs(sx) < 0.08f && abs(sy) < 0.08f)
                        // The shift is added to the fixed reference position, not the current one,
                        // so repeated small shifts never accumulate.
                        phoneFollow.target(phoneRefX + sx, phoneRefY + sy)
                }
                if (phoneFollow.step()) ov.movePhone(phoneFollow.x, phoneFollow.y)
                delay(100)
            }
        }
    }

    // This file is an excerpt: it shows part of the class TranslatorService. This part holds the
    // phone colour and bubble layout reading, the card text translation, and the notice and world
    // overlay handling. Members declared in other parts that this code uses:
    //   private fun resetPhoneFollow()
    //   private suspend fun checkNotice(ov: SubtitleOverlay)
    //   menuTranslate(text, ...), a suspend function whose second and third parameters have defaults

    private fun withPhoneColors(read: PhoneRead): PhoneRead {
        // With no still frame the read is returned unchanged. Any exception below also returns it
        // unchanged, and the bitmap is recycled in every case.
        val bmp = reader?.colorStill(PHONE_COLOR_W, PHONE_COLOR_MS) ?: return read
        try {
            val overlayProbes = read.boxes.map { box ->
                box ?: return@map null
                // Each span is clamped to at least one pixel inside the bitmap, so a box that is
                // degenerate or off screen still yields samples.
                val x0 = (box[0] * bmp.width).toInt().coerceIn(0, bmp.width - 1)
                val x1 = (box[2] * bmp.width).toInt().coerceIn(x0 + 1, bmp.width)
                val y0 = (box[1] * bmp.height).toInt().coerceIn(0, bmp.height - 1)
                val y1 = (box[3] * bmp.height).toInt().coerceIn(y0 + 1, bmp.height)
                // Samples about 40 columns by 8 rows per box. For example, a box 400 px wide steps
                // 10 px.
                val stepX = max(1, (x1 - x0) / 40)
                val stepY = max(1, (y1 - y0) / 8)
                val px = ArrayList<Int>(400)
                var y = y0
                while (y < y1) {
                    var x = x0
                    while (x < x1) { px.add(bmp.getPixel(x, y)); x += stepX }
                    y += stepY
                }
                PhoneScreen.blueness(px.toIntArray())
            }
            // Luma of a thin strip left of each left-side bubble minus the luma of the gap below it
            val inkDiffs = ArrayList<Int>()
            // Stops one short because each box is paired with the box below it.
            for (i in 0 until read.boxes.size - 1) {
                val box = read.boxes[i]
                if (box != null && read.sides[i] != 'c' && isNearLeftEdge(box, read)) {
                    val below = read.boxes[i + 1]
                    // Skips pairs whose vertical gap is under half a line height, leaving too
                    // little background to sample.
                    if (below != null && !(below[1] - box[3] < read.lineH * 0.5f)) {
                        val yGap = (box[3] + below[1]) / 2f
                        val inside = withPhoneColorsLuma(bmp, box[0] - 0.009f, box[1], box[0] - 0.004f, box[3])
                        val outside = if (inside != null)
                            withPhoneColorsLuma(bmp, box[0] - 0.009f, yGap - 0.002f, box[0] + 0.02f, yGap + 0.002f) else null
                        if (inside != null && outside != null) inkDiffs.add(inside - outside)
                    }
                }
            }
            // Sorting lets the middle index act as the median. With an even count it takes the
            // upper middle one, so 4 values give index 2. It passes null when no pair qualified.
            inkDiffs.sort()
            val withOverlays = PhoneScreen.withBubbleColors(read, overlayProbes, inkDiffs.getOrNull(inkDiffs.size / 2))
            val blueRows = ArrayList<PhoneScreen.BlueRow>()
            val bx0 = ((read.left - 0.01f) * bmp.width).toInt().coerceIn(0, bmp.width - 1)
            val bx1 = ((read.right + 0.02f) * bmp.width).toInt().coerceIn(bx0 + 1, bmp.width)
            val y0 = (read.top * bmp.height).toInt().coerceIn(0, bmp.height - 1)
            val y1 = (read.bottom * bmp.height).toInt().coerceIn(y0 + 1, bmp.height)
            var y = y0
            while (y < y1) {
                // minX starts at bx1 and maxX at bx0, so a row with no blue pixels reports an
                // inverted span.
                var blue = 0; var total = 0; var minX = bx1; var maxX = bx0
                var x = bx0
                while (x < bx1) {
                    val c = bmp.getPixel(x, y)
                    val r = c shr 16 and 0xff; val g = c shr 8 and 0xff; val b = c and 0xff
                    total++
                    if (b >= 60 && b - (r + g) / 2 >= 10) { blue++; if (x < minX) minX = x; if (x > maxX) maxX = x }
                    // Every second column and every second row is sampled, which quarters the
                    // reads.
                    x += 2
                }
                blueRows.add(
                    PhoneScreen.BlueRow(y.toFloat() / bmp.height,
                        if (total == 0) 0f else blue.toFloat() / total,
                        minX.toFloat() / bmp.width, (maxX + 1).toFloat() / bmp.width)
                )
                y += 2
            }
            val patched = PhoneScreen.withBlankBubbles(withOverlays, blueRows)
            phoneBlankImages = List(patched.paragraphs.size) { i ->
                val img = patched.images.getOrNull(i)
                // Only blank, non-centred paragraphs with an image box get a crop. All others are
                // null, so the list stays index-aligned with the paragraphs.
                if (img == null || !patched.paragraphs[i].isBlank() || patched.sides[i] == 'c') return@List null
                try {
                    val px0 = (img[0] * bmp.width).toInt().coerceIn(0, bmp.width - 1)
                    val py0 = (img[1] * bmp.height).toInt().coerceIn(0, bmp.height - 1)
                    // Width and height are clamped so the crop never runs past the bitmap edge
                    // from its origin.
                    val pw = ((img[2] - img[0]) * bmp.width).toInt().coerceIn(1, bmp.width - px0)
                    val ph = ((img[3] - img[1]) * bmp.height).toInt().coerceIn(1, bmp.height - py0)
                    Bitmap.createBitmap(bmp, px0, py0, pw, ph)
                } catch (e: Exception) { null }
            }
            return patched
        } catch (e: Exception) {
            return read
        } finally { bmp.recycle() }
    }

    private fun withPhoneColorsLuma(
        bmp: Bitmap, left: Float, top: Float, right: Float, bottom: Float,
    ): Int? {
        val x0 = (left * bmp.width).toInt().coerceIn(0, bmp.width - 1)
        val x1 = (right * bmp.width).toInt().coerceIn(x0 + 1, bmp.width)
        val y0 = (top * bmp.height).toInt().coerceIn(0, bmp.height - 1)
        val y1 = (bottom * bmp.height).toInt().coerceIn(y0 + 1, bmp.height)
        var sum = 0L
        var n = 0
        var y = y0
        while (y < y1) {
            var x = x0
            while (x < x1) {
                val c = bmp.getPixel(x, y)
                // Integer luma with weights 3:6:1. For example, (200, 100, 50) gives (600 + 600 +
                // 50) / 10 = 125.
                sum += ((c shr 16 and 0xff) * 3 + (c shr 8 and 0xff) * 6 + (c and 0xff)) / 10
                n++
                x++
            }
            y += 2
        }
        return if (n == 0) null else (sum / n).toInt()
    }

    /**
     * True when the box starts within the first tenth of the read's width. With left 0.1 and right
     * 0.9, that means before 0.18.
     */
    private fun isNearLeftEdge(b: FloatArray, read: PhoneRead): Boolean =
        b[0] - read.left < (read.right - read.left) * 0.1f

    /**
     * Each " · " segment uses a fixed card text when one exists and is translated otherwise.
     * Segment order is kept.
     */
    private suspend fun cardTranslate(text: String): String =
        text.split(" · ").map { PhoneCard.fixed(it, lang, phoneSpec)
            ?: menuTranslate(it) }.joinToString(" · ")

    private fun dropPhone() {
        phoneGen++
        phoneTracker = PhoneTracker()
        if (phoneShown) { phoneShown = false; overlay?.hidePhone() }
        resetPhoneFollow()
    }

    private fun dropWorld() {
        worldGen++
        worldTracker = WorldTracker()
        worldItems = emptyList()
        // The notice item survives a world drop and is still shown.
        overlay?.let { showWorldAll(it) }
    }

    private fun showWorldAll(ov: SubtitleOverlay) {
        val all = worldItems + listOfNotNull(noticeItem, tipItem)
        if (all.isEmpty()) ov.hideWorld() else ov.showWorld(all)
    }

    private fun startNotice(now: Long, ov: SubtitleOverlay) {
        if (!phoneOn || paused) return
        if (noticeJob?.isActive == true) return
        // At most one check per second, and never while a job is running.
        if (now - noticeCheckAt < NOTICE_CHECK_MS) return
        noticeCheckAt = now
        val r = reader ?: return
        val grid = r.grayNow(PhoneNotice.GRID) ?: return
        val prev = noticeGrid
        // The grid is stored before comparing, so the next call compares against this frame.
        noticeGrid = grid
        // Re-reads only on a screen change or after 3 s.
        if (!PhoneScreen.changed(prev, grid) && now - noticeReadAt < NOTICE_LOOP_MS) return
        noticeReadAt = now
        // Exceptions are caught inside the job so a failed check ends quietly.
        noticeJob = scope.launch { try { checkNotice(ov) } catch (e: Exception) {} }
    }

    /** Zpracuje řádek úkolu z OCR (null = úkol nenalezen): úkol ukáže, skryje nebo ponechá. */
    private fun handleObjective(line: OcrLine?, x0: Int, y0: Int) {
        // Normalised to capture height, e.g. top 100 with y0 260 at capH 720 gives 0.5; -1 marks
        // no line.
        val top = if (line != null) (line.top + y0).toFloat() / capH else -1f
        val cast = objCast
        val text = line?.text?.let { if (cast.isNotEmpty()) ObjectiveImperative.fixNames(it, cast.keys) else it }
        when (val change = objectiveTracker.update(text, top)) {
            ObjectiveTracker.Change.Hide -> {
                // Makes any translation still in progress for the old objective drop its result.
                objectiveSeq++            // zahodit rozpracovaný překlad úkolu
                overlay?.hideObjective()
                tp("OBJ|hide")
            }
            ObjectiveTracker.Change.Keep -> {}
            is ObjectiveTracker.Change.Show -> {
                if (line == null) return
                objectiveSeq++
                val seq = objectiveSeq
                val ov = overlay ?: return
                // objectiveSeq was already raised, so any earlier translation is dropped too.
                if (!Prefs.objectiveOn(this)) { ov.hideObjective(); return }
                // Rectangle as fractions of the capture: left, top, right, bottom.
                val src = floatArrayOf(
                    (line.left + x0).toFloat() / capW, (line.top + y0).toFloat() / capH,
                    (line.right + x0).toFloat() / capW, (line.bottom + y0).toFloat() / capH)
                // Font size as a fraction of capture height.
                val fs = TextLogic.fontSizeOf(line).toFloat() / capH
                tp("OBJ|show|${change.text.take(60)}")
                collectTexts("ukol", listOf(change.text))

                // Barvy řečníků se zjišťují jen u prvních OBJ_WORDS slov originálu.
                val words = line.words.take(OBJ_WORDS)
                val colorJob = if (objectiveColors) askObjectiveColors(words, x0, y0) else null

                scope.launch {
                    val seg = translateSegments(change.text, true) ?: return@launch
                    // Když platí imperativní úprava, DeepL se nepoužije.
                    val deeplKey = if (ObjectiveImperative.applies(change.text, lang, source.english)) null
                                   else this@TranslatorService.deeplKey
                    // DeepL: výsledek z cache, jinak nejvýš 2,5 s čekání, jinak bez něj.
                    val text = if (deeplKey == null) seg
                               else DeeplTranslator.plan(deeplKey, lang, change.text, glossary, source)?.let { job ->
                                   var hit = DeeplTranslator.cached(job)
                                   // Waiting happens only when tryStart lets a new request
                                   // through; otherwise the segment translation is used as is.
                                   if (hit == null && DeeplTranslator.tryStart()) {
                                       // Past 2500 ms the result is null and the code falls back
                                       // to seg.
                                       hit = withTimeoutOrNull(2500) { fetchSegmentTexts(job) }?.texts
                                   }
                                   hit?.let { DeeplTranslator.merge(seg, job, it) }
                               } ?: seg
                    val tr = text.joinToString(" ") { it.body }.trim()
                    // Akuzativ a cizí jména (viz ObjectiveImperative).
                    val tr2 = ObjectiveImperative.leave(change.text,
                        ObjectiveImperative.accusative(change.text, tr, lang) { cast[it] }, lang)
                    // Both handling of Hide and each new Show raise objectiveSeq, so a translation
                    // finishing after either is dropped, as is one for an overlay that has since
                    // been replaced.
                    if (tr2.isEmpty() || seq != objectiveSeq || overlay !== ov) return@launch
                    tp("OBJ|tr|${tr2.take(60)}")
                    // If colors are already done, showing waits for the parts so the objective is
                    // drawn once; otherwise the plain text goes up now and is redrawn with colors
                    // later.
                    val colorsReady = colorJob?.isCompleted == true
                    // Barvy ještě nejsou hotové: text se ukáže hned bez nich.
                    if (!colorsReady) ov.showObjective(tr2, src, fs)
                    val cJob = colorJob ?: return@launch
                    // A timeout leaves whatever is already on screen.
                    val colors = withTimeoutOrNull(3000) { awaitColors(cJob) } ?: return@launch
                    val parts = objectiveParts(words.map { it.text }, colors, tr2)
                    if (seq != objectiveSeq || overlay !== ov) return@launch
                    if (parts != null) {
                        tp("OBJ|colors|${parts.count { it.color != null }}|" +
                            parts.filter { it.color != null }.joinToString(",") { p ->
                                "${p.text}=${SpeakerColors.hex(p.color!!)}" })
                        ov.showObjective(tr2, src, fs, parts)
                    } else {
                        tp("OBJ|colors|0")
                        // Barvy byly hotové hned, takže text se ještě neukázal.
                        if (colorsReady) ov.showObjective(tr2, src, fs)
                    }
                }
            }
        }
    }

    /** Požádá čtečku o barvu každého slova úkolu.
     *  null = nelze (bez čtečky nebo bez slov). */
    private fun askObjectiveColors(words: List<OcrLine>, x0: Int, y0: Int): CompletableDeferred<List<Int?>>? {
        val rdr = reader ?: return null
        // With no words the countdown would start at zero and never reach it, so the deferred
        // would never complete.
        if (words.isEmpty()) return null
        val n = words.size
        val out = arrayOfNulls<Int>(n)
        val left = AtomicInteger(n)
        val done = CompletableDeferred<List<Int?>>()
        // Each word calls this exactly once, answered or skipped, so the deferred completes when
        // the last one reports; out is copied at that moment.
        fun part() { if (left.decrementAndGet() == 0) done.complete(out.toList()) }
        for (i in words.indices) {
            val w = words[i]
            // A word whose box gives no inset counts as done with a null color.
            val rc = NameColor.inset(w.left, w.top, w.right, w.bottom) ?: run { part(); continue }
            rdr.requestColor(StreamReader.ColorRequest("úkol",
                (x0 + rc[0]).toFloat() / capW, (y0 + rc[1]).toFloat() / capH,
                (x0 + rc[2]).toFloat() / capW, (y0 + rc[3]).toFloat() / capH
            ) { color, _ -> out[i] = color; part() })
        }
        return done
    }

    /** Rozdělí český text úkolu na části s barvami řečníků podle originálu.
     *  Úsek, který se v překladu nenajde, se zkusí přeložit zvlášť a najít znovu.
     *  null = originál nemá žádné barevné úseky. */
    private suspend fun objectiveParts(words: List<String>, colors: List<Int?>,
                                       translation: String): List<ObjectivePart>? {
        val runs = ObjectiveColors.runs(words, colors)
        if (runs.isEmpty()) return null
        val tl = lang
        val styled = ArrayList<Pair<IntRange, Int>>()
        // At most 6 runs are placed. Ranges already taken are avoided, so a repeated word maps to
        // a later occurrence.
        for (run in runs.take(6)) {
            val avoid = styled.map { it.first }
            // If the original wording is not found, only the run's core is translated on its own
            // and searched for again.
            val range = ObjectiveColors.locate(translation, run.text, avoid)
                ?: translate(tl, TextLogic.forTranslator(ObjectiveColors.core(run.text)))
                    ?.let { ObjectiveColors.locate(translation, it, avoid) }
            if (range != null) styled += range to run.color
        }
        return ObjectiveColors.parts(translation, styled)
    }

    private fun dropObjective() {
        objectiveTracker.reset()
        objectiveSeq++
        overlay?.hideObjective()
    }

    private fun prefetch(text: String) {
        // Empty text is never prefetched, and text already pending keeps its existing Deferred.
        if (text.isEmpty() || inflight.containsKey(text)) return
        // Once more than six entries are held the whole map is cleared rather than trimmed, so one
        // caller never leaves more than seven.
        if (inflight.size > 6) inflight.clear()
        inflight[text] = scope.async { translateSegments(text) }
    }

    // Segment + translate into ready-to-render entries (speaker alias and gender agreement).
    private suspend fun translateSegments(
        text: String,
        asObjective: Boolean = false,
        speakerHint: String? = null,
    ): List<Segment>? {
        // Read the volatile settings once so every segment of this call uses the same target and
        // source, even if they change mid-translation.
        val target = lang
        val preferEN = source.english
        val out = mutableListOf<Segment>()
        for (seg in TextLogic.segments(text).let { s -> if (prompts) TextLogic.markPrompt(s) else s }) {
            // Normalize the case of the segment body before translating it.
            val body = TextLogic.normalizeCase(seg.body, preferEN)
            // The objective check runs on the normalized body.
            val objective = asObjective && ObjectiveImperative.applies(body, target, preferEN)
            // Segments with special terms are translated piece by piece: terms come from the
            // caption dictionary or MT, the other pieces from quick words or MT.
            val terms = if (asObjective) emptyList() else Captions.pieces(body)
            // Objective requests get no terms, so they always skip piecewise translation.
            if (terms.any { it.second }) {
                val words = mutableListOf<String>()
                for ((piece, isTerm) in terms) {
                    if (!isTerm) {
                        var part = if (preferEN) QuickWords.lookup(target.code, piece) else null
                        if (part == null) {
                            // A single failed MT call discards the whole text, including segments
                            // already translated.
                            part = translate(target, TextLogic.forTranslator(piece)) ?: return null
                        }
                        val gendered = glossary?.genders(target, piece, part, seg.speaker ?: speakerHint, preferEN)
                        if (gendered != null) part = gendered
                        words.add(TextLogic.finishTranslation(piece, part))
                        continue
                    }
                    val (inner, infix) = Captions.inner(piece)
                    val word = Captions.word(inner, target)
                        ?: if (inner.isEmpty()) "" else translate(target, TextLogic.forTranslator(inner)) ?: return null
                    // An empty term yields "" without calling MT, and the original piece is kept.
                    if (inner.isEmpty()) {
                        words.add(piece)  // empty term: keep the piece as it is
                    } else {
                        words.add(Captions.wrap(TextLogic.finishTranslation(inner, word), infix))
                    }
                }
                // Only piecewise segments carry the caption flag.
                out.add(Segment(
                    seg.speaker?.let { TextLogic.normalizeName(it) },
                    words.joinToString(" "),
                    seg.choice,
                    seg.prompt,
                    caption = seg.caption,
                ))
                continue
            }
            // If the objective translation fails, the segment falls back to the ordinary
            // quick-words and MT path.
            var translation = if (objective) translate(target, ObjectiveImperative.prepare(body))?.let { ObjectiveImperative.finish(it) } else null
            if (translation == null) {
                // Quick words first for English sources, otherwise MT.
                translation = if (preferEN) QuickWords.lookup(target.code, body) else null
                // A null result here also makes the whole call return null.
                if (translation == null) translation = translate(target, TextLogic.forTranslator(body)) ?: return null
            }
            // Gender agreement via the glossary, using the segment's speaker or the given hint.
            val gendered = glossary?.genders(target, body, translation, seg.speaker ?: speakerHint, preferEN)
            if (gendered != null) translation = gendered
            out.add(Segment(
                seg.speaker?.let { TextLogic.normalizeName(it) },
                TextLogic.finishTranslation(body, translation),
                seg.choice,
                seg.prompt,
            ))
        }
        return out
    }

    private suspend fun translate(l: Lang, text: String): String? {
        // The cache is loaded from and saved to a file named by the current language, so lookups
        // and stores are skipped for any other language.
        if (l == lang) {
            val cached = cache.get(text)
            if (cached != null) {
                statsFor(this).cacheHit()
                return cached
            }
        }
        val out = try {
            OfflineTranslator.translate(l, text, glossary)
        } catch (e: Exception) {
            lastError = e.javaClass.simpleName
            Log.w("TestPreklad", "offline", e)
            val now = SystemClock.uptimeMillis()
            // A missing model is retried at most every 30 s.
            if (e.message?.contains("model", ignoreCase = true) == true && now - lastModelRetry > 30000L) {
                lastModelRetry = now
                Handler(Looper.getMainLooper()).post {
                    if (running) prepareModel(l)
                }
            }
            null
        }
        if (out != null) {
            if (l == lang) cache.put(text, out)
            // A successful translation clears the error shown in the debug panel.
            lastError = null
        }
        return out
    }

    private fun stableSegments(
        text: String,
        en: List<Segment>,
        tr: List<Segment>,
        correction: Boolean
    ): Pair<List<Segment>, String?>? {
        val now = SystemClock.uptimeMillis()
        val onlyNew = onlyNewLines
        // Fresh lines are found only when the source and translated segment counts match, because
        // their indices are used to pick entries from the stabilized list.
        val fresh = if (onlyNew && en.size == tr.size) recentLines.fresh(en, now) else null
        val stable = recentLines.stabilize(en, tr, now, correction)
        // When every line is fresh, the sizes match and the full text is used below.
        if (fresh != null && fresh.size != stable.size) {
            // Every line was already on screen recently, so nothing is shown for this frame.
            if (fresh.isEmpty()) {
                tp("SHOW|bez novych")
                return null
            }
            val segs = fresh.map { stable[it] }
            // The original text is rebuilt from the fresh source lines only, so it matches the
            // translated lines that are shown.
            val original = if (showOriginal) TextLogic.joinSegments(fresh.map { en[it] }) else null
            return segs to original
        }
        return stable to (if (!showOriginal) null else text)
    }

    private fun present(s: Shown, seq: Long) {
        // Results can finish out of order; a sequence number at or below the last presented one is
        // dropped, so an older frame never replaces a newer one.
        if (seq <= presentedSeq) return
        val last = lastPresented
        // The same lines on the same overlay, either visible or still waiting in the queue, only
        // move the sequence forward and cancel the pending hide. They are not submitted again, so
        // nothing is repeated on screen or in ReadFeed.
        if (last != null && last.ov === s.ov && last.segs == s.segs && last.original == s.original &&
            (s.ov.isShown || showQueue.waitingCount > 0)
        ) {
            presentedSeq = seq
            showQueue.cancelHide()
            hideAt = 0L
            tp("SHOW|stejne")
            return
        }
        lastPresented = s
        presentedSeq = seq
        val action = showQueue.submit(s, SystemClock.uptimeMillis())
        if (action is ShowQueue.Action.Show) {
            display(action.value)
        } else {
            tp("QUEUE|wait ${showQueue.waitingCount}")
        }
        hideAt = 0L
        scheduleQueue()
    }

    private fun display(s: Shown) {
        // A Shown built for an overlay that has since been replaced is ignored.
        if (overlay !== s.ov) return
        sampleShown = false
        StatusPanel.onSubtitle()
        s.ov.show(s.segs, s.original, s.top, s.bottom, s.left, s.right, s.lineH)
        // Prompt segments are shown but never added to the read feed.
        val segs = s.segs.filter { !it.prompt }
        ReadFeed.add(s.en, segs, s.ov.feedColors(segs))
    }

    private fun pollQueue() {
        synchronized(showLock) {
            when (val action = showQueue.poll(SystemClock.uptimeMillis())) {
                is ShowQueue.Action.Show -> {
                    display(action.value)
                    tp("QUEUE|next ${showQueue.waitingCount}")
                }
                ShowQueue.Action.Hide -> overlay?.hide()
                else -> {}
            }
        }
        scheduleQueue()
    }

    private fun scheduleQueue() {
        queueHandler.removeCallbacks(queueTick)
        val dueIn = showQueue.dueIn(SystemClock.uptimeMillis())
        // A negative value means nothing is due. The extra 10 ms lets the poll run after the due
        // moment rather than just before it.
        if (dueIn >= 0L) queueHandler.postDelayed(queueTick, dueIn + 10)
    }

    private fun clearQueue() {
        queueHandler.removeCallbacks(queueTick)
        synchronized(showLock) {
            showQueue.clear()
            lastPresented = null
        }
    }

    private fun deeplThenShow(
        job: DeeplTranslator.Job,
        offline: List<Segment>,
        token: Long,
        seq: Long,
        ov: SubtitleOverlay,
        show: (List<Segment>) -> Unit
    ) {
        scope.launch {
            // Replaces the offline lines once the online result arrives, if they are still on screen.
            val better = fetchSegmentTexts(job).texts?.let { DeeplTranslator.merge(offline, job, it) } ?: return@launch
            if (better == offline) return@launch
            withContext(Dispatchers.Main) {
                // The online result is used only if no newer subtitle was presented meanwhile and
                // the same overlay is still active.
                if (seq == presentedSeq && overlay === ov) show(better)
            }
        }
    }

    private fun cacheFile(): File = File(filesDir, "preklady_${lang.code}.tsv")

    private fun loadCache() {
        try {
            val file = cacheFile()
            if (file.exists()) cache.load(file.readText(Charsets.UTF_8))
        } catch (e: Exception) {
            Log.w("TestPreklad", "cache load", e)
        }
    }

    private fun saveCache() {
        try {
            val file = cacheFile()
            val tmp = File(filesDir, file.name + ".tmp")
            // The file is written to a temporary name first, so a failed write never truncates the
            // existing cache. If the rename fails, the old file is removed and the rename is tried
            // once more.
            tmp.writeText(cache.dump(), Charsets.UTF_8)
            if (!tmp.renameTo(file)) {
                file.delete()
                tmp.renameTo(file)
            }
        } catch (e: Exception) {
            Log.w("TestPreklad", "cache save", e)
        }
        stats?.let { Prefs.setStats(this, it) }
    }

    private fun publishDebug(ov: SubtitleOverlay) {
        // Never less than 1 s, so the rate below cannot divide by zero. For example, 45 reads over
        // 9 500 ms give 9 s and 5/s.
        val secs = maxOf(1L, (SystemClock.uptimeMillis() - statsStart) / 1000)
        // An English source is left out, giving "cs" rather than "de→cs".
        val pair = (if (source.english) "" else source.code + "→") + lang.code
        val translation =
            if (OfflineTranslator.isReady(lang)) "offline $pair" else "offline $pair – model se stahuje"
        val reader = this.reader
        val src = if (demo) {
            "ukázka"
        } else {
            (if (xbox) "Xbox " else "PS5 ") + linkState + (linkReason?.let { " ($it)" } ?: "")
        }
        val eco = if (perf.eco) " · úsporný režim" else ""
        val zone = if (!autoFind) "ručně"
        else if (autoZone.learned != null) "auto – titulky nalezeny" else "auto – hledám"
        val err = lastError?.let { "\nchyba překladu: ${it.take(60)}" } ?: ""
        val perSecond = ocrRuns / secs
        val onScreen = TitulkyAccessibility.foregroundPackage ?: "?"
        val reading = lastOcrText.replace('\n', ' ').take(70)
        ov.debug(
            "zdroj: $src · video ${reader?.frameWidth}×${reader?.frameHeight} · přijato ${reader?.fed}" +
                " · dekódováno ${reader?.decoded}\nčtení $perSecond/s · $lastMs ms · překlad: $translation" +
                " · paměť ${cache.size()}$eco\noblast: $zone · na obrazovce: $onScreen\nčtu: $reading$err"
        )
    }

    /** One line of the service's event log: logcat, the diagnostic log and the event file. */
    internal fun tp(msg: String) {
        Log.i("TP_TEST", msg)
        DiagLog.add(msg)
        EventFile.add(msg)
    }

    /** Capture size and reading interval for this device and the chosen quality. */
    private val perf: Perf by lazy {
        val am = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        val mem = ActivityManager.MemoryInfo().also { am.getMemoryInfo(it) }
        Perf.forDevice(mem.totalMem / (1024 * 1024), am.isLowRamDevice).withQuality(Prefs.readQuality(this))
    }

    private var recognizer: TextRecognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)

    private fun getRecognizer(): TextRecognizer = recognizer

    /** Keeps the screen on (dimmed) while translating, when the setting asks for it. */
    private fun updateScreenDim() {
        val want = running && Prefs.screenDim(this)
        if (want && dimLock?.isHeld != true) {
            val pm = getSystemService(POWER_SERVICE) as PowerManager
            @Suppress("DEPRECATION")
            dimLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "CyraNix:displej").apply {
                setReferenceCounted(false); acquire()
            }
        } else if (!want) {
            dimLock?.let { if (it.isHeld) it.release() }
            dimLock = null
        }
    }

    private fun warmModel(l: Lang) = scope.launch { PrepareModelWarmUp(l, this@TranslatorService).run() }

    // ---- help tips ----------------------------------------------------------------------------

    @Volatile private var tipOn = false
    @Volatile private var tipItem: Pair<String, WorldPrompt>? = null
    @Volatile private var tipJob: Job? = null
    private var tipGrid: IntArray? = null
    private var tipCheckAt = 0L
    private var tipReadAt = 0L

    private fun loadTipSettings() {
        tipOn = Prefs.gameTips(this)
        dropTip()
    }

    /** Reads the help-tip zone on a screen change, at most once a second. */
    private fun startTip(now: Long, ov: SubtitleOverlay) {
        if (!tipOn || paused || tipJob?.isActive == true) return
        if (now - tipCheckAt < NOTICE_CHECK_MS) return
        tipCheckAt = now
        val grid = reader?.grayNow(HelpTip.GRID) ?: return
        val prev = tipGrid
        tipGrid = grid
        if (!PhoneScreen.changed(prev, grid) && now - tipReadAt < NOTICE_LOOP_MS) return
        tipReadAt = now
        tipJob = scope.launch { try { checkTip(ov) } catch (e: Exception) {} }
    }

    private suspend fun checkTip(ov: SubtitleOverlay) {
        val crop = reader?.grabWorld(HelpTip.ZONE_L, HelpTip.ZONE_T, HelpTip.ZONE_R, HelpTip.ZONE_B) ?: return
        val text = getRecognizer().process(InputImage.fromBitmap(crop.bmp, 0)).await()
        if (paused) return
        val tip = HelpTip.read(zoneLines(text, crop), crop.fullW, crop.fullH)
        if (tip == null) {
            if (tipItem != null) { tipItem = null; showWorldAll(ov); tp("TIP|off") }
            return
        }
        if (tipItem?.second?.let { TextLogic.similar(it.text, tip.text) } == true) return
        val box = HelpTip.place(tip)
        tipItem = menuTranslate(tip.text) to WorldPrompt(tip.text, box[0], box[1], box[2], box[3])
        showWorldAll(ov)
        collectTexts("tip", listOf(tip.text))
        tp("TIP|show|${tip.text.take(60)}")
    }

    private fun dropTip() {
        tipGrid = null
        if (tipItem != null) { tipItem = null; overlay?.let { showWorldAll(it) } }
    }

    /** OCR lines of a zone crop in full-frame pixels. */
    private fun zoneLines(text: Text, crop: StreamReader.MenuCrop): List<MenuLine> =
        text.textBlocks.flatMap { it.lines }.mapNotNull { line ->
            val box = line.boundingBox ?: return@mapNotNull null
            MenuLine(line.text, box.left + crop.x0, box.top + crop.y0, box.right + crop.x0, box.bottom + crop.y0,
                brightP90(crop, box))
        }

    // ---- corner and notices -------------------------------------------------------------------

    private fun dropCorner() {
        cornerGen++
        cornerTracker = CornerTracker()
        cornerRects = emptyList()
        overlay?.hideCorner()
    }

    private val noticeTracker = NoticeTracker()

    /** Reads a phone notification in the notice zone and shows its message translated. */
    private suspend fun checkNotice(ov: SubtitleOverlay) {
        val crop = reader?.grabWorld(0.7f, 0.6f, 1f, 1f) ?: return
        val text = getRecognizer().process(InputImage.fromBitmap(crop.bmp, 0)).await()
        if (paused) return
        val (notice, changed) = noticeTracker.update(PhoneNotice.read(zoneLines(text, crop), crop.fullW, crop.fullH))
        if (!changed) return
        noticeItem = notice?.let {
            "${it.app}: ${cardTranslate(it.text)}" to WorldPrompt(it.text, it.left, it.top, it.right, it.bottom)
        }
        showWorldAll(ov)
        tp(if (notice == null) "NOTICE|off" else "NOTICE|show|${notice.app}")
    }

    private fun dropNotice() {
        noticeTracker.reset()
        noticeGrid = null
        if (noticeItem != null) { noticeItem = null; overlay?.let { showWorldAll(it) } }
    }

    // ---- subtitles ----------------------------------------------------------------------------

    /**
     * The main step for one frame of the read zone: OCR → corner, phone and objective lines set
     * apart → tracker → translation → overlay (and through its callbacks the TV).
     */
    private suspend fun process(crop: StreamReader.Crop, ov: SubtitleOverlay) {
        val now = SystemClock.uptimeMillis()
        // The same image as last time, with nothing waiting to settle, needs no new reading.
        if (!FrameSignature.changed(lastSig, crop.sig, crop.cellPixels) && tracker.isSettled()) return
        val t0 = SystemClock.uptimeMillis()
        // OCR reads only the bright text band (with a margin) when one is found, else the whole zone.
        val band = textBand(crop.bmp)
        val m = (band?.height ?: 0) / 2
        val dx = band?.let { maxOf(0, it.left - m) } ?: 0
        val dy = band?.let { maxOf(0, it.top - m) } ?: 0
        val ocrBmp = band?.let { Bitmap.createBitmap(crop.bmp, dx, dy,
            minOf(crop.bmp.width, it.right + m) - dx, minOf(crop.bmp.height, it.bottom + m) - dy) } ?: crop.bmp
        val result = try {
            getRecognizer().process(InputImage.fromBitmap(ocrBmp, 0)).await()
        } catch (e: Exception) {
            lastError = e.javaClass.simpleName
            return
        }
        lastSig = crop.sig
        val ms = SystemClock.uptimeMillis() - t0
        ocrRuns++; ocrMsSum += ms; lastOcrMs = ms; readMs = ms
        videoSize = "${crop.fullW}x${crop.fullH}"
        if (paused || overlay !== ov) return
        takeNameColor()
        var blocks = withoutPhone(toBlocks(result, 1f, dx, dy), crop.bmp).map { b ->
            OcrBlock(b.lines.filter { l ->
                !inCorner(crop.x0, this, crop.y0, cornerRects, l) && !(onlySubtitles && screen?.isHud(l.text) == true)
            })
        }.filter { it.lines.isNotEmpty() }
        if (onlySubtitles && screen?.isMenu(blocks.flatMap { b -> b.lines.map { it.text } }) == true) blocks = emptyList()
        // A mission line (an imperative without a speaker) goes to the objective, not the subtitle,
        // while the objective is on for the game.
        val objective = if (!Prefs.objectiveOn(this)) null else blocks.flatMap { it.lines }.firstOrNull { l ->
            TextLogic.splitSpeaker(l.text).speaker == null &&
                TextLogic.simplify(l.text).substringBefore(' ').let { it.isNotEmpty() && it in ObjectiveImperative.VERBS }
        }
        handleObjective(objective, crop.x0, crop.y0)
        blocks = blocks.map { b -> OcrBlock(b.lines.filter { it !== objective }) }.filter { it.lines.isNotEmpty() }
        val lines = blocks.flatMap { it.lines }
        val text = TextLogic.clean(lines.joinToString("\n") { it.text })
        lastOcrText = text
        lastRead = text
        ScreenReads.add(text, if (objective != null) "ukol: ${objective.text}" else "titulky")
        if (text.isNotEmpty()) {
            gameGuess?.onText(text)
            if (coloredSpeaker) askNameColor(blocks, text, crop.x0, crop.y0)
            if (autoFind && autoZone.onSubtitle((crop.y0 + lines.minOf { it.top }).toFloat() / crop.fullH,
                    (crop.y0 + lines.maxOf { it.bottom }).toFloat() / crop.fullH, now)) zoneChanged()
        }
        when (val action = tracker.onOcr(text, perf.eco, crop.sig, crop.cellPixels)) {
            is SubtitleTracker.Action.Show -> show(action.text, lines, crop, ov)
            SubtitleTracker.Action.Hide -> {
                synchronized(showLock) {
                    hiddenSeq = showSeq
                    showQueue.requestHide(if (holdMs > 0) now + holdMs else 0L)
                }
                withContext(Dispatchers.Main) { scheduleQueue() }
                tp("HIDE")
            }
            SubtitleTracker.Action.None -> tracker.pendingText.takeIf { it.isNotEmpty() }?.let { prefetch(it) }
        }
    }

    /** Translates a settled subtitle and presents it, upgraded by DeepL when a key is active. */
    private suspend fun show(text: String, lines: List<OcrLine>, crop: StreamReader.Crop, ov: SubtitleOverlay) {
        val token = tracker.revision
        val seq = synchronized(showLock) { ++showSeq }
        val en = TextLogic.segments(text)
        val tr = (inflight.remove(text) ?: scope.async { translateSegments(text) }).await() ?: return
        if (!tracker.isCurrent(token) || !tracker.confirmShown(text, token)) return
        val (segs, original) = stableSegments(text, en, tr, false) ?: return
        val job = deeplKey?.let { DeeplTranslator.plan(it, lang, text, glossary, source) }
        // A repeat is shown from DeepL's cache at once.
        val cached = job?.let { DeeplTranslator.cached(it) }?.also { DeeplTranslator.stats.fromCache() }
        // A DeepL fetch that starts does the showing (showDeeplResult): its lines, or the offline ones when it fails.
        val fetch = job != null && cached == null && DeeplTranslator.tryStart()
        val fullW = crop.fullW.toFloat()
        val fullH = crop.fullH.toFloat()
        val s = Shown(ov, cached?.let { DeeplTranslator.merge(tr, job!!, it) } ?: segs, original,
            (crop.y0 + (lines.minOfOrNull { it.top } ?: 0)) / fullH, (crop.y0 + (lines.maxOfOrNull { it.bottom } ?: 0)) / fullH,
            (crop.x0 + (lines.minOfOrNull { it.left } ?: 0)) / fullW, (crop.x0 + (lines.maxOfOrNull { it.right } ?: 0)) / fullW,
            (lines.map { TextLogic.fontSizeOf(it) }.average().takeIf { !it.isNaN() } ?: 0.0).toFloat() / fullH, text)
        if (!fetch) withContext(Dispatchers.Main) { synchronized(showLock) { present(s, seq) } }
        shows++
        statsFor(this).line()
        SubtitleHistory.add(text, segs.joinToString(" ") { it.body })
        collectLines(en)
        tp("SHOW|${text.replace('\n', ' ').take(60)}")
        if (!fetch) return
        scope.launch {
            showDeeplResult(tr, job!!, this@TranslatorService, seq, token, ov) { better ->
                present(Shown(ov, better, original, s.top, s.bottom, s.left, s.right, s.lineH, text), seq)
            }
        }
    }

    companion object {
        private const val PHONE_COLOR_W = 960
        private const val PHONE_COLOR_MS = 400L
        private const val NOTICE_LOOP_MS = 3000L
        private const val NOTICE_CHECK_MS = 1000L
        @Volatile var running = false
            private set
        @Volatile var paused = false
            private set
        /** demo mode: no lines are collected. */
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
        val linkReason: String?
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

        val snapshot: Bitmap? get() { val r = activeReader ?: return null; return r.colorSnapshot }

    }
}
