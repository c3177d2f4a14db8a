/*
 * Walks the user through putting the translator on a Samsung Tizen TV. A once-a-second poll on the
 * main looper keeps a TvSender listening, starts background reachability probes and recomputes the
 * TvCheck from the last TV announcement. Every change rebuilds the whole screen. render derives
 * the current wizard step from hand-confirmed flags combined with detected state (dev port open,
 * installer present) through SamsungSetup, then puts focus on that step's action. The poll runs
 * only between onResume and onPause, and hand-confirmed flags survive recreation while network
 * results are found again. A collapsed PC section writes the package bundle to a document the user
 * picks.
 */
package cz.cyranix

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView

import cz.cyranix.core.HelpLinks
import cz.cyranix.core.SamsungBundle
import cz.cyranix.core.SamsungInstall
import cz.cyranix.core.SamsungSetup
import cz.cyranix.core.TvCheck
import cz.cyranix.core.TvSender
import cz.cyranix.core.TvType

/**
 * Guide for installing the translator on a Samsung Tizen TV.
 */
class SamsungInstallActivity : Activity() {

    companion object {
        /**
         * Request code passed to startActivityForResult in save; onActivityResult ignores any
         * result carrying a different code.
         */
        private const val SAVE = 41
    }

    private fun tx(key: String): String = cz.cyranix.tx(this, key)

    private lateinit var ui: Ui
    private lateinit var content: LinearLayout
    /**
     * Null when loading or building the package throws. currentCheck then stays WAITING, and the
     * PC card shows the package error instead of the save button.
     */
    private var bundle: SamsungBundle? = null
    /**
     * Last computed check. poll compares against it so the test line, the re-render and the wizard
     * auto-close fire only on a change, not on every tick.
     */
    private var check: TvCheck = TvCheck.WAITING
    private var sender: TvSender? = null
    /**
     * Makes sendTestLine act at most once per activity instance, even if the check later leaves an
     * ok state and returns.
     */
    private var testSent = false
    /**
     * Set when this screen could not start its own TvSender. It is cleared once a sender exists or
     * the service reports a TV connection (tvConnected >= 0).
     */
    private var portBusy = false
    /** Steps the user confirmed by hand on this screen. */
    private var okDev = false
    private var okInstaller = false
    private var okSource = false
    /**
     * Whether the PC section is expanded; toggled by its setting row and saved alongside the
     * confirmed steps.
     */
    private var pcOpen = false
    /**
     * Refreshed on every onResume, so returning from the store or the installer can complete the
     * INSTALLER step without a hand confirmation.
     */
    private var installerHere = false
    /**
     * Result text of the last save attempt, shown at the top of the PC card; saveOk picks its
     * colour.
     */
    private var saveMsg: String? = null
    private var saveOk = false
    @Volatile private var tvIp: String? = null
    /**
     * Once true, probe returns early and the port is not checked again for this instance.
     */
    @Volatile private var devOpen = false
    @Volatile private var probing = false
    /** Times (elapsedRealtime) of the last SSDP search and the last port check. */
    @Volatile private var lastSsdp = 0L
    @Volatile private var lastProbe = 0L
    /**
     * Bound to the main looper, so poll and the delayed finish both run on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Each tick may start the listener and a probe, then reacts only when the check changed.
     * Example: the check moves from WAITING to SAME. The test line is sent and the screen is
     * rebuilt with focus kept. If the activity was started with the z_pruvodce extra, it also
     * finishes 3 s later.
     */
    private val poll = object : Runnable {
        override fun run() {
            ensureListening()
            probe()
            val now = currentCheck()
            if (now != check) {
                takeCheck(now)
                render(true)
            }
            // Reschedules itself; onPause removes the pending poll, so ticks stop while the screen
            // is hidden.
            handler.postDelayed(this, 1000)
        }
    }

