package cz.cyranix

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.DisplayMetrics
import android.view.WindowManager
import cz.cyranix.core.AutoZone
import cz.cyranix.core.GameCatalog
import cz.cyranix.core.GameGuess
import cz.cyranix.core.GameProfiles
import cz.cyranix.core.GameScreen
import cz.cyranix.core.Glossary
import cz.cyranix.core.I18n
import cz.cyranix.core.Lang
import cz.cyranix.core.MenuSpec
import cz.cyranix.core.MenuTracker
import cz.cyranix.core.NameColor
import cz.cyranix.core.ObjectiveTracker
import cz.cyranix.core.OcrBlock
import cz.cyranix.core.RecentLines
import cz.cyranix.core.ScreenLayout
import cz.cyranix.core.Segment
import cz.cyranix.core.ShowQueue
import cz.cyranix.core.SourceLang
import cz.cyranix.core.SpeakerColors
import cz.cyranix.core.SubtitleBackdrop
import cz.cyranix.core.TextLogic
import cz.cyranix.core.TranslationCache
import cz.cyranix.core.TvSender
import cz.cyranix.core.TvSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Translation service: OCR, translation and subtitle overlay.
 */

class TranslatorService : Service() {

    @Volatile private var lang: Lang = Lang.CS
    @Volatile private var prompts        = false
    @Volatile private var layout  = ScreenLayout()
    @Volatile private var debug   = false
    @Volatile private var glossary: Glossary? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val cache = TranslationCache()
    @Volatile private var overlay: SubtitleOverlay? = null
    private var screenW = 0
    private var screenH = 0
    @Volatile private var onlySubtitles = true
    @Volatile private var autoFind     = true      // automatic subtitle zone
    /**
     * Frame size used to turn colour-request boxes into fractions.
     */
    private var capW = 1280  // capture frame size
    private var capH = 720
    private val autoZone = AutoZone()
    @Volatile private var deeplKey: String? = null
    @Volatile private var holdMs          = 0L
    private val showQueue = ShowQueue<Shown>(0L) { overlay?.isShown ?: false }
    @Volatile private var fastRead        = false
    @Volatile private var onlyNewLines    = false
    @Volatile private var objectiveColors = false
    @Volatile private var source: SourceLang? = null
    @Volatile private var screen: GameScreen? = null
    @Volatile private var gameGuess: GameGuess? = null
    private var guessCatalog: GameCatalog? = null

    @Volatile private var whiteSubtitles = false
    @Volatile private var coloredSpeaker = false
    // speaker key → time of the last colour request
    private val colorAsked = HashMap<String, Long>()
    @Volatile private var menuSpec: MenuSpec? = null
    @Volatile private var subtitleBackdrop: SubtitleBackdrop? = null
    private var sampleShown = false            // quick-sample line shown on the overlay
    @Volatile private var tv: TvSender? = null
    @Volatile private var collectGame: String? = null
    private var hideAt = 0L
    private var menuShown = false
    @Volatile private var menuTracker: MenuTracker? = null
    private var menuWatch: IntArray? = null
    @Volatile private var objectiveSeq = 0L
    @Volatile private var showOriginal = false
    @Volatile private var warmedLang: Lang? = null
    private var reader: StreamReader? = null
    private var menuKey = ""
    private val menuWords = HashMap<String, String>()
    private var menuDescKey = ""
    private val objectiveTracker = ObjectiveTracker()
    private val recentLines = RecentLines()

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
        OfflineTranslator.setSource(source)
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
        NameColor.setProfile(GameProfiles.of(Prefs.gameId(this)).colorsByKey)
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
        holdMs = Prefs.holdMs(this)
        showQueue.minMs = Prefs.minShowMs(this)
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
        val modelLang = lang
        // Each reload gets a fresh retry budget for the model.
        modelTries = 0
        prepareModel(modelLang)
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

    @Volatile private var modelTries = 0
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

}
