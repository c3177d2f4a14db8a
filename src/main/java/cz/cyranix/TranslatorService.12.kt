package cz.cyranix

import android.app.Service
import android.graphics.Bitmap
import cz.cyranix.core.CornerSpec
import cz.cyranix.core.GameScreen
import cz.cyranix.core.Lang
import cz.cyranix.core.PhoneCard
import cz.cyranix.core.PhoneNotice
import cz.cyranix.core.PhoneRead
import cz.cyranix.core.PhoneScreen
import cz.cyranix.core.PhoneTracker
import cz.cyranix.core.WorldPrompt
import cz.cyranix.core.WorldTracker
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

// This file is an excerpt: it shows part of the class TranslatorService. This part holds the
// phone colour and bubble layout reading, the card text translation, and the notice and world
// overlay handling. Members declared in other parts that this code uses:
//   private fun resetPhoneFollow()
//   private suspend fun checkNotice(ov: SubtitleOverlay)
//   menuTranslate(text, ...), a suspend function whose second and third parameters have defaults
class TranslatorService : Service() {
    companion object {
        private const val PHONE_COLOR_W = 960
        private const val PHONE_COLOR_MS = 400L
        private const val NOTICE_LOOP_MS = 3000L
        private const val NOTICE_CHECK_MS = 1000L
        @Volatile private var paused = false
    }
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
            val cleared = ArrayList<PhoneScreen.BlueRow>()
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
                cleared.add(
                    PhoneScreen.BlueRow(y.toFloat() / bmp.height,
                        if (total == 0) 0f else blue.toFloat() / total,
                        minX.toFloat() / bmp.width, (maxX + 1).toFloat() / bmp.width)
                )
                y += 2
            }
            val patched = PhoneScreen.withBlankBubbles(withOverlays, cleared)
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
        val all = worldItems + listOfNotNull(noticeItem)
        if (all.isEmpty()) ov.hideWorld() else ov.showWorld(all)
    }

    private var noticeGrid: IntArray? = null
    private var noticeReadAt = 0L
    private var noticeCheckAt = 0L
    @Volatile private var noticeJob: Job? = null
    @Volatile private var noticeItem: Pair<String, WorldPrompt>? = null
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

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    @Volatile private var lang: Lang = Lang.CS
    @Volatile private var overlay: SubtitleOverlay? = null
    private var reader: StreamReader? = null
    @Volatile private var phoneGen = 0
    @Volatile private var phoneOn = false
    @Volatile private var phoneShown = false
    @Volatile private var phoneSpec: CornerSpec? = null
    @Volatile private var worldGen = 0
    @Volatile private var screen: GameScreen? = null
    @Volatile private var worldTracker = WorldTracker()
    @Volatile private var phoneTracker = PhoneTracker()
    @Volatile private var phoneBlankImages: List<Bitmap?> = emptyList()
    @Volatile private var worldItems: List<Pair<String, WorldPrompt>> = emptyList()
}
