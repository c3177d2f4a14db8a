/*
 * Builds the Xbox sign-in section and keeps its state between renders. render appends views
 * through add in one of three states: signed out (intro and login button), waiting for a device
 * code (code, QR, minutes left and cancel), or signed in (chosen console, console list, reload and
 * logout). login and loadConsoles do their work on background threads and hand results to post,
 * which changes fields on the UI thread and then calls rerender, so the whole section is rebuilt
 * from the current fields. attempt ties a login thread to the try that started it, so results from
 * a cancelled or replaced try are ignored.
 */
package cz.cyranix

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.LinearLayout
import cz.cyranix.core.XboxAuth
import cz.cyranix.core.XboxFail

/**
 * Sekce přihlášení k Xboxu – přihlašovací kód, výběr konzole a odhlašovací
 * tlačítko.
 */
class XboxForm(
    private val a: Activity,
    private val ui: Ui,
    private val add: (View, Int) -> Unit,
    private val row: () -> LinearLayout,
    private val wrapLp: () -> LinearLayout.LayoutParams,
    private val qrRow: (url: String, qrHint: String) -> View,
    private val rerender: () -> Unit,
    /** Zavolá se, když je vybraná konzole. */
    private val onReady: () -> Unit = {},
) {
    // Non-null while the user has to enter the code; render then shows only the code view and
    // returns early.
    private var code: XboxAuth.DeviceCode? = null

    /** Probíhá žádost o přihlašovací kód. */
    private var busy = false
    private var msg: String? = null
    // Theme.MUTED marks a plain note; any other color makes msgLine draw the message larger and
    // bold.
    private var msgColor = Theme.MUTED

    /** Počítadlo pokusů – po zrušení/ukončení vlákno samo ukončí cyklus. */
    @Volatile
    private var attempt = 0

    // null means not fetched yet, and render then starts loadConsoles; a failed load leaves an
    // empty list instead.
    private var consoles: List<XboxAuth.XboxConsole>? = null
    private var loadingConsoles = false

    private fun t(k: String): String = tx(a, k)

    fun render(onStart: (() -> Unit)?) {
        // The message goes above the intro only in the signed-out state; when signed in,
        // renderAccount places it after the chosen console card.
        if (code == null && !XboxAccount.signedIn(a)) {
            // Zpráva (např. chyba přihlášení) se ukáže nad úvodem.
            msgLine(top = 8)
        }
        add(ui.text(t("xb_intro"), 16f, Theme.MUTED), 12)

        code?.let { dc ->
            renderCode(dc)
            return
        }
        if (!XboxAccount.signedIn(a)) {
            ui.card().also { card ->
                card.addView(ui.text(t("xb_prep_h"), 16f, Theme.ACCENT, bold = true))
                card.addView(ui.text(t("xb_prep"), 16f, Theme.TEXT), ui.lp(top = 6))
                add(card, 12)
            }
            val btnText = if (busy) t("xb_login_wait") else t("xb_login_btn")
            // busy keeps a second tap from starting another request while the first is pending.
            add(tagged(ui.button(btnText, primary = true) { if (!busy) login() }, "pnext"), 14)
            return
        }
        renderAccount(onStart)
    }

    /** Zpráva o poslední akci; barevná (chybová) je větší a tučná. */
    private fun msgLine(top: Int) {
        msg?.let {
            val big = msgColor != Theme.MUTED
            add(ui.text(it, size = if (big) 16f else 15f, color = msgColor, bold = big), top)
        }
    }

    private fun renderCode(dc: XboxAuth.DeviceCode) {
        add(
            ui.text(t("xb_login_code").replace("%s", XboxAuth.shortLink(dc.verificationUri)),
                17f, Theme.TEXT),
            12,
        )
        add(tagged(ui.text(dc.userCode, 40f, Theme.ACCENT, bold = true).apply { letterSpacing = 0.12f }, "xcode"), 6)
        add(qrRow(dc.verificationUri, t("xb_login_qr")), 10)

        // Whole minutes left, rounded down and never negative: with 150 s left it shows 2. The
        // number is fixed at render time and changes only on the next rerender.
        val minutes = ((dc.expiresAt - System.currentTimeMillis()) / 60_000).coerceAtLeast(0)
        add(ui.text(t("xb_login_waiting").replace("%d", minutes.toString()), 15f, Theme.MUTED), 8)
        add(ui.progress(null), 6)

        row().also { r ->
            if (NetInfo.isHandheld(a)) {
                r.addView(tagged(ui.button(t("xb_login_open"), primary = true) {
                    runCatching {
                        a.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse(dc.verificationUri)))
                    }
                }, "pnext"))
            }
            // Bez tlačítka pro otevření odkazu je zrušení hlavním tlačítkem řádku.
            val isFirst = r.childCount == 0
            // On a device that is not handheld, the row is still empty here, so cancel takes the
            // primary style and the pnext tag.
            r.addView(
                tagged(ui.button(t("xb_login_cancel"), primary = isFirst) {
                    cancel()
                    rerender()
                }, if (isFirst) "pnext" else "xcancel"),
                if (isFirst) ui.lp(-2) else wrapLp(),
            )
            add(r, 12)
        }
    }

    private fun renderAccount(onStart: (() -> Unit)?) {
        val tag = XboxAccount.gamertag(a).takeIf { it.isNotEmpty() }
        add(
            ui.text(
                t("xb_login_ok") + if (tag != null) "  " + t("xb_signed").replace("%s", tag) else "",
                17f, Theme.OK, bold = true,
            ),
            12,
        )

        // --- Vybraná konzole --------------------------------------------------
        val chosenId = XboxAccount.consoleId(a)
        if (chosenId != null) {
            ui.card().also { card ->
                card.addView(ui.text(
                    t("xb_chosen").replace("%s", XboxAccount.consoleName(a)),
                    20f, Theme.OK, bold = true))
                add(card, 10)
            }
        }

        msgLine(top = 10)

        // Start jen s vybranou konzolí a neběžící službou.
        if (chosenId != null && onStart != null && !TranslatorService.running) {
            add(tagged(ui.button(t("b_start"), primary = true, onStart), "pnext"), 12)
        }
        // loadingConsoles is set synchronously inside loadConsoles, so renders during the fetch
        // don't start another thread.
        if (consoles == null && !loadingConsoles) loadConsoles()

        if (consoles != null || loadingConsoles) {
            add(ui.section(t("xb_consoles_h")), 0)
            when {
                loadingConsoles -> add(ui.text(t("xb_consoles_load"), 15f, Theme.MUTED), 0)
                // An empty list covers both an account without consoles and a failed load.
                consoles.isNullOrEmpty() -> add(ui.text(t("xb_consoles_none"), 15f, Theme.WARN), 0)
                else -> {
                    if (chosenId == null) {
                        add(ui.text(t("xb_choose_hint"), 15f, Theme.MUTED), 0)
                    }
                    // consoles is non-null in this branch; orEmpty only satisfies the nullable
                    // type.
                    for ((i, c) in consoles.orEmpty().withIndex()) {
                        val mark = if (c.id == chosenId) "✔ " else ""
                        add(
                            tagged(
                                ui.settingRow(mark + c.name,
                                    t(if (c.isOn) "xb_on" else "xb_off"),
                                    if (c.isOn) Theme.OK else Theme.MUTED) { choose(c) },
                                // Dokud žádná konzole není vybraná, dostane fokus první.
                                if (chosenId == null && i == 0) "pnext" else "xcon$i",
                            ),
                            8,
                        )
                    }
                }
            }
        }

        row()
            .also { r ->
                r.addView(tagged(
                    ui.button(t("xb_consoles_reload")) { consoles = null; loadConsoles() },
                    "xreload"))
                r.addView(
                    tagged(
                        ui.button(t("xb_logout")) {
                            // Only a service running in Xbox mode is stopped before signing out.
                            if (TranslatorService.running && TranslatorService.xbox) {
                                a.stopService(Intent(a, TranslatorService::class.java))
                            }
                            XboxAccount.signOut(a)
                            consoles = null
                            msg = null
                            rerender()
                        },
                        "xlogout",
                    ),
                    wrapLp(),
                )
            }
            .let { add(it, 14) }
    }

    private fun choose(c: XboxAuth.XboxConsole) {
        // same is taken before setConsole, so it compares with the previous choice; picking the
        // current console again leaves a running service alone.
        val same = c.id == XboxAccount.consoleId(a)
        XboxAccount.setConsole(a, c.id, c.name)
        if (!same && TranslatorService.running && TranslatorService.xbox) {
            a.stopService(Intent(a, TranslatorService::class.java))
        }
        msg = null
        onReady()
        rerender()
    }

    private fun loadConsoles() {
        loadingConsoles = true
        Thread(
            {
                // A failure that is not an XboxException is shown as XboxFail.NETWORK.
                val result = runCatching { XboxAccount.consoles(a) }
                post {
                    loadingConsoles = false
                    result.onSuccess { list ->
                        consoles = list
                        // Jedinou konzoli vybereme rovnou.
                        if (list.size == 1 && XboxAccount.consoleId(a) == null) {
                            XboxAccount.setConsole(a, list[0].id, list[0].name)
                            onReady()
                        }
                    }
                    result.onFailure {
                        consoles = emptyList()
                        showError((it as? XboxAccount.XboxException)?.fail
                            ?: XboxFail.NETWORK)
                    }
                }
            },
            "tp-xbox-list",
        ).start()
    }

    private fun showError(f: XboxFail) {
        msg = t(f.textKey)
        msgColor = Theme.BAD
    }

    private fun login() {
        busy = true
        msg = null
        rerender()
        // tries remembers this attempt's number; any later login or cancel changes attempt, so
        // this thread's checks stop matching.
        val tries = ++attempt
        Thread(
            {
                val dc = runCatching { XboxAccount.requestCode() }.getOrNull()
                if (dc == null) {
                    // busy is reset here even if the try was cancelled meanwhile.
                    post { busy = false; showError(XboxFail.NETWORK) }
                    return@Thread
                }
                // If cancel ran in the meantime, the code is dropped and busy stays as cancel left
                // it.
                post { if (attempt == tries) { busy = false; code = dc; keepScreenOn(true) } }

                // The lambda asks to stop once another attempt has started or the activity is
                // finishing; a null result ends the thread without touching the UI.
                val ok = XboxAccount.waitForLogin(a, dc) {
                    attempt != tries || a.isFinishing
                } ?: return@Thread
                // The code view is cleared on both outcomes; on success, consoles = null makes the
                // next render call loadConsoles.
                post {
                    code = null
                    keepScreenOn(false)
                    if (ok) {
                        msg = null
                        // Načti rovnou konzole, ať hned vidí, z čeho vybírat.
                        consoles = null
                    } else {
                        msg = t("xb_login_fail")
                        msgColor = Theme.BAD
                    }
                }
            },
            "tp-xbox-login",
        ).start()
    }

    fun cancel() {
        // Bumping attempt makes the running login thread's stop check true and makes its pending
        // post skip setting code.
        attempt++
        code = null
        busy = false
        keepScreenOn(false)
    }

    /** Na dobu přihlašování, ať se displej sám neuspí. */
    private fun keepScreenOn(on: Boolean) {
        if (on) a.window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else a.window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    // Sets the tag and returns the same view, so tagging works inline inside add and addView
    // calls.
    private fun <V : View> tagged(view: V, tag: String): V {
        view.tag = tag
        return view
    }

    // Every background result passes through here: it runs on the UI thread, is skipped once the
    // activity is finishing, and is always followed by rerender.
    private fun post(f: () -> Unit) {
        a.runOnUiThread {
            if (!a.isFinishing) {
                f()
                rerender()
            }
        }
    }

    /** Čeká se na přihlášení kódem. */
    val waiting: Boolean get() = code != null
}
