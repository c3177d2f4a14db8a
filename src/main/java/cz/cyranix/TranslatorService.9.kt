package cz.cyranix

import android.app.Service
import android.graphics.Point
import android.graphics.Rect
import com.google.mlkit.vision.text.Text
import cz.cyranix.core.MenuLine
import cz.cyranix.core.PhoneMotion
import cz.cyranix.core.PhoneScreen
import cz.cyranix.core.PhoneTracker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class TranslatorService : Service() {
    companion object {
        @Volatile private var paused = false
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @Volatile private var overlay: SubtitleOverlay? = null

    @Volatile private var phoneTracker: PhoneTracker? = null
    private var phoneGrid: IntArray? = null
    @Volatile private var phoneShown = false   // result is on screen → read ~1.7 frames/s
    @Volatile private var phoneOn = false
    @Volatile private var phoneJob: Job? = null
    private var phoneCheckAt = 0L
    private var phoneReadAt = 0L

    private var reader: StreamReader? = null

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
        if (!PhoneScreen.changed(prevGray, gray) && !phoneTracker!!.waiting && now - phoneReadAt < 3000L) return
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
            -1, slope = slope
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

}
