package cz.cyranix

import android.app.Service
import com.google.mlkit.vision.common.InputImage
import cz.cyranix.core.ButtonIcons
import cz.cyranix.core.CornerPrompts
import cz.cyranix.core.CornerSpec
import cz.cyranix.core.CornerTracker
import cz.cyranix.core.GameMenu
import cz.cyranix.core.GameProfiles
import cz.cyranix.core.Lang
import cz.cyranix.core.MenuLine
import cz.cyranix.core.MenuTracker
import cz.cyranix.core.MenuWord
import cz.cyranix.core.TvSender
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

class TranslatorService : Service() {

    companion object {
        @Volatile var paused: Boolean = false
            private set
    }

    private var cornerCheckAt = 0L
    private var cornerGate: IntArray? = null
    @Volatile private var cornerGen = 0          // zvedne se při novém načtení nastavení rohu
    @Volatile private var cornerJob: Job? = null
    /** Režim rohu z nastavení: 0 vypnuto, 1 navíc hledá ikony tlačítek. */
    @Volatile private var cornerMode = 0
    private var cornerReadAt = 0L
    /** Spec popisku rohu hry (z GameProfiles) — bez ní roh nespouštíme ani nekreslíme. */
    @Volatile private var cornerSpec: CornerSpec? = null
    @Volatile private var menuGen = 0              // zvedne se při dropMenu()
    private var menuReadNow = false
    private var menuShown = false
    @Volatile private var menuTracker: MenuTracker? = null
    private var menuWatch: IntArray? = null
    @Volatile var overlay: SubtitleOverlay? = null
    private var reader: StreamReader? = null
    @Volatile private var tv: TvSender? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    @Volatile private var lang: Lang = Lang.CS     // jazyk překladů menu
    private var menuKey = ""
    private var menuDescKey = ""
    private var menuFooterKey = ""
    @Volatile private var cornerTracker: CornerTracker = CornerTracker()
    @Volatile private var cornerRects: List<FloatArray> = emptyList()

    private fun dropMenu() {
        val wasShown = menuShown
        // Raising menuGen makes menu reads still in flight discard their results.
        menuGen++
        menuShown = false
        menuKey = ""
        menuDescKey = ""
        menuWatch = null
        menuReadNow = false
        menuFooterKey = ""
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
        val crop = reader.grabCorner(0.6f, 0.6f) ?: return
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
}
