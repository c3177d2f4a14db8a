/*
 * Walks the user through putting the receiver on an LG webOS TV. A poll on the main looper starts
 * background checks: SSDP (with a subnet sweep as fallback) lists the TVs, and a port check of each
 * listed address and of the typed one tells whether the TV answers (3000/3001), developer mode is
 * on (SSH 9922) and the key server runs (9991). LgSetup turns that, the stored pairing and the
 * typed Passphrase into the current step. The address and Passphrase are typed or read by the
 * camera (LgScanActivity, started for result); LgInstaller then runs on a worker thread and
 * reports its phases here. Every change rebuilds the screen; the two text fields are kept and
 * moved into the new layout.
 */
package cz.cyranix

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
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

import cz.cyranix.core.HelpLinks
import cz.cyranix.core.LgAction
import cz.cyranix.core.LgError
import cz.cyranix.core.LgException
import cz.cyranix.core.LgPhase
import cz.cyranix.core.LgSetup
import cz.cyranix.core.TvType

/**
 * Guide for installing (or updating) the receiver on an LG TV.
 */
class LgInstallActivity : Activity() {

    companion object {
        /** Request codes of the camera scan and of the camera permission. */
        private const val SCAN = 42
        private const val CAMERA = 43

        /**
         * The TV's developer-mode time as one line, and whether it needs attention (little time
         * left or a failed renewal). Null until a TV has given a session token.
         */
        fun shortLine(c: Context): Pair<String, Boolean>? {
            if (!LgDevMode.hasSession(c)) return null
            val now = System.currentTimeMillis()
            val t = LgDevMode.known(c)
            val time = when {
                t == null -> tx(c, "lg_dev_unknown")
                t.days(now) > 0 -> tx(c, "lg_dev_days").replace("%d", t.days(now).toString())
                else -> tx(c, "lg_dev_hours").replace("%d", t.hours(now).toString())
            }
            val warn = t?.warn(now) == true
            val parts = listOfNotNull(
                "${tx(c, "lg_dev_h")} · $time",
                // The shown time is the stored one when the last check failed.
                tx(c, "lg_dev_fail").takeIf { t != null && LgDevMode.failed },
                tx(c, "lg_dev_warn").takeIf { warn },
                tx(c, "lg_renew_fail").takeIf { LgDevMode.renewFailed },
            )
            return parts.joinToString(" · ") to (warn || LgDevMode.renewFailed)
        }
    }

    private fun tx(key: String): String = cz.cyranix.tx(this, key)

    /** What a port check found at one address. */
    private class Ports(val tv: Boolean, val dev: Boolean, val key: Boolean)

    private lateinit var ui: Ui
    private lateinit var content: LinearLayout
    private lateinit var ipField: EditText
    private lateinit var passField: EditText
    private lateinit var vault: LgVault
    private val handler = Handler(Looper.getMainLooper())

    /** Addresses found by SSDP or the sweep; changed only on the UI thread. */
    private var found: List<String> = emptyList()
    /** Port checks by address; changed only on the UI thread. */
    private val ports = HashMap<String, Ports>()
    private var searched = false
    @Volatile private var probing = false
    /** Step shown by the last render; a typed change re-renders only when it moves the step. */
    private var shown: LgSetup.Step? = null

    /** A paired TV hides the Passphrase field until the user asks for it. */
    private var passOpen = false
    private var scanMsg: String? = null
    private var installer: LgInstaller? = null
    private var phase: LgPhase? = null
    private var result: String? = null
    private var error: LgError? = null
    private var renewAsked = false

    private val poll = object : Runnable {
        override fun run() {
            check()
            handler.postDelayed(this, 5000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ui = Ui(this)
        vault = LgVault(this)
        TvPackages.refresh(this, TvType.LG, true)
        ipField = field(tx("lg_ip_hint")).apply { tag = "lgip" }
        IpField.setup(ipField)
        ipField.setText(vault.lastIp)
        passField = field(tx("lg_pass_hint")).apply {
            tag = "lgpass"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS or
                InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
        }
        val watcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, a: Int, b: Int, c: Int) = Unit
            override fun onTextChanged(s: CharSequence, a: Int, b: Int, c: Int) = Unit
            // Posted, so the field is not moved while its own listeners run.
            override fun afterTextChanged(s: Editable) {
                handler.post { if (!isFinishing && step() != shown) render(true) }
            }
        }
        ipField.addTextChangedListener(watcher)
        passField.addTextChangedListener(watcher)
        val scroll = ScrollView(this).apply {
            isFillViewport = true
            setBackgroundColor(Theme.BG)
        }
        content = ui.vbox().apply {
            val h = if (resources.configuration.screenWidthDp >= 900) 80 else 20
            setPadding(ui.dp(h), ui.dp(28), ui.dp(h), ui.dp(36))
        }
        scroll.addView(content)
        setContentView(scroll)
        render()
    }

