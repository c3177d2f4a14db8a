package cz.cyranix

import android.app.Service
import android.graphics.Bitmap
import com.google.mlkit.vision.text.Text
import cz.cyranix.core.AutoZone
import cz.cyranix.core.OcrBlock
import cz.cyranix.core.OcrLine
import cz.cyranix.core.ScreenLayout
import cz.cyranix.core.Segment
import cz.cyranix.core.SourceLang
import cz.cyranix.core.SubtitleTracker
import cz.cyranix.core.TextBand

class TranslatorService : Service() {
    companion object {
        /** demo mode: no lines are collected. */
        @Volatile private var demo = false
    }

    @Volatile private var collectGame: String? = null

    /** signature of the last frame, cleared when the zone changes. */
    @Volatile private var lastSig: IntArray? = null

    @Volatile var overlay: SubtitleOverlay? = null

    /** tracks the subtitles across frames; reset through regionChanged() when the zone changes. */
    val tracker = SubtitleTracker(confirmFrames = 3, dropRepeats = true)

    /** current screen layout; its zone follows autoZone. */
    @Volatile private var layout = ScreenLayout()
    private val autoZone = AutoZone()

    /** source language of the recognised text. */
    @Volatile private lateinit var source: SourceLang
    private val collectSeen = HashMap<String, Set<String>>()

    /** luma buffer for TextBand, grown when too small. */
    private var bandPixels = IntArray(0)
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
        layout = layout.copy(pct = autoZone.current)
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
    private fun textBand(crop: Bitmap): TextBand.Band {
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

}