    /**
     * The bundle is loaded synchronously first so the first render has a version. A TvPackages
     * refresh then runs, and when it completes it reloads the bundle and check inside
     * runOnUiThread before rebuilding.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ui = Ui(this)
        bundle = loadBundle()
        TvPackages.refresh(this, TvType.SAMSUNG, true) {
            runOnUiThread {
                if (!isFinishing) {
                    bundle = loadBundle()
                    currentCheck().let { if (it != check) takeCheck(it) }
                    render(true)
                }
            }
        }
        // Carry over only what the user confirmed by hand and the PC-section
        // disclosure; network reachability is always checked again.
        if (savedInstanceState != null) {
            okDev = savedInstanceState.getBoolean("okDev")
            okInstaller = savedInstanceState.getBoolean("okInst")
            okSource = savedInstanceState.getBoolean("okSrc")
            pcOpen = savedInstanceState.getBoolean("pc")
        }
        val scroll = ScrollView(this).apply {
            isFillViewport = true
            setBackgroundColor(Theme.BG)
        }
        content = ui.vbox().apply {
            // Screens 900 dp wide or more get 80 dp side padding instead of 20.
            val h = if (resources.configuration.screenWidthDp >= 900) 80 else 20
            setPadding(ui.dp(h), ui.dp(28), ui.dp(h), ui.dp(36))
        }
        scroll.addView(content)
        setContentView(scroll)
        // Computed before the first render so the status already reflects a TV that
        // TvSender.lastSeen knows about.
        check = currentCheck()
        render()
    }

    /**
     * Any exception yields null, so a missing or damaged package shows as an error rather than
     * crashing the screen.
     */
    private fun loadBundle(): SamsungBundle? = try {
        val (ver, pkg) = TvPackages.load(this, TvType.SAMSUNG)
        SamsungInstall.bundle(ver, pkg)
    } catch (_: Exception) {
        null
    }

    /**
     * Keys must match those read back in onCreate.
     */
    override fun onSaveInstanceState(out: Bundle) {
        super.onSaveInstanceState(out)
        out.putBoolean("okDev", okDev)
        out.putBoolean("okInst", okInstaller)
        out.putBoolean("okSrc", okSource)
        out.putBoolean("pc", pcOpen)
    }

    override fun onResume() {
        super.onResume()
        installerHere = installerInstalled()
        render(true)
        // Starts polling at once; the runnable keeps reposting itself every second until onPause.
        handler.post(poll)
    }

    override fun onPause() {
        handler.removeCallbacks(poll)
        super.onPause()
    }

    override fun onDestroy() {
        // Stops only the listener this screen started. A sender is created here only when the
        // service has no TV connection.
        sender?.stop()
        sender = null
        super.onDestroy()
    }

    /**
     * Without a bundle there is no version to compare, so the check stays WAITING. Otherwise
     * TvCheck.of weighs the last announcement against "tizen" and the bundle version.
     */
    private fun currentCheck(): TvCheck {
        val b = bundle ?: return TvCheck.WAITING
        return TvCheck.of(TvSender.lastSeen?.announce, "tizen", b.version)
    }

    private fun ensureListening() {
        // Keeps a single listener: if this screen already has one, or the service holds a TV
        // connection, nothing new starts and the port warning clears.
        if (sender != null || TranslatorService.tvConnected >= 0) {
            portBusy = false
            return
        }
        val s = TvSender {}
        if (s.start()) {
            sender = s
            portBusy = false
        } else if (!portBusy) {
            portBusy = true
            render(true)
        }
    }

    /** Takes a changed check: an ok one sends the test line and, from the wizard, closes the screen. */
    private fun takeCheck(now: TvCheck) {
        check = now
        if (check.ok) sendTestLine()
        // Launched from the wizard: close by itself once the TV has answered.
        if (check.ok && intent?.getBooleanExtra("z_pruvodce", false) == true) handler.postDelayed({ if (!isFinishing) finish() }, 3000)
    }

    // Sends one test line to the TV, only once, after the TV has answered.
    private fun sendTestLine() {
        if (testSent) return
        // With no local sender nor a running TV link nothing is shown and testSent stays false.
        val s = sender ?: TvIdle.sender?.takeIf { it.running } ?: return
        s.show(tx("ss_test_bar"))
        testSent = true
    }

