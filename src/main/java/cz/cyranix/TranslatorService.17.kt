package cz.cyranix

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import cz.cyranix.core.AutoZone
import cz.cyranix.core.Glossary
import cz.cyranix.core.Lang
import cz.cyranix.core.ReadFeed
import cz.cyranix.core.RecentLines
import cz.cyranix.core.Segment
import cz.cyranix.core.ShowQueue
import cz.cyranix.core.SourceLang
import cz.cyranix.core.TextLogic
import cz.cyranix.core.TranslationCache
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TranslatorService : Service() {
    /**
     * With SupervisorJob, one failed translation coroutine does not cancel the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    @Volatile private var overlay: SubtitleOverlay? = null

    private val cache = TranslationCache()
    @Volatile private var lang: Lang = Lang.CS
    @Volatile private var source: SourceLang = SourceLang.EN

    private var screenReceiver: BroadcastReceiver? = null
    private var hideAt = 0L
    @Volatile private var glossary: Glossary? = null
    private var ocrRuns = 0
    private var netCallback: ConnectivityManager.NetworkCallback? = null
    private var statsStart = 0L
    private var lastPresented: Shown? = null

    private var sampleShown = false

    private val showLock = Any()
    private val showQueue = ShowQueue<Shown>()
    private val queueHandler = Handler(Looper.getMainLooper())
    private val queueTick = Runnable { pollQueue() }
    private var lastMs = 0L
    @Volatile private var lastError: String? = null
    @Volatile private var lastModelRetry = 0L
    private var lastOcrText = ""

    @Volatile private var autoFind = true

    private val autoZone = AutoZone()
    @Volatile private var showOriginal = false
    @Volatile private var onlyNewLines = false

    // Poslední řádky, které opravdu běžely na obrazovce.
    private val recentLines = RecentLines()
    private var presentedSeq = 0L
    private var reader: StreamReader? = null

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
            val better = job.await() ?: return@launch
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

    override fun onCreate() {
        super.onCreate()
        self = this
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
}
