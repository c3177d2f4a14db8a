package cz.cyranix

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.WindowManager

/**
 * Stavový panel přes hru na Android TV: řádky [TvStatus.rows] vlevo nahoře. Připnutý panel
 * zůstává do [unpin]; nepřipnutý zmizí, jakmile se ukáže titulek.
 */
object StatusPanel {
    private val main = Handler(Looper.getMainLooper())
    private var view: View? = null
    private var wm: WindowManager? = null
    @Volatile private var pinned = false

    /** Ukáže řádky (barva "ok"/"pozor"/"info", text) a drží je do [unpin]. */
    fun pin(ctx: Context, rows: List<Pair<String, String>>) {
        pinned = true
        main.post { draw(ctx, rows) }
    }

    /** Ukáže řádky nepřipnuté: zmizí s titulkem nebo [unpin]. */
    fun show(ctx: Context, rows: List<Pair<String, String>>) {
        pinned = false
        main.post { draw(ctx, rows) }
    }

    fun unpin() {
        pinned = false
        main.post { remove() }
    }

    /** Titulek na obrazovce: nepřipnutý panel zmizí. */
    fun onSubtitle() {
        if (!pinned) main.post { remove() }
    }

    /** Konec překladu: panel pryč a nic připnuté. */
    fun reset() {
        pinned = false
        main.post { remove() }
    }

    private fun draw(ctx: Context, rows: List<Pair<String, String>>) {
        remove()
        val ui = Ui(ctx)
        val card = ui.card()
        for ((color, text) in rows) {
            val c = when (color) { "ok" -> Theme.OK; "pozor" -> Theme.WARN; else -> Theme.MUTED }
            val line = SpannableString("●  $text")
            line.setSpan(ForegroundColorSpan(c), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            card.addView(ui.text(line, 14f))
        }
        val lp = overlayParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)
        lp.x = ui.dp(24); lp.y = ui.dp(24)
        wm = addOverlay(ctx, card, lp)
        if (wm != null) view = card
    }

    private fun remove() {
        val v = view ?: return
        try { wm?.removeView(v) } catch (_: Exception) {}
        view = null; wm = null
    }
}