    /** Is the apps2samsung installer app, or an app for the source link, present? */
    private fun installerInstalled(): Boolean = try {
        // Counts as present if either the installer package has a launcher intent or some activity
        // can view the source link. Any exception counts as absent.
        packageManager.getLaunchIntentForPackage("com.example.apps2samsung") != null ||
            packageManager.queryIntentActivities(Intent(Intent.ACTION_VIEW, Uri.parse(SamsungSetup.sourceLink())), 0).isNotEmpty()
    } catch (_: Exception) {
        false
    }

    /** Two cheap reachability checks so the wizard can advance itself:
     *  SSDP for the TV's address and a TCP check of port 26101 to see
     *  whether developer mode is on. Runs on its own thread and is skipped
     *  once the TV has answered or developer mode is already seen. */
    private fun probe() {
        // At most one probe thread at a time. No probing happens after the TV answered or the dev
        // port was seen open.
        if (probing || check.ok || devOpen) return
        val now = SystemClock.elapsedRealtime()
        // While looking for the TV, search at most once every 15 s; with the
        // address known, check the dev-mode port at most once every 5 s.
        if (tvIp == null && now - lastSsdp < 15_000) return
        if (tvIp != null && now - lastProbe < 5_000) return
        probing = true
        // Snapshot taken before the thread starts, so the UI is rebuilt only if the address or the
        // dev state actually changed.
        val (ipBefore, devBefore) = tvIp to devOpen
        Thread({
            try {
                // On the pass that finds the address, the port check follows immediately on the
                // same thread.
                if (tvIp == null) {
                    lastSsdp = SystemClock.elapsedRealtime()
                    tvIp = LgFinder.samsung(this, 2000).firstOrNull()
                }
                tvIp?.let { ip -> lastProbe = SystemClock.elapsedRealtime(); devOpen = LgFinder.open(ip, SamsungSetup.SDB_PORT, 800) }
            } finally {
                probing = false
                if (tvIp to devOpen != ipBefore to devBefore) runOnUiThread { if (!isFinishing) render(true) }
            }
        }, "tp-samsung").start()
    }

    // ---- rendering -----------------------------------------------------

    private fun add(v: View, top: Int = 12) = content.addView(v, ui.lp(top = top))

    /** Every clickable widget gets a tag, so focus can be put back on it
     *  after a re-render. */
    private fun <T : View> tagged(v: T, tag: String): T { v.tag = tag; return v }

    /**
     * Returns false when starting the view intent throws, letting callers try a fallback, as the
     * SOURCE step does.
     */
    private fun open(url: String): Boolean = try {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        true
    } catch (_: Exception) {
        false
    }