    override fun onResume() {
        super.onResume()
        LgDevMode.refresh(this, false) { runOnUiThread { if (!isFinishing) render(true) } }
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

    private fun ip(): String = ipField.text.toString().trim()

    private fun field(hint: String) = EditText(this).apply {
        this.hint = hint
        isSingleLine = true
        textSize = 20f
        setTextColor(Theme.TEXT)
        setHintTextColor(Theme.MUTED)
        background = ui.focusBg(Theme.BG)
        setPadding(ui.dp(16), ui.dp(12), ui.dp(16), ui.dp(12))
    }

    /** The TV list (once, or again on request) and the port checks, on one thread at a time. */
    private fun check() {
        if (probing || installer != null) return
        probing = true
        val search = !searched
        val known = found
        val typed = ip()
        Thread({
            try {
                val list = if (search) LgFinder.ssdp(this).ifEmpty { LgFinder.scan(this) } else known
                val checked = (list + typed).filter { it.isNotEmpty() }.distinct().associateWith {
                    Ports(
                        LgFinder.open(it, LgSetup.WEBOS_PORT) || LgFinder.open(it, LgSetup.WEBOS_SSL_PORT),
                        LgFinder.open(it, LgSetup.SSH_PORT),
                        LgFinder.open(it, LgSetup.KEY_PORT),
                    )
                }
                runOnUiThread {
                    if (isFinishing) return@runOnUiThread
                    if (search || searched) {
                        searched = true
                        found = list
                    }
                    ports.putAll(checked)
                    // An empty field takes the first TV found.
                    if (ip().isEmpty()) list.firstOrNull()?.let { ipField.setText(it) }
                    render(true)
                }
            } finally {
                probing = false
            }
        }, "tp-lg-find").start()
    }

    private fun paired(ip: String) = ip.isNotEmpty() && vault.paired(ip)

    private fun probe(): LgSetup.Probe {
        val ip = ip()
        val p = ports[ip]
        return LgSetup.Probe(
            tvFound = p?.tv == true || ip in found,
            devMode = p?.dev == true,
            keyServer = p?.key == true,
            paired = paired(ip),
            passphrase = LgSetup.passphraseLooksOk(passField.text.toString()),
        )
    }

    private fun step() = LgSetup.step(probe())

    // ---- rendering -----------------------------------------------------

    private fun add(v: View, top: Int = 12) = content.addView(v, ui.lp(top = top))

    private fun <T : View> tagged(v: T, tag: String): T { v.tag = tag; return v }

    /** The kept fields leave their old card before joining the new one. */
    private fun <T : View> moved(v: T): T { (v.parent as? ViewGroup)?.removeView(v); return v }

    private fun open(url: String) = try {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (_: Exception) {}

    private fun render(keepFocus: Boolean = false) {
        val heldTag = if (keepFocus) currentFocus?.tag else null
        content.removeAllViews()
        add(ui.text(tx("lg_title"), 26f, Theme.TEXT, true), 0)

        val probe = probe()
        val step = LgSetup.step(probe)
        shown = step
        add(ui.card().also { c ->
            val next = when (step) {
                LgSetup.Step.FIND_TV -> "lg_next_find_tv"
                LgSetup.Step.DEV_MODE -> "lg_next_dev_mode"
                LgSetup.Step.KEY_SERVER -> "lg_next_key_server"
                LgSetup.Step.PASSPHRASE -> "lg_next_passphrase"
                LgSetup.Step.READY -> "lg_next_ready"
            }
            c.addView(ui.text(tx(next), 17f, if (step == LgSetup.Step.READY) Theme.OK else Theme.TEXT, true))
            shortLine(this)?.let { (text, warn) -> c.addView(ui.text(text, 14f, if (warn) Theme.WARN else Theme.MUTED, warn), ui.lp(top = 8)) }
        }, 18)

        // TVs in the network, each with what its ports tell; a row puts its address in the field.
        add(ui.card().also { c ->
            c.addView(ui.text(tx("lg_s_found"), 18f, Theme.ACCENT, true))
            if (found.isEmpty()) c.addView(ui.text(tx(if (searched) "lg_found_off" else "lg_found_wait"), 15f, Theme.MUTED), ui.lp(top = 8))
            found.forEach { ip ->
                val p = ports[ip]
                val state = when {
                    p == null -> "lg_found_wait"
                    !p.dev -> "lg_found_nodev"
                    !p.key && !paired(ip) -> "lg_found_nokey"
                    else -> "lg_found_ready"
                }
                c.addView(tagged(ui.settingRow(ip, tx(state), if (state == "lg_found_ready") Theme.OK else Theme.MUTED) { ipField.setText(ip) }, "lgtv$ip"), ui.lp(top = 8))
            }
            c.addView(tagged(ui.smallButton(tx("lg_search_again")) { searched = false; found = emptyList(); render(true); check() }, "lgsearch"), ui.lp(w = -2, top = 10))
        }, 14)

        // Steps: ✔ done, ➜ current, ○ upcoming; only the current one gets its instructions.
        var focusTag = "lggo"
        add(ui.card().also { c ->
            c.addView(ui.text(tx("lg_steps_h"), 18f, Theme.ACCENT, true))
            val total = LgSetup.Step.values().size
            c.addView(ui.steps(step.ordinal + 1, total, tx("steps_of").replace("%1", (step.ordinal + 1).toString()).replace("%2", total.toString())), ui.lp(top = 8))
            listOf(
                LgSetup.Step.FIND_TV to "lg_s_find",
                LgSetup.Step.DEV_MODE to "lg_s_dev",
                LgSetup.Step.KEY_SERVER to "lg_s_key",
                LgSetup.Step.PASSPHRASE to "lg_s_pass",
            ).forEach { (s, key) ->
                val done = LgSetup.done(s, probe)
                val cursor = s == step
                c.addView(ui.text("${if (done) "✔ " else if (cursor) "➜ " else "○ "}${tx(key)}", 16f, if (done) Theme.OK else if (cursor) Theme.TEXT else Theme.MUTED, cursor), ui.lp(top = 8))
                if (!cursor) return@forEach
                c.addView(ui.waiting(24).apply { (layoutParams as LinearLayout.LayoutParams).topMargin = ui.dp(4) })
                c.addView(ui.text(tx("${key}_how"), 15f, Theme.TEXT), ui.lp(top = 4))
                if (s == LgSetup.Step.DEV_MODE) {
                    c.addView(tagged(ui.button(tx("lg_s_account")) { open(HelpLinks.LG_ACCOUNT) }, "lgacc"), ui.lp(w = -2, top = 10))
                    focusTag = "lgacc"
                }
                if (s == LgSetup.Step.PASSPHRASE) focusTag = "lgpass"
            }
            if (step == LgSetup.Step.READY) c.addView(ui.text("✔ ${tx("lg_s_ready")}", 16f, Theme.OK, true), ui.lp(top = 10))
        }, 14)

        // Address, Passphrase, camera and the install itself.
        add(ui.card().also { c ->
            val running = installer != null
            c.addView(ui.text(tx("lg_ip"), 15f, Theme.MUTED))
            c.addView(moved(ipField), ui.lp(top = 6))
            c.addView(ui.text(tx("lg_pass"), 15f, Theme.MUTED), ui.lp(top = 12))
            if (probe.paired && !passOpen) {
                c.addView(ui.text(tx("lg_pass_paired"), 15f, Theme.OK), ui.lp(top = 6))
                c.addView(tagged(ui.smallButton(tx("lg_pass_other")) { passOpen = true; render(false); passField.requestFocus() }, "lgpassother"), ui.lp(w = -2, top = 8))
            } else {
                c.addView(moved(passField), ui.lp(top = 6))
            }
            if (LgScanActivity.available(this) && !running) {
                c.addView(tagged(ui.button(tx("km_scan")) { scan() }, "lgscan"), ui.lp(w = -2, top = 12))
                c.addView(ui.text(tx("km_why"), 13f, Theme.MUTED), ui.lp(top = 4))
            }
            scanMsg?.let { c.addView(ui.text(it, 15f, Theme.WARN), ui.lp(top = 8)) }
            val p = phase
            if (running && p != null) {
                c.addView(ui.steps(p.ordinal + 1, LgPhase.values().size, tx("lg_p_" + p.name.lowercase())), ui.lp(top = 16))
                c.addView(ui.progress(null), ui.lp(h = ui.dp(8), top = 10))
                c.addView(ui.text(tx("lg_run_hint"), 14f, Theme.MUTED), ui.lp(top = 6))
                c.addView(tagged(ui.button(tx("lg_cancel")) { installer?.cancel() }, "lgcancel"), ui.lp(w = -2, top = 12))
                focusTag = "lgcancel"
            } else {
                val label = when {
                    intent?.getBooleanExtra("update", false) == true -> "lg_update"
                    TvChoice.upToDate(this, TvType.LG) != null -> "lg_launch"
                    else -> "lg_go"
                }
                c.addView(tagged(ui.button(tx(label), step == LgSetup.Step.READY) { start(false) }, "lggo"), ui.lp(w = -2, top = 16))
            }
            result?.let { c.addView(ui.text(it, 16f, Theme.OK, true), ui.lp(top = 12)) }
            error?.let { e ->
                c.addView(ui.text(tx("lg_e_" + e.name.lowercase()), 16f, Theme.BAD, true), ui.lp(top = 12))
                // Pairing again drops the stored host pin and needs the Passphrase.
                if (e == LgError.HOST_CHANGED && !running) c.addView(tagged(ui.button(tx("lg_repair")) { start(true) }, "lgrepair"), ui.lp(w = -2, top = 10))
            }
        }, 14)

        // After an install, offer the daily renewal of developer mode once.
        if (result != null && !renewAsked && !Prefs.lgDevRenew(this)) add(ui.card().also { c ->
            c.addView(ui.text(tx("lg_renew_ask"), 17f, Theme.TEXT, true))
            c.addView(ui.text(tx("lg_renew_short"), 15f, Theme.MUTED), ui.lp(top = 6))
            c.addView(tagged(ui.button(tx("lg_renew_yes"), true) {
                renewAsked = true
                Prefs.setLgDevRenew(this, true)
                LgDevMode.renew(this) { runOnUiThread { if (!isFinishing) render(true) } }
                render(false)
            }, "lgrenew"), ui.lp(w = -2, top = 10))
            c.addView(ui.button(tx("lg_renew_no")) { renewAsked = true; render(false) }, ui.lp(w = -2, top = 8))
            focusTag = "lgrenew"
        }, 14)

        add(tagged(ui.button(tx("wz_back")) { finish() }, "lgback"), 22)
        val held = if (heldTag != null) content.findViewWithTag<View>(heldTag) else null
        ui.restoringFocus()
        (held ?: content.findViewWithTag<View>(focusTag))?.requestFocus()
    }

    // ---- install -------------------------------------------------------

    /** Runs LgInstaller on a worker thread; an empty Passphrase uses the stored pairing. */
    private fun start(repair: Boolean) {
        if (installer != null) return
        val ip = ip()
        val pass = if (paired(ip) && !passOpen) "" else passField.text.toString()
        val inst = LgInstaller(this)
        installer = inst
        phase = LgPhase.PACKAGE
        result = null
        error = null
        render(false)
        Thread({
            var text: String? = null
            var code: LgError? = null
            try {
                val r = inst.run(ip, pass, repair) { p -> runOnUiThread { if (installer === inst) { phase = p; render(true) } } }
                val key = when (r.action) {
                    LgAction.INSTALL -> "lg_r_install"
                    LgAction.UPDATE -> "lg_r_update"
                    LgAction.LAUNCH -> "lg_r_same"
                    LgAction.LAUNCH_NEWER -> "lg_r_newer"
                }
                text = tx(key).replace("%s", r.version) + "\n" + tx(if (r.launched) "lg_r_launched" else "lg_r_nolaunch")
            } catch (e: LgException) {
                code = e.code
            }
            runOnUiThread {
                installer = null
                phase = null
                result = text
                error = code
                if (isFinishing) return@runOnUiThread
                if (code == LgError.HOST_CHANGED) passOpen = true
                render(false)
                if (text != null) {
                    // The install stored a fresh session token: read the remaining time with it.
                    LgDevMode.refresh(this, true) { runOnUiThread { if (!isFinishing) render(true) } }
                    if (intent?.getBooleanExtra("z_pruvodce", false) == true) handler.postDelayed({ if (!isFinishing) finish() }, 3000)
                }
            }
        }, "tp-lg-install").start()
    }

    // ---- camera --------------------------------------------------------

    private fun scan() {
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), CAMERA)
            return
        }
        try {
            @Suppress("DEPRECATION")
            startActivityForResult(Intent(this, LgScanActivity::class.java), SCAN)
        } catch (_: Exception) {
            scanMsg = tx("km_cam_fail")
            render(true)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != CAMERA) return
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) scan()
        else { scanMsg = tx("km_denied"); render(true) }
    }

    @Deprecated("Deprecated in Java")
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != SCAN) return
        if (resultCode == RESULT_OK && data != null) {
            data.getStringExtra(LgScanActivity.EXTRA_IP)?.let { ipField.setText(it) }
            data.getStringExtra(LgScanActivity.EXTRA_PASS)?.let { passField.setText(it); passOpen = true }
            scanMsg = tx("km_filled") + if (data.getBooleanExtra(LgScanActivity.EXTRA_UNSURE, false)) "\n" + tx("km_unsure") else ""
        } else if (data?.getBooleanExtra(LgScanActivity.EXTRA_FAILED, false) == true) {
            scanMsg = tx("km_cam_fail")
        }
        render(true)
    }
}
