/*
 * Puts this app on an Android TV over ADB. The user types the TV's address; a poll checks it in
 * the background (cast or remote port = the TV is there, the ADB port = debugging is on), and
 * AtvInstall.step turns that and whether the TV already allowed this device's key into the step
 * shown. AtvInstaller runs on a worker thread and reports its phases, with a fraction while the
 * APK is sent. Every change rebuilds the screen; the address field is kept and moved into the new
 * layout.
 */
package cz.cyranix

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView

import cz.cyranix.core.AtvAction
import cz.cyranix.core.AtvError
import cz.cyranix.core.AtvException
import cz.cyranix.core.AtvInstall
import cz.cyranix.core.AtvPhase

/**
 * Guide for installing the app on an Android TV.
 */
class AtvInstallActivity : Activity() {

    private fun tx(key: String): String = cz.cyranix.tx(this, key)

    private lateinit var ui: Ui
    private lateinit var content: LinearLayout
    private lateinit var ipField: EditText
    private lateinit var vault: AtvVault
    /**
     * Main-looper handler: the poll and the text watcher post here, so the state below is changed
     * only on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    /** Last port check: the address it was for, the TV answering, ADB open. */
    private var checked: Triple<AtvInstall.Target, Boolean, Boolean>? = null
    /**
     * Volatile because a worker thread clears it while the UI thread reads it; it keeps at most
     * one check thread alive.
     */
    @Volatile private var probing = false
    /**
     * Step drawn by the last render; a typed change rebuilds the screen only when it moves the
     * step, not on every keystroke.
     */
    private var shown: AtvInstall.Step? = null

    /**
     * Non-null while an install runs: the poll skips its checks and the address card shows
     * progress and Cancel instead of the start button.
     */
    private var installer: AtvInstaller? = null
    private var phase: AtvPhase? = null
    /**
     * Share of the APK sent, as reported by the installer; set to null again when an install
     * starts.
     */
    private var fraction: Float? = null
    private var result: String? = null
    private var error: AtvError? = null

