package cz.cyranix

import android.app.Service
import android.graphics.Rect
import com.google.mlkit.vision.common.InputImage
import cz.cyranix.core.GameMenu
import cz.cyranix.core.Lang
import cz.cyranix.core.MenuLine
import cz.cyranix.core.MenuSpec
import cz.cyranix.core.MenuTerms
import cz.cyranix.core.MenuTracker
import cz.cyranix.core.MenuWord
import java.util.Locale
import kotlinx.coroutines.tasks.await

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
class TranslatorService : Service() {

    companion object {
        @Volatile private var paused = false
    }

    private val GATES: List<FloatArray>        // oblasti pro vrátky (grayNow); přiřazuje se při konstrukci
    private var reader: StreamReader? = null
    @Volatile private var lang: Lang = Lang.CS

    // --- rozpoznání herního menu ---
    @Volatile private var menuSpec: MenuSpec? = null
    @Volatile private var menuTracker: MenuTracker? = null
    private var menuShown = false
    private var hideAt = 0L
    private var menuCheckAt = 0L
    private var menuReadNow = false            // okamžité čtení (mimo interval)
    private var menuGateMissAt = 0L            // kdy naposled vrátky chytily, ale čtení nic nenašlo
    @Volatile private var menuGen = 0          // generace — čtení se starší generací se zahodí
    private var menuKey: String? = null        // signatura zobrazeného hlavního seznamu
    private var menuDescKey = ""               // signatura zobrazeného popisu
    private var menuFooterKey: String? = null  // signatura zobrazené patičky (null = nezobrazená)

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
        // A gate hit that finds no menu silences the gates for 3 s (see the check at 67), so a
        // false trigger cannot force a full read three times a second.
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
        menuShown = true; hideAt = 0; val changed = rebuilt
        if (changed || view.listKey != menuKey) showMenuList(view, spec, ov, gen)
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
            val key = view.descKey + "#" + view.listKey2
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
                        titleBox = view.titleBox, linkLine = view.titleLine,
                        opts = opts, optsBox = view.listBox, stepPx = view.listStep)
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

}
