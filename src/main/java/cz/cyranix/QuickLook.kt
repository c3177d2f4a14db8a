/*
 * Shows a key-driven overlay menu for subtitle opacity, text size, position and original-text
 * display while translation runs. onKey is the entry point. While the menu is closed, it reacts
 * only to the configured quick key. While it is open, it handles D-pad, Back and the quick key.
 * show adds the overlay, snapshots the current preferences into rows and starts the preview.
 * change steps the selected row's option and forwards it to TranslatorService. draw rebuilds the
 * panel from rows and row, and close removes the overlay and stops the preview.
 */
package cz.cyranix

import android.accessibilityservice.AccessibilityService
import android.content.Context
import android.view.KeyEvent
import android.view.WindowManager
import android.widget.LinearLayout
import cz.cyranix.core.ScreenLayout
import cz.cyranix.core.TvSettings

/**
 * Rychlá nabídka vzhledu titulků přes hru (Android TV): tlačítko [Prefs.quickKey] ji otevře přes
 * službu Usnadnění; ▲▼ volí řádek (pozadí, písmo, poloha, originál), ◀▶ mění hodnotu, Zpět
 * zavře. Každá změna jde do [TranslatorService.quickChange]; otevřená nabídka ukazuje ukázkový titulek.
 * Běží na hlavním vlákně (klávesy ze služby Usnadnění).
 */
object QuickLook {
    /** True, dokud je nabídka na obrazovce. */
    @Volatile var open = false
        private set

    /** Řádek: popisek, volby (text, změna) a index zvolené hodnoty (-1 = žádná z nich). */
    private class Row(val label: String, val options: List<Pair<String, TvSettings.Change>>, var at: Int)

    /**
     * Filled once per show from Prefs and not reloaded after each change, so each row's index
     * tracks the options this menu has sent.
     */
    private var rows: List<Row> = emptyList()
    private var row = 0
    private var panel: LinearLayout? = null
    private var wm: WindowManager? = null

    /** Klávesa z filtru služby; true = spotřebovaná. */
    fun onKey(service: AccessibilityService, event: KeyEvent): Boolean {
        val key = Prefs.quickKey(service)
        val down = event.action == KeyEvent.ACTION_DOWN
        if (!open) {
            // Only the quick key, and only while translating; everything else goes on to the TV.
            if (key == 0 || event.keyCode != key || !TranslatorService.running) return false
            // Both halves of the press are consumed, and the menu opens on release, so the TV
            // never sees the quick key.
            if (!down) show(service)
            return true
        }
        when (event.keyCode) {
            // Adding rows.size - 1 keeps the operand non-negative: with four rows, row 0 becomes
            // (0 + 3) % 4 = 3, wrapping to the last row.
            KeyEvent.KEYCODE_DPAD_UP -> if (down) { row = (row + rows.size - 1) % rows.size; draw(service) }
            KeyEvent.KEYCODE_DPAD_DOWN -> if (down) { row = (row + 1) % rows.size; draw(service) }
            KeyEvent.KEYCODE_DPAD_LEFT -> if (down) change(service, -1)
            KeyEvent.KEYCODE_DPAD_RIGHT -> if (down) change(service, 1)
            // The down event is consumed without action, and the menu closes on release.
            KeyEvent.KEYCODE_BACK, key -> if (!down) close()
            else -> return false
        }
        return true
    }

    /** Zavře nabídku a skryje ukázku. */
    fun close() {
        if (!open) return
        open = false
        panel?.let { p -> try { wm?.removeView(p) } catch (_: Exception) {} }
        panel = null; wm = null
        TranslatorService.quickPreview(false)
    }

    private fun show(c: Context) {
        val ui = Ui(c)
        val p = ui.card()
        val lp = overlayParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)
        lp.x = ui.dp(40); lp.y = ui.dp(40)
        // If the overlay cannot be added, show returns before any state changes, so open stays
        // false.
        wm = addOverlay(c, p, lp) ?: return
        panel = p
        rows = rows(c)
        row = 0
        open = true
        draw(c)
        TranslatorService.quickPreview(true)
    }

    private fun rows(c: Context): List<Row> {
        // A size of 0 means matching the game's text size, which is the leading 0 in sizes, so
        // that option is selected when matchSize is on.
        val size = if (Prefs.matchSize(c)) 0 else Prefs.textSize(c)
        val sizes = listOf(0) + TvSettings.TEXT_SIZES
        val places = TvSettings.POSITIONS.values.toList()
        return listOf(
            Row(c.tx("l_opacity"), TvSettings.OPACITIES.map { "$it %" to TvSettings.Change.Opacity(it) },
                TvSettings.OPACITIES.indexOf(Prefs.opacity(c))),
            Row(c.tx("l_size"), sizes.map { (if (it == 0) c.tx("qk_size_game") else "$it") to TvSettings.Change.TextSize(it) },
                sizes.indexOf(size)),
            Row(c.tx("l_pos"), places.map { c.tx(POSITION_KEYS.getValue(it)) to TvSettings.Change.Position(it) },
                places.indexOf(Prefs.layout(c).position)),
            Row(c.tx("l_original"), listOf(false, true).map { c.tx(if (it) "on" else "off") to TvSettings.Change.Original(it) },
                if (Prefs.showOriginal(c)) 1 else 0),
        )
    }

    private fun change(c: Context, d: Int) {
        val r = rows.getOrNull(row) ?: return
        // Moves stop at the ends instead of wrapping. From at = -1 (stored value not among the
        // options), either direction coerces to 0, so the first option gets applied.
        val at = (r.at + d).coerceIn(0, r.options.size - 1)
        if (at == r.at) return
        r.at = at
        TranslatorService.quickChange(r.options[at].second)
        draw(c)
    }

    private fun draw(c: Context) {
        val p = panel ?: return
        val ui = Ui(c)
        // All children are rebuilt on every call, and the selected row gets the focus colours.
        p.removeAllViews()
        p.addView(ui.text(c.tx("qk_title"), 20f, Theme.ACCENT, bold = true))
        rows.forEachIndexed { i, r ->
            val value = r.options.getOrNull(r.at)?.first ?: "–"
            val t = ui.text("${r.label}   ◀ $value ▶", 17f, if (i == row) Theme.ACCENT_FOCUS else Theme.TEXT)
            if (i == row) t.setBackgroundColor(Theme.FOCUS)
            t.setPadding(ui.dp(8), ui.dp(4), ui.dp(8), ui.dp(4))
            p.addView(t, ui.lp(top = 6))
        }
        p.addView(ui.text(c.tx("qk_hint"), 13f, Theme.MUTED), ui.lp(top = 10))
    }

    private val POSITION_KEYS = mapOf(
        ScreenLayout.Position.OVER to "pos_over",
        ScreenLayout.Position.ABOVE_TEXT to "pos_above_text",
        ScreenLayout.Position.ABOVE to "pos_above",
        ScreenLayout.Position.TOP to "pos_top",
    )
}
