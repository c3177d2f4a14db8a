/*
 * Runs a temporary, key-protected diagnostics server on the device's current home address, and
 * keeps its expiry time and key in private preferences so resume can restart it with the same key.
 * enable creates a key and deadline, stores them and calls start, which stops any previous server,
 * binds a new one and schedules autoOff on the main handler for the remaining time. disable clears
 * the stored values, cancels that timer, stops the server and refreshes the notification; the
 * server's own onStop also leads to disable. url, pageUrl and refresh rebind first if the address
 * changed, while row and showQr build the UI around these calls.
 */
package cz.cyranix

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import cz.cyranix.core.DiagLog
import cz.cyranix.core.LogServer
import cz.cyranix.core.LogShare
import cz.cyranix.core.SnapBatches
import java.net.InetAddress

/**
 * Síťové sdílení záznamu: dočasný server s diagnostikou chráněný tajným klíčem. Po vypršení
 * platnosti se sám vypne.
 */
object NetLogShare {

    /**
     * Holds "until" (deadline in epoch milliseconds) and "code" (the key); enable writes both
     * together and disable removes both together.
     */
    private const val PREFS = "zaznam_sit"

    /**
     * NO_NETWORK means no home address was found; FAILED means the server did not start, and
     * enable has already switched sharing off again.
     */
    enum class Result { OK, NO_NETWORK, FAILED }

    /**
     * Null while sharing is off; only start sets it and only disable clears it.
     */
    @Volatile private var server: LogServer? = null
    // Adresa, na kterou je server zrovna navázaný; podle ní [rebindIfMoved] pozná změnu sítě.
    private var boundIp: String? = null
    /**
     * Runs the expiry timer and the disable that follows a server stop, both on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * Stored by start so autoOff can call disable without an activity; while it is still null,
     * autoOff does nothing.
     */
    @Volatile private var appCtx: Context? = null
    private fun prefs(ctx: Context) =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /**
     * 0 when nothing is stored, which resume takes to mean sharing was never on.
     */
    private fun until(ctx: Context) = prefs(ctx).getLong("until", 0L)
    private fun now() = System.currentTimeMillis()

    /** Vypne sdílení po vypršení platnosti. */
    private val autoOff = Runnable { appCtx?.let { disable(it) } }

    /** Běží server a nevypršela platnost? */
    fun active(ctx: Context): Boolean =
        server?.running == true && LogShare.active(until(ctx), now())

    /** Úplná URL včetně tajného klíče. */
    fun url(ctx: Context): String? {
        // Rebinding comes first so the returned address is the one the server now listens on.
        rebindIfMoved(ctx)
        // Null when the server is stopped or the stored deadline has passed.
        val srv = server?.takeIf { active(ctx) } ?: return null
        val ip = NetInfo.homeAddress(ctx) ?: return null
        return LogShare.url(ip, srv.port, srv.code)
    }

    /** Adresa stránky, kterou ukazuje QR kód. */
    fun pageUrl(ctx: Context): String? {
        rebindIfMoved(ctx)
        val srv = server?.takeIf { active(ctx) } ?: return null
        val ip = NetInfo.homeAddress(ctx) ?: return null
        return LogShare.pageUrl(ip, srv.port, srv.code)
    }

    /** Zapne sdílení, pokud ještě neběží, a ukáže QR kód s adresou stránky. */
    fun showQr(a: Activity, ui: Ui) {
        // An active share keeps its existing key, so the QR code matches the key already shown in
        // row.
        if (!active(a)) {
            val result = enable(a)
            if (result != Result.OK) {
                Toast.makeText(a, a.tx(if (result == Result.NO_NETWORK) "zz_nonet" else "zz_fail"), Toast.LENGTH_LONG).show()
                return
            }
        }
        // Can still be null if the network went away after enable; then no dialog appears.
        val u = pageUrl(a) ?: return
        val col = ui.vbox()
        col.setBackgroundColor(Theme.BG)
        col.setPadding(ui.dp(20), ui.dp(16), ui.dp(20), ui.dp(8))
        // If no bitmap is produced, the dialog still shows the text and the plain address.
        QrImage.bitmap(u)?.let { bmp ->
            col.addView(ImageView(a).apply {
                setImageBitmap(bmp)
                setBackgroundColor(Color.WHITE)
                setPadding(ui.dp(8), ui.dp(8), ui.dp(8), ui.dp(8))
            }, LinearLayout.LayoutParams(ui.dp(240), ui.dp(240)).apply { gravity = Gravity.CENTER_HORIZONTAL })
        }
        col.addView(ui.text(a.tx("zz_qr_text"), 16f, Theme.TEXT), ui.lp(top = 12))
        col.addView(ui.text(u, 13f, Theme.MUTED), ui.lp(top = 6))
        // Any exception from building or showing the dialog is swallowed, so nothing is shown and
        // the caller is unaffected.
        try {
            AlertDialog.Builder(a)
                .setTitle(a.tx("zz_qr_title"))
                .setView(col)
                .setPositiveButton(a.tx("dg_close")) { d, _ -> d.dismiss() }
                .show()
        } catch (_: Exception) {
        }
    }

