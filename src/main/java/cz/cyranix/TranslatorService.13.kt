package cz.cyranix

import android.app.Service
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.SystemClock
import cz.cyranix.core.Captions
import cz.cyranix.core.Glossary
import cz.cyranix.core.Lang
import cz.cyranix.core.OcrBlock
import cz.cyranix.core.OcrLine
import cz.cyranix.core.ScreenLayout
import cz.cyranix.core.SourceLang
import cz.cyranix.core.SubtitleBackdrop
import cz.cyranix.core.TextLogic
import cz.cyranix.core.TextPolarity
import cz.cyranix.core.Zone
import kotlinx.coroutines.withTimeoutOrNull

class TranslatorService : Service() {
    @Volatile internal var overlay: SubtitleOverlay? = null
    private var reader: StreamReader? = null

    private var frames = 0      // počet zachycených snímků

    // trvání posledního tiku v ms (uptimeMillis)
    private var lastMs = 0L

    private var capW = 1280     // šířka celého zachyceného snímku
    private var capH = 720      // výška celého zachyceného snímku

    @Volatile private var deeplKey: String? = null

    @Volatile private var layout = ScreenLayout()   // rozložení oblastí obrazovky
    @Volatile private var lang = Lang.CS
    @Volatile private var glossary: Glossary? = null

    @Volatile private var whiteSubtitles = false
    @Volatile private var subtitleBackdrop: SubtitleBackdrop? = null
    @Volatile private var source: SourceLang? = null

    // Leží střed řádku (posunutý o x, y) v některém z normalizovaných vyloučených rohů?
    private fun inCorner(x: Int, service: TranslatorService, y: Int, excl: List<FloatArray>, l: OcrLine): Boolean {
        // The offsets x and y place the line's crop-relative centre in the full frame, and
        // dividing by capW/capH gives 0..1 coordinates to compare with the excluded corners.
        val mx: Float  = ((x + (l.left + l.right) / 2f) / service.capW);
        val my: Float  = ((y + (l.top + l.bottom) / 2f) / service.capH);
        // Each corner is widened by 0.01 on the left, top and bottom, and by 0.02 on the right.
        val inCorner: Boolean = excl.any { e ->
            mx >= e[0] - 0.01f && mx <= e[2] + 0.02f &&
                    my >= e[1] - 0.010f && my <= e[3] + 0.01f
        };
        return inCorner;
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

    // Cache překladů textů menu (klíč: mluvčí + text).
    private val menuWords = HashMap<String, String>()

    // Přeloží krátký text menu, volitelně vylepšený přes DeepL; bez překladu vrátí původní text.
    private suspend fun menuTranslate(text: String, deepl: Boolean = true, speaker: String? = null): String {
        val key = if (speaker == null) text else "$speaker\u0001$text"
        menuWords[key]?.let { return it }
        val segs = try {
            translateSegments(text, speaker = speaker)
        } catch (e: Exception) { null }
        // DeepL is only tried when local segments exist. If tryStart refuses or the fetch passes
        // 2.5 s, the local segments are used alone.
        val boosted = if (segs != null && deepl) deeplKey?.let { k ->
            DeeplTranslator.plan(k, lang, text, glossary, source)?.let { plan ->
                DeeplTranslator.cached(plan)
                    ?: if (DeeplTranslator.tryStart()) withTimeoutOrNull(2500) { DeeplTranslator.fetch(plan) }?.texts
                    else null
            }?.let { DeeplTranslator.merge(segs, plan, it, speaker) }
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
        reader?.setEager(inMenu || SnapRecorder.active)     // stream jede plnou rychlostí jen v menu / při nahrávání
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
}
