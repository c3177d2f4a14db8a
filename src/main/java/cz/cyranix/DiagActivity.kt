/*
 * Builds a diagnostic report when the screen opens, saves it right away and shows every section in
 * a scrollable text area with an action bar underneath. The report object feeds the body text,
 * while its full text goes to the send, copy and share buttons. Layout sizes switch between a
 * compact and a wide variant based on screen width. Key handling on the text area lets arrow keys
 * scroll until an edge and then pass focus on. Resume and pause report visibility to UiState.
 */
package cz.cyranix

import android.app.Activity
import android.graphics.Typeface
import android.os.Bundle
import android.view.KeyEvent
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView

/** Obrazovka diagnostiky: celý report jako text v posuvném poli a pod ním tlačítka pro odeslání,
 *  QR kód, kopii, sdílení a zavření. */
class DiagActivity : Activity() {
    /**
     * Assigned first in onCreate; gap() reads it, so it must only be called after that assignment.
     */
    private lateinit var ui: Ui
    private lateinit var scroll: ScrollView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ui = Ui(this)
        val report = DiagReport.build(this)
        // Report se uloží hned při otevření obrazovky.
        val saved = DiagReport.save(this, report)

        // Kompaktní rozvržení pro úzké displeje (šířka pod 600 dp).
        val compact = resources.configuration.screenWidthDp in 1..599
        // A width of 1..599 dp counts as compact, and 0 (undefined) counts as wide. For example,
        // 411 dp gives 16 dp side padding, while 800 dp gives 48 dp.
        val pad = ui.dp(if (compact) 16 else 48)

        val root = ui.vbox()
        root.setBackgroundColor(Theme.BG)
        root.setPadding(pad, ui.dp(if (compact) 18 else 28), pad, ui.dp(if (compact) 12 else 22))

        root.addView(ui.text(tx(this, "dg_title"), if (compact) 22f else 28f, Theme.TEXT, bold = true))
        root.addView(ui.text(tx(this, "dg_hint"), if (compact) 14f else 16f, Theme.ACCENT), ui.lp(top = 4))

        // Adresa protokolu pro otevření na telefonu, pokud je k dispozici.
        NetLogShare.url(this)?.let {
            root.addView(ui.text(tx(this, "zz_url").replace("%s", it),
                if (compact) 14f else 16f, Theme.OK), ui.lp(top = 4))
        }

        // Celý text reportu v ScrollView. Šipky nahoru/dolů rolují o třetinu výšky, dokud je kam;
        // PageUp/PageDown a kanál +/- rolují o celou výšku.
        val body = ui.vbox()
        body.setPadding(ui.dp(18), ui.dp(4), ui.dp(18), ui.dp(16))
        val bodySize = if (compact) 13f else 16f
        for (section in report.sections) {
            body.addView(ui.section(section.title))
            val v = ui.text(section.text, bodySize, Theme.TEXT)
            // Monospace sections are drawn 2 sp smaller and muted, so with bodySize 16 the text is
            // 14 sp.
            if (section.mono) {
                v.typeface = Typeface.MONOSPACE
                v.textSize = bodySize - 2f
                v.setTextColor(Theme.MUTED)
            }
            v.setLineSpacing(0f, 1.15f)
            body.addView(v)
        }
        // The value returned by save is appended after the localized label.
        body.addView(ui.text("${tx(this, "rep_saved")} $saved", bodySize - 2f, Theme.MUTED), ui.lp(top = 18))

        scroll = ScrollView(this).apply {
            isFocusable = true
            isFocusableInTouchMode = false
            isScrollbarFadingEnabled = false
            background = ui.focusBg(Theme.SIDEBAR, Theme.CARD)
            addView(body)
            tag = "diagtext"
            setOnKeyListener { _, keyCode, event ->
                if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                // With a view 900 px high, each arrow press scrolls 300 px.
                val step = height / 3
                when (keyCode) {
                    // At the bottom edge the key is not consumed, so default focus navigation can
                    // move down to the buttons.
                    KeyEvent.KEYCODE_DPAD_DOWN -> if (canScrollVertically(1)) smoothScrollBy(0, step) else return@setOnKeyListener false
                    KeyEvent.KEYCODE_DPAD_UP -> if (canScrollVertically(-1)) smoothScrollBy(0, -step) else return@setOnKeyListener false
                    // Page and channel keys scroll one full height with no edge check and are
                    // always consumed.
                    KeyEvent.KEYCODE_PAGE_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN -> smoothScrollBy(0, height)
                    KeyEvent.KEYCODE_PAGE_UP, KeyEvent.KEYCODE_CHANNEL_UP -> smoothScrollBy(0, -height)
                    else -> return@setOnKeyListener false
                }
                true
            }
        }
        // A height of 0 with weight 1 makes the text take all leftover vertical space, which keeps
        // the action bar visible.
        root.addView(scroll, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f).apply {
            topMargin = ui.dp(14)
        })

        val actions = ui.hbox()
        // Bez tlačítka „Uložit“: report se ukládá automaticky.
        actions.addView(ui.button(tx(this, "dg_top")) {
            // Also returns focus to the text so arrow scrolling works again.
            scroll.smoothScrollTo(0, 0); scroll.requestFocus()
        }.apply { tag = "diagtop" })
        actions.addView(ui.button(tx(this, "snd_btn")) { ReportSender.open(this, ui, report.full) }
            .apply { tag = "diagsend" }, gap())
        actions.addView(ui.button(tx(this, "zz_qr_btn")) { NetLogShare.showQr(this, ui) }
            .apply { tag = "diagqr" }, gap())
        // Kopírování reportu do schránky a jeho sdílení.
        actions.addView(ui.button(tx(this, "zz_copy")) { NetLogShare.copy(this, report.full) }
            .apply { tag = "diagcopy" }, gap())
        actions.addView(ui.button(tx(this, "zz_share")) { NetLogShare.share(this, report.full) }
            .apply { tag = "diagshare" }, gap())
        actions.addView(ui.button(tx(this, "dg_close"), primary = true) { finish() }
            .apply { tag = "diagclose" }, gap())
        // Lets the button row scroll sideways when it is wider than the screen.
        val bar = HorizontalScrollView(this).apply {
            isHorizontalScrollBarEnabled = false
            addView(actions)
        }
        root.addView(bar, ui.lp(top = 12))

        setContentView(root)
        // Posted so that focus is requested after the view hierarchy is attached and laid out.
        scroll.post { scroll.requestFocus() }
    }

    override fun onResume() {
        super.onResume()
        UiState.shown()
    }

    override fun onPause() {
        // Called before super.onPause, which mirrors onResume, where shown() is called after
        // super.
        UiState.hidden()
        super.onPause()
    }

    /**
     * Gives every button except the first a 12 dp left margin.
     */
    private fun gap(): LinearLayout.LayoutParams = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
    ).apply { leftMargin = ui.dp(12) }
}