    /**
     * Runs a check and then schedules itself again in 3 s; onResume posts it and onPause removes
     * it, so checks run only while the screen is in front.
     */
    private val poll = object : Runnable {
        override fun run() {
            check()
            handler.postDelayed(this, 3000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ui = Ui(this)
        vault = AtvVault(this)
        ipField = EditText(this).apply {
            tag = "atip"
            hint = tx("lg_ip_hint")
            isSingleLine = true
            textSize = 20f
            setTextColor(Theme.TEXT)
            setHintTextColor(Theme.MUTED)
            background = ui.focusBg(Theme.BG)
            setPadding(ui.dp(16), ui.dp(12), ui.dp(16), ui.dp(12))
            // The address may carry a port ("ip:port"), so IpField's digits-and-dots filter is not used.
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            setText(vault.lastIp)
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, a: Int, b: Int, c: Int) = Unit
                override fun onTextChanged(s: CharSequence, a: Int, b: Int, c: Int) = Unit
                override fun afterTextChanged(s: Editable) {
                    // Posted, so the field is not moved while its own listeners run.
                    handler.post { if (!isFinishing && step() != shown) render(true) }
                }
            })
        }
        val scroll = ScrollView(this).apply {
            isFillViewport = true
            setBackgroundColor(Theme.BG)
        }
        content = ui.vbox().apply {
            // Screens at least 900 dp wide get 80 dp side padding; narrower ones get 20 dp.
            val h = if (resources.configuration.screenWidthDp >= 900) 80 else 20
            setPadding(ui.dp(h), ui.dp(28), ui.dp(h), ui.dp(36))
        }
        scroll.addView(content)
        setContentView(scroll)
        // The first render comes before any check, so the probe shows no TV found and debugging
        // off.
        render()
    }

    override fun onResume() {
        super.onResume()
        handler.post(poll)
    }

    override fun onPause() {
        handler.removeCallbacks(poll)
        super.onPause()
    }

    override fun onDestroy() {
        installer?.cancel()
        super.onDestroy()
    }

    /**
     * Null when the typed text is not an address AtvInstall accepts; check() then does nothing.
     */
    private fun target() = AtvInstall.addressOrNull(ipField.text.toString())

    /** Checks the typed address on a worker thread; skipped while installing. */
    private fun check() {
        val t = target() ?: return
        if (probing || installer != null) return
        probing = true
        Thread({
            try {
                // The TV counts as present if either the cast port or the remote port answers; ADB
                // is tested on the target's own port, which may come from "ip:port".
                val tv = LgFinder.open(t.ip, AtvInstall.CAST_PORT) || LgFinder.open(t.ip, AtvInstall.REMOTE_PORT)
                val adb = LgFinder.open(t.ip, t.port)
                runOnUiThread {
                    if (isFinishing) return@runOnUiThread
                    val now = Triple(t, tv, adb)
                    // Triple equality compares the address and both flags, so a TV whose state
                    // stays the same does not rebuild the screen every 3 s.
                    if (now != checked) { checked = now; render(true) }
                }
            } finally {
                // Cleared in finally, so a throwing port check or a finishing activity still lets
                // the next poll run.
                probing = false
            }
        }, "tp-atv-find").start()
    }

    private fun probe(): AtvInstall.Probe {
        val t = target()
        // A result for a different address is ignored; after typing B while the stored check is
        // for A, tvFound and debug stay false until B is checked.
        val c = checked?.takeIf { it.first == t }
        return AtvInstall.Probe(
            tvFound = c?.second == true,
            debug = c?.third == true,
            allowed = t != null && vault.allowed(t.ip),
        )
    }

    private fun step() = AtvInstall.step(probe())

    // ---- rendering -----------------------------------------------------

    private fun add(v: View, top: Int = 12) = content.addView(v, ui.lp(top = top))

    private fun <T : View> tagged(v: T, tag: String): T { v.tag = tag; return v }

    private fun render(keepFocus: Boolean = false) {
        // The focused view's tag is kept so that the view with the same tag in the rebuilt layout
        // can take focus again.
        val heldTag = if (keepFocus) currentFocus?.tag else null
        content.removeAllViews()
        add(ui.text(tx("at_title"), 26f, Theme.TEXT, true), 0)

        val probe = probe()
        val step = AtvInstall.step(probe)
        shown = step
        // Default focus is the start button, unless a step below or a running install picks
        // another view.
        var focusTag = "atgo"
        // Steps: ✔ done, ➜ current, ○ upcoming; only the current one gets its instructions.
        add(ui.card().also { c ->
            c.addView(ui.text(tx("lg_steps_h"), 18f, Theme.ACCENT, true))
            val total = AtvInstall.Step.values().size
            // Shows the position as a 1-based number: with step ordinal 1, "%1" becomes "2" and
            // "%2" becomes the count of Step values.
            c.addView(ui.steps(step.ordinal + 1, total, tx("steps_of").replace("%1", (step.ordinal + 1).toString()).replace("%2", total.toString())), ui.lp(top = 8))
            listOf(
                AtvInstall.Step.FIND_TV to "at_s_find",
                AtvInstall.Step.DEBUG to "at_s_debug",
                AtvInstall.Step.CONFIRM to "at_s_confirm",
            ).forEach { (s, key) ->
                val done = AtvInstall.done(s, probe)
                val cursor = s == step
                c.addView(ui.text("${if (done) "✔ " else if (cursor) "➜ " else "○ "}${tx(key)}", 16f, if (done) Theme.OK else if (cursor) Theme.TEXT else Theme.MUTED, cursor), ui.lp(top = 8))
                if (s == AtvInstall.Step.FIND_TV && done) target()?.let { t -> c.addView(ui.text(tx("at_s_found").replace("%s", t.ip), 14f, Theme.MUTED), ui.lp(top = 2)) }
                if (!cursor) return@forEach
                // CONFIRM gets no waiting indicator; the start button is also enabled at that
                // step.
                if (s != AtvInstall.Step.CONFIRM) c.addView(ui.waiting(24).apply { (layoutParams as LinearLayout.LayoutParams).topMargin = ui.dp(4) })
                c.addView(ui.text(tx("${key}_how"), 15f, Theme.TEXT), ui.lp(top = 4))
                // While the TV is still being looked for, focus goes to the address field.
                if (s == AtvInstall.Step.FIND_TV) focusTag = "atip"
            }
            if (step == AtvInstall.Step.READY) c.addView(ui.text("✔ ${tx("at_s_ready")}", 16f, Theme.OK, true), ui.lp(top = 10))
        }, 18)

        add(ui.card().also { c ->
            c.addView(ui.text(tx("lg_ip"), 15f, Theme.MUTED))
            (ipField.parent as? ViewGroup)?.removeView(ipField)
            c.addView(ipField, ui.lp(top = 6))
            val p = phase
            if (installer != null && p != null) {
                // The label key comes from the phase name, e.g. PACKAGE gives "at_p_package".
                val label = tx("at_p_" + p.name.lowercase())
                c.addView(ui.steps(p.ordinal + 1, AtvPhase.values().size, label), ui.lp(top = 16))
                c.addView(ui.progress(fraction), ui.lp(h = ui.dp(8), top = 10))
                c.addView(ui.text(tx("lg_run_hint"), 14f, Theme.MUTED), ui.lp(top = 6))
                c.addView(tagged(ui.button(tx("lg_cancel")) { installer?.cancel() }, "atcancel"), ui.lp(w = -2, top = 12))
                focusTag = "atcancel"
            } else {
                // Enabled only at READY or CONFIRM.
                c.addView(tagged(ui.button(tx("lg_go"), step == AtvInstall.Step.READY || step == AtvInstall.Step.CONFIRM) { start() }, "atgo"), ui.lp(w = -2, top = 16))
            }
            result?.let { c.addView(ui.text(it, 16f, Theme.OK, true), ui.lp(top = 12)) }
            error?.let { e ->
                // There is no Android TV text for a cancel; the LG one says the same.
                val key = if (e == AtvError.CANCELLED) "lg_e_cancelled" else "at_e_" + e.name.lowercase()
                c.addView(ui.text(tx(key), 16f, Theme.BAD, true), ui.lp(top = 12))
            }
        }, 14)

        add(tagged(ui.button(tx("wz_back")) { finish() }, "atback"), 22)
        // A restored focus takes precedence; if that view is gone (e.g. Cancel after the install
        // ends), focusTag is used instead.
        val back = if (heldTag != null) content.findViewWithTag<View>(heldTag) else null
        ui.restoringFocus()
        (back ?: content.findViewWithTag<View>(focusTag))?.requestFocus()
    }

    // ---- install -------------------------------------------------------

    private fun start() {
        // Ignores a second start while an install is running.
        if (installer != null) return
        val address = ipField.text.toString()
        // The TV app receives this device's remote key, so the phone can set it up later.
        val inst = AtvInstaller(this).apply { phoneKey = Prefs.remoteKey(this@AtvInstallActivity) }
        installer = inst
        // The phase is set before the thread starts, so the progress view appears in the first
        // render.
        phase = AtvPhase.PACKAGE
        fraction = null
        result = null
        error = null
        // Renders without keeping focus, so focus moves to the default view, which is Cancel while
        // an install runs.
        render(false)
        Thread({
            var text: String? = null
            var code: AtvError? = null
            try {
                // The callback runs on the worker thread; its updates are posted to the UI thread
                // and dropped unless this installer is still the current one.
                val r = inst.run(address) { p, f -> runOnUiThread { if (installer === inst) { phase = p; fraction = f; render(true) } } }
                val key = when (r.action) {
                    AtvAction.INSTALL -> "at_r_install"
                    AtvAction.UPDATE -> "at_r_update"
                    AtvAction.LAUNCH -> "at_r_same"
                    AtvAction.LAUNCH_NEWER -> "at_r_newer"
                }
                // The first line joins the model (when present) and the action text with " · "; a
                // not-launched note follows when needed, then the at_r_off line.
                text = listOfNotNull(
                    listOfNotNull(r.model, tx(key).replace("%s", r.version)).joinToString(" · "),
                    if (r.launched) null else tx("at_r_nolaunch"),
                    tx("at_r_off"),
                ).joinToString("\n")
            } catch (e: AtvException) {
                // Only AtvException is turned into an error code; in that case the result text
                // stays null.
                code = e.code
            }
            runOnUiThread {
                // State is reset even when the activity is finishing; only the render is skipped
                // then.
                installer = null
                phase = null
                result = text
                error = code
                if (!isFinishing) render(false)
            }
        }, "tp-atv-install").start()
    }
}
