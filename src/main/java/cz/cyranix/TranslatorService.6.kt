package cz.cyranix

import android.app.Service
import cz.cyranix.core.GameMenu
import cz.cyranix.core.Lang
import cz.cyranix.core.MenuSpec
import cz.cyranix.core.MenuView
import cz.cyranix.core.Segment
import cz.cyranix.core.ShowQueue
import java.util.Locale

class TranslatorService : Service() {

    companion object {
        @Volatile private var paused = false
    }

    @Volatile private var lang = Lang.CS
    @Volatile private lateinit var overlay: SubtitleOverlay
    @Volatile private var menuGen = 0

    private var menuKey: String? = null
    private var showSeq = 0L
    private val showLock = Object()
    private val showQueue = ShowQueue<Shown>()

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
            val specLine = Locale.forLanguageTag(lang.code)
            val head = view.head?.first?.let { word ->
                (spec.word(lang, word) ?: menuTranslate(GameMenu.titleCase(word), false))
                    .uppercase(specLine)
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
                if (orig.none { it.isLowerCase() }) draw.uppercase(specLine) else draw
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

}