    fun minutesLeft(ctx: Context): Long = LogShare.minutesLeft(until(ctx), now())

    // --- Řízení ----------------------------------------------------------------------------------

    @Synchronized
    fun enable(ctx: Context): Result {
        // Bez sítě není koho obsloužit.
        if (NetInfo.homeAddress(ctx) == null) return Result.NO_NETWORK
        // A fresh key on every enable, so earlier URLs lose their key.
        val code = LogShare.newCode()
        // Platnost dvě hodiny.
        val until = now() + LogShare.DURATION_MS
        // Stored before starting so resume can restore the same session; apply writes
        // asynchronously.
        prefs(ctx).edit().putLong("until", until).putString("code", code).apply()
        return if (start(ctx, code, until)) {
            TranslatorService.refreshNotification()
            Result.OK
        } else {
            // Removes the values just stored, so resume will not retry a session that never ran.
            disable(ctx)
            Result.FAILED
        }
    }

    @Synchronized
    fun disable(ctx: Context) {
        prefs(ctx).edit().remove("until").remove("code").apply()
        // Stops a pending expiry from firing after sharing is off.
        main.removeCallbacks(autoOff)
        server?.stop()
        server = null
        DiagLog.add("ZAZNAM|off")
        TranslatorService.refreshNotification()
    }

    /** Obnoví sdílení se stejným klíčem, pokud uložená platnost a klíč ještě platí; jinak ho vypne. */
    @Synchronized
    fun resume(ctx: Context) {
        val until = until(ctx)
        val code = prefs(ctx).getString("code", null)
        // Nothing stored means sharing was off, so the notification is left alone.
        if (until == 0L) return
        // A future deadline plus a valid key restarts with that key, with the timer set to the
        // time left; an expired deadline or invalid key clears the stored values through disable.
        if (LogShare.active(until, now()) && LogShare.validCode(code)) start(ctx, code!!, until)
        else disable(ctx)
    }

    /** Znovu naváže server, pokud se změnila adresa zařízení. */
    fun refresh(ctx: Context) {
        // Any throwable from rebinding is swallowed so refresh never fails for its caller.
        try {
            rebindIfMoved(ctx)
        } catch (_: Throwable) {
        }
    }

    /** Server stojí na adrese, která už neplatí — typicky po změně Wi-Fi ↔ mobilní data.
     *  Navážeme ho znovu, jinak byl otevřený na síti, kterou už uživatel nepoužívá. */
    @Synchronized
    private fun rebindIfMoved(ctx: Context) {
        if (server?.running != true) return
        val ip = NetInfo.homeAddress(ctx) ?: return  // bez sítě není kam sloužit
        // An unchanged address needs nothing; a switch from Wi-Fi to mobile data gives a different
        // address and leads to a restart.
        if (ip == boundIp) return
        // With no stored key or an expired deadline, the running server is left as it is.
        val code = prefs(ctx).getString("code", null) ?: return
        val until = until(ctx)
        if (!LogShare.active(until, now())) return
        DiagLog.add("ZAZNAM|adresa $boundIp → $ip")
        // Same key and deadline, so only the address part of the URL changes.
        start(ctx, code, until)
    }

    // --- Provoz serveru --------------------------------------------------------------------------

    /** Spustí server se zadaným klíčem a naplánuje vypnutí na konec platnosti. Vrací, zda
     *  server běží. */
    private fun start(ctx: Context, code: String, end: Long): Boolean {
        val app = ctx.applicationContext
        appCtx = app
        // The previous server is stopped before the new one binds to the same LogShare.PORT.
        server?.stop()
        // The server calls these lambdas itself, so it reads live data on each use; open re-reads
        // the stored deadline, and onStop posts disable to the main thread.
        val created = LogServer(code,
            parts = { DiagReport.build(app).parts },
            secrets = { DiagReport.secrets(app) },
            open = { LogShare.active(until(app), now()) },
            onStop = { main.post { disable(app) } },
            log = { DiagLog.add("ZAZNAM|$it") },
            lang = { Prefs.uiLang(app) },
            image = { TranslatorService.stillJpeg() },
            batches = { SnapBatches.json(SnapBatches.scan(SnapRecorder.root(app)), SnapRecorder.recording) },
            batchDir = { index -> SnapBatches.find(SnapRecorder.root(app), index.toInt()) },
        )
        val ip = NetInfo.homeAddress(app)
        // bindAddr is null when there is no address or it cannot be resolved.
        val bindAddr = ip?.let { runCatching { InetAddress.getByName(it) }.getOrNull() }
        // On failure the server field is not reassigned and no timer is set.
        if (!created.start(LogShare.PORT, bindAddr)) return false
        server = created
        boundIp = ip
        main.removeCallbacks(autoOff)
        // The delay comes from LogShare.remainingMs for the given deadline, replacing any earlier
        // timer.
        main.postDelayed(autoOff, LogShare.remainingMs(end, now()))
        return true
    }