    /** A QR code of the link with its label beside it, for scanning with a phone. */
    private fun qrRow(url: String, label: String): View {
        val row = ui.hbox()
        QrImage.bitmap(url)?.let { bmp ->
            row.addView(ImageView(this).apply {
                setImageBitmap(bmp)
                setBackgroundColor(Color.WHITE)
                setPadding(ui.dp(6), ui.dp(6), ui.dp(6), ui.dp(6))
            }, LinearLayout.LayoutParams(ui.dp(160), ui.dp(160)))
        }
        row.addView(ui.text("$label\n${tx("help_qr_note")}", 15f, Theme.MUTED).apply { setPadding(ui.dp(16), 0, 0, 0) }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        return row
    }

    /**
     * Dev mode counts as done by hand confirmation or an open port. The installer counts as done
     * by confirmation or detection. The source step can only be confirmed by hand.
     */
    private fun probeState(): SamsungSetup.Probe =
        SamsungSetup.Probe(okDev || devOpen, okInstaller || installerHere, okSource, check)

    /**
     * Rebuilds all views from the current state. With keepFocus true, focus returns to the widget
     * whose tag was focused. With false, it moves to the current step's action.
     */
    private fun render(keepFocus: Boolean = false) {
        // Remember the focused widget's tag to restore focus after rebuilding.
        val heldTag = if (keepFocus) currentFocus?.tag else null
        val tv = Prefs.isTv(this)
        content.removeAllViews()
        add(ui.text(tx("ss_title"), 26f, Theme.TEXT, true), 0)
        add(ui.text(tx("sa_overview"), 16f, Theme.MUTED), 8)

        // Connection status.
        val connected = TvSender.lastSeen
        val a = connected?.announce
        // OLDER, SAME and NEWER substitute the announced version for %s, or "?" when the
        // announcement has none.
        val (line, lineColor) = when (check) {
            TvCheck.WAITING -> tx("ss_wait") to Theme.MUTED
            TvCheck.OTHER -> tx("ss_other") to Theme.WARN
            TvCheck.NO_VERSION -> tx("sa_noversion") to Theme.WARN
            TvCheck.OLDER -> tx("sa_older").replace("%s", a?.version ?: "?") to Theme.WARN
            TvCheck.SAME -> tx("ss_ok").replace("%s", a?.version ?: "?") to Theme.OK
            TvCheck.NEWER -> tx("ss_ok_newer").replace("%s", a?.version ?: "?") to Theme.OK
        }
        add(ui.card().also { c ->
            c.addView(ui.text(tx("ss_s4_h"), 18f, Theme.ACCENT, true))
            c.addView(ui.text(line, 17f, lineColor, check != TvCheck.WAITING).apply { tag = "sscheck" }, ui.lp(top = 10))
            if (check == TvCheck.WAITING) c.addView(ui.waiting(0).apply { (layoutParams as LinearLayout.LayoutParams).topMargin = ui.dp(6) })
            // Shows the model, with " · system" appended only when the announcement carries a
            // system.
            a?.model?.let { c.addView(ui.text("$it${a.system?.let { s -> " · $s" } ?: ""}", 14f, Theme.MUTED), ui.lp(top = 4)) }
            if (portBusy) c.addView(ui.text(tx("ss_port"), 15f, Theme.WARN), ui.lp(top = 8))
        }, 18)

        val probe = probeState()
        // SamsungSetup.step picks the current step from probe. The loop below marks each listed
        // step as done, current or upcoming.
        val step = SamsungSetup.step(probe)
        // Steps: ✔ done, ➜ current, ○ upcoming. Focus goes to the action of
        // the current step.
        var focusTag = "ssback"
        val steps = ui.card().also { c ->
            c.addView(ui.text(tx("lg_steps_h"), 18f, Theme.ACCENT, true))
            val total = SamsungSetup.Step.values().size
            // ordinal + 1 gives the 1-based position, so the indicator depends on the declaration
            // order of SamsungSetup.Step. For the third value it reads 3 of total.
            c.addView(ui.steps(step.ordinal + 1, total, tx("steps_of").replace("%1", (step.ordinal + 1).toString()).replace("%2", total.toString())), ui.lp(top = 8))
            // True when the TV runs an older or unversioned build; the INSTALL step then shows
            // update instructions instead.
            val updating = check == TvCheck.OLDER || check == TvCheck.NO_VERSION
            listOf(
                SamsungSetup.Step.DEV_MODE to "sa_dev",
                SamsungSetup.Step.INSTALLER to "sa_inst",
                SamsungSetup.Step.SOURCE to "sa_src",
                SamsungSetup.Step.INSTALL to "sa_install",
            ).forEach { (s, key) ->
                val done = SamsungSetup.done(s, probe)
                val cursor = s == step
                c.addView(ui.text("${if (done) "✔ " else if (cursor) "➜ " else "○ "}${tx(key)}", 16f, if (done) Theme.OK else if (cursor) Theme.TEXT else Theme.MUTED, cursor), ui.lp(top = 8))
                // Show the TV's address once SSDP has found it.
                if (s == SamsungSetup.Step.DEV_MODE) tvIp?.let { ip -> c.addView(ui.text(tx("sa_found").replace("%s", ip), 14f, Theme.MUTED), ui.lp(top = 2)) }
                // Only the current step gets instructions and buttons; the others stay one-line
                // entries.
                if (!cursor) return@forEach
                when (s) {
                    SamsungSetup.Step.DEV_MODE -> {
                        c.addView(ui.waiting(24).apply { (layoutParams as LinearLayout.LayoutParams).topMargin = ui.dp(4) })
                        c.addView(ui.text(tx("sa_dev_how"), 15f, Theme.TEXT), ui.lp(top = 4))
                        val ip = NetInfo.homeAddress(this@SamsungInstallActivity)
                        // On a TV it shows a pointer to using a phone. Elsewhere it shows this
                        // device's home address, or a warning when there is none.
                        if (tv) c.addView(ui.text(tx("sa_ip_phone"), 16f, Theme.ACCENT, true), ui.lp(top = 8))
                        else c.addView(
                            ui.text(
                                if (ip != null) tx("sa_ip").replace("%s", ip) else tx("ss_ip_none"),
                                20f,
                                if (ip != null) Theme.ACCENT else Theme.WARN,
                                true,
                            ),
                            ui.lp(top = 8),
                        )
                        // render(false) drops the held focus, so focus moves to the action of
                        // whatever step follows.
                        c.addView(tagged(ui.button(tx("sa_done"), true) { okDev = true; render(false) }, "ssok"), ui.lp(w = -2, top = 10))
                        focusTag = "ssok"
                    }
                    SamsungSetup.Step.INSTALLER -> {
                        val installUrl = HelpLinks.SAMSUNG_INSTALLER
                        c.addView(ui.text(tx("sa_inst_how"), 15f, Theme.TEXT), ui.lp(top = 4))
                        // On a TV the link is shown as a QR code for a phone, so focus goes to the
                        // hand-confirm button instead.
                        if (tv) {
                            c.addView(qrRow(installUrl, tx("sa_inst_get")), ui.lp(top = 10))
                            focusTag = "ssok"
                        } else {
                            c.addView(tagged(ui.button(tx("sa_inst_get"), true) { open(installUrl) }, "ssact"), ui.lp(w = -2, top = 10))
                            focusTag = "ssact"
                        }
                        c.addView(tagged(ui.smallButton(tx("sa_done")) { okInstaller = true; render(false) }, "ssok"), ui.lp(w = -2, top = 10))
                    }
                    SamsungSetup.Step.SOURCE -> {
                        c.addView(ui.text(tx("sa_src_how"), 15f, Theme.TEXT), ui.lp(top = 4))
                        c.addView(ui.text("https://cyranix.example/releases/tag/latest", 14f, Theme.ACCENT), ui.lp(top = 4))
                        if (tv) {
                            c.addView(qrRow(SamsungSetup.sourceWebLink(), tx("sa_src_btn")), ui.lp(top = 10))
                            focusTag = "ssok"
                        } else {
                            c.addView(
                                tagged(
                                    ui.button(tx("sa_src_btn"), true) {
                                        // The app link is tried first and the web link only if
                                        // that fails. okSource is set without a re-render, so the
                                        // step advances on the next rebuild, for example from
                                        // onResume.
                                        if (!open(SamsungSetup.sourceLink())) open(SamsungSetup.sourceWebLink())
                                        okSource = true
                                    },
                                    "ssact",
                                ),
                                ui.lp(w = -2, top = 10),
                            )
                            focusTag = "ssact"
                        }
                        c.addView(tagged(ui.smallButton(tx("sa_done")) { okSource = true; render(false) }, "ssok"), ui.lp(w = -2, top = 10))
                    }
                    SamsungSetup.Step.INSTALL -> {
                        c.addView(ui.text(tx(if (updating) "sa_update_how" else "sa_install_how"), 15f, Theme.TEXT), ui.lp(top = 4))
                        if (!tv) {
                            if (installerHere) {
                                c.addView(
                                    tagged(
                                        ui.button(tx("sa_open"), true) {
                                            // The launcher intent is resolved again at click time.
                                            // If it is gone, the source link opens instead, and
                                            // launch errors are ignored.
                                            val i = packageManager.getLaunchIntentForPackage("com.example.apps2samsung")
                                            if (i != null) {
                                                try { startActivity(i) } catch (_: Exception) {}
                                            } else {
                                                open(SamsungSetup.sourceLink())
                                            }
                                        },
                                        "ssact",
                                    ),
                                    ui.lp(w = -2, top = 10),
                                )
                                focusTag = "ssact"
                            }
                        }
                        c.addView(ui.progress(null), ui.lp(h = ui.dp(8), top = 10))
                    }
                    SamsungSetup.Step.READY -> Unit
                }
            }
            // Shown only when every step is complete.
            if (step == SamsungSetup.Step.READY) c.addView(ui.text("✔ ${tx("sa_ready")}", 16f, Theme.OK, true), ui.lp(top = 10))
        }
        add(steps, 14)

        // PC alternative, collapsed by default.
        add(tagged(ui.settingRow(tx("sa_pc"), if (pcOpen) "▲" else "▼") { pcOpen = !pcOpen; render(true) }, "sspc"), 14)
        if (pcOpen) add(ui.card().also { c ->
            val b = bundle
            if (b == null) {
                c.addView(ui.text(tx("ss_pkg_bad"), 16f, Theme.BAD, true))
            } else {
                saveMsg?.let { c.addView(ui.text(it, 16f, if (saveOk) Theme.OK else Theme.BAD, true)) }
                // %s becomes the bundle's file name and %v its version.
                c.addView(ui.text(tx("ss_s2").replace("%s", b.fileName).replace("%v", b.version), 16f, Theme.TEXT), ui.lp(top = if (saveMsg != null) 8 else 0))
                c.addView(tagged(ui.button(tx("ss_save")) { save() }, "sssave"), ui.lp(w = -2, top = 12))
            }
            c.addView(ui.text(tx("ss_s3"), 16f, Theme.TEXT), ui.lp(top = 14))
            val url = HelpLinks.SAMSUNG_PC
            // Trailing ASCII and full-width colons and spaces are stripped so the label reads as a
            // button or QR caption.
            val openTizen = tx("ss_link").trimEnd(':', '：', ' ')
            if (tv) c.addView(qrRow(url, openTizen), ui.lp(top = 10))
            else c.addView(tagged(ui.button(openTizen) { open(url) }, "sstizen"), ui.lp(w = -2, top = 10))
        }, 8)

        add(tagged(ui.button(tx("wz_back")) { finish() }, "ssback"), 22)
        // The held widget is used only if a view with that tag still exists after the rebuild;
        // otherwise focus goes to the step's target.
        val held = if (heldTag != null) content.findViewWithTag<View>(heldTag) else null
        ui.restoringFocus()
        (held ?: content.findViewWithTag<View>(focusTag))?.requestFocus()
    }

    // ---- file delivery to a stick --------------------------------------

    private fun save() {
        // With no bundle there is nothing to write, so the picker is not opened.
        val b = bundle ?: return
        val i = Intent(Intent.ACTION_CREATE_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("application/octet-stream")
            .putExtra(Intent.EXTRA_TITLE, b.fileName)
        // If no activity handles the create-document intent, the failure is reported in the PC
        // card instead.
        try {
            @Suppress("DEPRECATION")
            startActivityForResult(i, SAVE)
        } catch (_: Exception) {
            saveOk = false
            saveMsg = tx("ss_save_none")
            render(true)
        }
    }

    @Deprecated("Deprecated in Java")
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or empty results leave any previous save message unchanged.
        if (requestCode != SAVE) return
        val uri = data?.data
        val b = bundle
        if (resultCode == RESULT_OK && uri != null && b != null) {
            saveOk = try {
                // Mode "wt" truncates the chosen document so no old bytes remain after a shorter
                // write. A null stream counts as failure.
                contentResolver.openOutputStream(uri, "wt")?.use { it.write(b.data); true } ?: false
            } catch (_: Exception) {
                false
            }
            saveMsg = tx(if (saveOk) "ss_saved" else "ss_save_fail")
            render(true)
        }
    }
}