    // --- Panelový řádek --------------------------------------------------------------------------

    fun row(a: Activity, ui: Ui, rerender: () -> Unit): View {
        val col = ui.vbox()
        // Read once for the labels; the click handler checks again because the state can change
        // after rendering.
        val on = active(a)
        col.addView(ui.settingRow(a.tx("zz_toggle"), a.tx(if (on) "on" else "off")) {
            if (active(a)) disable(a) else when (enable(a)) {
                Result.OK -> {}
                Result.NO_NETWORK -> Toast.makeText(a, a.tx("zz_nonet"), Toast.LENGTH_LONG).show()
                Result.FAILED -> Toast.makeText(a, a.tx("zz_fail"), Toast.LENGTH_LONG).show()
            }
            // Called after every outcome, so the row redraws with the new state.
            rerender()
        }.apply { tag = "zaznamsit" })

        val u = url(a)
        if (on && u != null) {
            // IP, port a klíč rozebrané z URL.
            val parsed = runCatching { Uri.parse(u) }.getOrNull()
            val ip = parsed?.host ?: "?"
            val port = parsed?.port?.toString() ?: "?"
            val key = parsed?.getQueryParameter("k") ?: "?"
            // The first line gets a top margin of 10, the others 4.
            listOf("zz_ip" to ip, "zz_port" to port, "zz_code" to key).forEachIndexed { i, (lab, v) ->
                col.addView(ui.hbox().apply {
                    addView(ui.text(a.tx(lab), 20f, Theme.MUTED), LinearLayout.LayoutParams(ui.dp(90), -2))
                    addView(ui.text(v, 26f, Theme.OK, true).apply { letterSpacing = 0.06f })
                }, ui.lp(top = if (i == 0) 10 else 4))
            }
            // "%s" is replaced as plain text, not by a format call.
            col.addView(ui.text(a.tx("zz_left").replace("%s", minutesLeft(a).toString()), 14f, Theme.MUTED), ui.lp(top = 12))
            col.addView(ui.text(a.tx("zz_url").replace("%s", u), 12f, Theme.MUTED), ui.lp(top = 14))
        } else {
            col.addView(ui.text(a.tx("zz_desc"), 14f, Theme.MUTED), ui.lp(top = 6))
        }
        return col
    }

    // --- Kopírovat / Sdílet (viz ReportProvider) ---------------------------------------------------

    fun copy(a: Activity, text: String) {
        try {
            val cm = a.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // Label "CyraNix"; any failure shows the zz_noshare toast instead.
            cm.setPrimaryClip(ClipData.newPlainText("CyraNix", text))
            Toast.makeText(a, a.tx("zz_copied"), Toast.LENGTH_SHORT).show()
        } catch (_: Throwable) {
            Toast.makeText(a, a.tx("zz_noshare"), Toast.LENGTH_LONG).show()
        }
    }

    /** Zapíše text do souboru a nabídne ho systémovému sdílení. */
    fun share(a: Activity, text: String) {
        try {
            val file = ReportProvider.file(a)
            // Creates the parent directory first, because writeText does not create it.
            file.parentFile?.mkdirs()
            file.writeText(text, Charsets.UTF_8)
            val send = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                // Sends the provider URI, not the file path; the read grant on both the intent and
                // the chooser lets the receiving app open it.
                putExtra(Intent.EXTRA_STREAM, ReportProvider.uri(a))
                putExtra(Intent.EXTRA_SUBJECT, "CyraNix verze 1.0.00 – hlášení")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            a.startActivity(Intent.createChooser(send, a.tx("zz_share")).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        } catch (_: Throwable) {
            // Any failure while writing or launching shows a toast and nothing is sent.
            Toast.makeText(a, a.tx("zz_noshare"), Toast.LENGTH_LONG).show()
        }
    }

}
