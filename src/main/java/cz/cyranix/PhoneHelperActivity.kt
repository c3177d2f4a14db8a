/*
 * Runs a phone-side screen for three jobs: signing a PSN account in and sending it to a TV that
 * opened this screen through an app link, pairing with a TV from a QR link for full control, and
 * switching the phone into TV mode. Incoming intents pass through take, which routes them to
 * connectTv, to shared (a code from the browser), or records the link's target. Codes from the
 * WebView redirect (caught) or from shared text both end in exchange. exchange saves the account
 * and, when a target is known and nothing was sent yet, calls send. Slow work runs on named
 * background threads that post back through runOnUiThread, and the busy flag lets only one of
 * readForTv, connectTv, exchange and send run at a time.
 */
package cz.cyranix

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import cz.cyranix.core.DiagLog
import cz.cyranix.core.Lang
import cz.cyranix.core.LoginClient
import cz.cyranix.core.PhoneLogin
import cz.cyranix.core.Ps5
import cz.cyranix.core.RemoteSetup
import cz.cyranix.core.TvDetect
import cz.cyranix.core.TvType
import cz.cyranix.core.UpdateCheck
import java.util.Locale

// pomocník v telefonu: přihlášení účtu PSN a jeho odeslání do TV, přechod do režimu TV
class PhoneHelperActivity : Activity() {

    private fun tr(key: String) = tx(this, key)

    /**
     * Every message goes both to logcat under tag TP_TEST and to DiagLog, prefixed with HELPER|,
     * so both sinks show the same trail.
     */
    private fun log(m: String) {
        Log.i("TP_TEST", "HELPER|$m")
        DiagLog.add("HELPER|$m")
    }

    /**
     * onCreate sets all three before the first render; content is the column that render empties
     * and refills, and root is the scroll view that closeLogin puts back after the WebView layout.
     */
    private lateinit var ui: Ui
    private lateinit var content: LinearLayout
    private lateinit var root: View

    /**
     * Set only from a parsed app link in take; while null, send only shows a warning and exchange
     * only stores the account.
     */
    private var target: PhoneLogin.Target? = null
    /**
     * Becomes true after LoginClient reports OK and is reset only by a new app link; while true,
     * send refuses and the TV status card is hidden.
     */
    private var sent = false
    /**
     * Taken from the app link; when true with no saved accounts the login opens by itself, and a
     * successful send closes the activity.
     */
    private var self = false
    /**
     * Set before a worker thread starts and cleared on the UI thread when it posts back, even if
     * the activity is finishing.
     */
    private var busy = false
    /**
     * Non-null exactly while the WebView login replaces the main layout; callers skip render while
     * it is set, and closeLogin clears it before restoring root.
     */
    private var web: WebView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ui = Ui(this)

        // jazyk telefonu, když ho rozhraní neumí, tak angličtina
        if (!RemoteClient.on(this) && !Prefs.uiLangChosen(this)) {
            // Used only when not connected to a TV and the user never picked a language; a device
            // language that Lang.ui cannot map returns null and falls back to Lang.EN.
            Prefs.setUiLang(this, Lang.ui(Locale.getDefault().language) ?: Lang.EN)
        }

        val scroll = ScrollView(this)
        scroll.isFillViewport = true
        scroll.setBackgroundColor(Theme.BG)
        content = ui.vbox().apply {
            setPadding(ui.dp(20), ui.dp(28), ui.dp(20), ui.dp(36))
        }
        scroll.addView(content)
        root = scroll
        setContentView(root)
        log("start")
        // úklid po minulé aktualizaci
        Updater.cleanUp(this)

        // render runs before take so that the render and openLogin calls inside take work on a
        // built screen; a recreated activity keeps the same launch intent, so the null check stops
        // the link from being processed twice.
        render()
        if (savedInstanceState == null) {
            take(intent)
        }
        checkForUpdate()
    }

    override fun onResume() {
        super.onResume()
        try {
            // A failing usage ping is swallowed so it cannot stop the screen from resuming.
            UsagePing.opened(this)
        } catch (e: Throwable) {
        }
        // Re-rendering on each resume picks up preference changes made on other screens, but never
        // while the login WebView is showing.
        if (web == null) render()
        Updater.resumed {
            if (!isFinishing && web == null) render()
        }
        // The callback is wrapped in runOnUiThread so it may arrive on any thread; it redraws only
        // if the activity is alive and no login is open.
        LgDevMode.refresh(this, false) {
            runOnUiThread { if (!isFinishing && web == null) render() }
        }
        // po návratu zkontroluj novou verzi (nejvýš 1× za 5 min)
        if (SystemClock.elapsedRealtime() - lastUpdateCheck > 5 * 60_000L) checkForUpdate()
    }

    /**
     * onCreate stamps this just before onResume runs, so the first resume sees a difference near 0
     * ms against the 300 000 ms limit and does not check again.
     */
    private var lastUpdateCheck = 0L

    private var update: UpdateCheck.Offer? = null

    /**
     * The timestamp is taken before the thread starts, so quick repeated resumes do not start
     * parallel checks.
     */
    private fun checkForUpdate() {
        lastUpdateCheck = SystemClock.elapsedRealtime()
        val channel = Prefs.testChannel(this)
        Thread({
            val offer = Updater.offer(channel)
            runOnUiThread {
                // A null or changed offer replaces the current one, and a null offer removes the
                // card. The offer is left alone while Updater is busy so a running download keeps
                // its card.
                if (!isFinishing && offer != update && !Updater.busy) {
                    update = offer
                    if (web == null) render()
                }
            }
        }, "tp-helper-update").start()
    }

    /**
     * The download URL comes from the offer's channel and the local apk file. The callback redraws
     * as the state changes, and the immediate render hides the button once Updater is busy.
     */
    private fun startUpdate(o: UpdateCheck.Offer) {
        Updater.start(this, UpdateCheck.url(o.channel, Updater.apkFile()), false) {
            runOnUiThread { if (!isFinishing && web == null) render() }
        }
        render()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes fromApp read the extra of the newest intent; unlike onCreate, every new
        // intent is handled here.
        setIntent(intent)
        take(intent)
    }

    private val fromApp: Boolean
        get() = intent?.getBooleanExtra(EXTRA_FROM_APP, false) == true

    override fun onDestroy() {
        web?.destroy()
        web = null
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // With no WebView, a screen opened from the app just finishes. Inside the login, back
        // walks the page history first and closes the login at the first page.
        val w = web
        when {
            w == null -> {
                if (fromApp) finish() else super.onBackPressed()
            }
            w.canGoBack() -> w.goBack()
            else -> { closeLogin(); render() }
        }
    }

    private fun take(i: Intent?) {
        when (i?.action) {
            Intent.ACTION_VIEW -> {
                val data = i?.dataString
                // odkaz z QR na TV → spárování
                if (data != null && data.startsWith("cyranix://tv")) { connectTv(data); return }
                // přesměrování po přihlášení v prohlížeči → jeho kód jako sdílený text
                if (data != null && data.startsWith("https://")) { shared(data); return }
                val t = PhoneLogin.parseAppLink(data)
                log("link ${if (t != null) "ok" else "bad"}")
                // On a bad link the previous target and state stay as they were and the screen is
                // only redrawn.
                if (t != null) {
                    target = t
                    // A new target starts over: nothing sent yet and no old message.
                    sent = false
                    msg = null
                    self = PhoneLogin.selfFromAppLink(data)
                    // jazyk z odkazu, pokud ho uživatel sám nevybral
                    if (!Prefs.uiLangChosen(this)) {
                        PhoneLogin.langFromAppLink(data)?.let { Prefs.setUiLang(this, it) }
                    }
                }
                render()
                // The login opens by itself only for a self link with no saved account and no work
                // running; otherwise the user picks an account or a login.
                if (t != null && self && Prefs.phoneAccounts(this).isEmpty() && !busy) {
                    openLogin()
                }
            }
            // sdílený text z jiné aplikace
            Intent.ACTION_SEND -> shared(i?.getStringExtra(Intent.EXTRA_TEXT) ?: "")
        }
        // jen v ladicím buildu: rovnou přihlášení
        val debug = (applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
        // These extras are checked after the action handling, for any action, but only in a
        // debuggable build.
        if (i?.getBooleanExtra("helperlogin", false) == true && debug) openLogin()
        // jen v ladicím buildu: rovnou režim TV (LG)
        if (i?.getBooleanExtra("fullapp", false) == true && debug) useForTv(TvType.LG)
    }

    // ───────────────────────── Hlavní obrazovka ─────────────────────────

    private var msg: String? = null
    /**
     * A single status line above the cards; note sets both fields together.
     */
    private var msgColor = Theme.MUTED

    /**
     * While the login is open, the message is only stored and appears at the next render after
     * closeLogin.
     */
    private fun note(text: String?, color: Int = Theme.MUTED) {
        msg = text
        msgColor = color
        if (web == null) render()
    }

    /**
     * Most rows use this helper; the top margin defaults to 12.
     */
    private fun add(v: View, top: Int = 12) = content.addView(v, ui.lp(top = top))

    /**
     * Builds the whole screen again from the fields and preferences on each call, so any state
     * change only needs a new render.
     */
    private fun render() {
        content.removeAllViews()

        // Hlavička
        content.addView(ui.hbox().apply {
            addView(ImageView(this@PhoneHelperActivity).apply { setImageResource(R.drawable.ic_logo) },
                LinearLayout.LayoutParams(ui.dp(48), ui.dp(48)))
            addView(ui.vbox().apply {
                setPadding(ui.dp(12), 0, 0, 0)
                addView(ui.text("CyraNix", 22f, Theme.TEXT, bold = true))
                addView(ui.text(tr("hp_title"), 14f, Theme.ACCENT, bold = true))
            })
        })

        if (fromApp) {
            content.addView(ui.button("‹ ${tr("hp_back_app")}") { finish() }.also { it.textSize = 15f },
                LinearLayout.LayoutParams(-2, -2).apply { topMargin = ui.dp(14) })
        }

        if (msg != null) { add(ui.text(msg!!, 17f, msgColor, bold = true), top = 14) }
        // Each busy path calls note before starting its thread, so the spinner always appears with
        // a message under it.
        if (busy && msg != null) {
            val waiting = ui.waiting(0)
            (waiting.layoutParams as LinearLayout.LayoutParams).topMargin = ui.dp(6)
            content.addView(waiting)
        }

        // spojení s TV (plné ovládání)
        if (RemoteClient.on(this)) {
            val card = ui.card()
            // stateText returns the text and a warning flag; the flag picks WARN over OK for the
            // line colour.
            val (stateText, warn) = RemoteClient.stateText(this)
            card.addView(ui.text(
                "${tr("rs_bar").replace("%s", RemoteClient.tvName)} · $stateText",
                17f, if (warn) Theme.WARN else Theme.OK, bold = true))
            card.addView(ui.button(tr("rs_open"), primary = true) {
                if (!busy) openFullApp()
            }, ui.lp(top = 12))
            card.addView(ui.button(tr("rs_disconnect")) {
                if (!busy) {
                    RemoteClient.disconnect(this)
                    render()
                }
            }, ui.lp(top = 8))
            add(card, top = 14)
        }

        // nabídka aktualizace
        update?.let { offer ->
            val u = Updater.state
            val card = ui.card()
            card.addView(ui.text("${tr("upd_new")} (${offer.remote.name}" +
                (if (offer.channel == UpdateCheck.Channel.TEST) " · ${tr("upd_test")}" else "") + ")",
                17f, Theme.ACCENT, bold = true))
            val progressText = when (u) {
                Updater.State.DOWNLOADING -> "${tr("upd_down")}" +
                    if (Updater.percent >= 0) " ${Updater.percent} %" else "…"
                Updater.State.INSTALLING -> Updater.text(this, "upd_inst")
                // Updater.problem is a text key; when it is missing, the generic upd_fail key is
                // used.
                Updater.State.FAILED -> Updater.text(this, Updater.problem ?: "upd_fail")
                else -> null
            }
            progressText?.let {
                card.addView(ui.text(it, 14f,
                    if (u == Updater.State.FAILED) Theme.BAD else Theme.MUTED), ui.lp(top = 4))
            }
            if (u == Updater.State.DOWNLOADING) {
                card.addView(ui.progress(Updater.percent.takeIf { it >= 0 }?.div(100f)),
                    ui.lp(h = ui.dp(10), top = 8))
            }
            if (u == Updater.State.INSTALLING) {
                card.addView(ui.progress(null), ui.lp(h = ui.dp(10), top = 8))
            }
            if (u == Updater.State.FAILED) {
                // On failure the manual download URL of the offer's channel is shown, so the file
                // can be fetched by hand.
                card.addView(ui.text(UpdateCheck.url(offer.channel, "CyraNix.apk"), 13f, Theme.MUTED),
                    ui.lp(top = 6))
            }
            // The button is hidden while Updater is busy, so a second download cannot start from
            // here.
            if (!Updater.busy) {
                card.addView(ui.button(tr("upd_btn"), primary = true) {
                    startUpdate(offer)
                }, ui.lp(top = 10))
            }
            add(card, top = 14)
        }

        // TV: rozpoznání a instalace
        add(ui.card().apply {
            addView(ui.text(tr("hp_lg_title"), 18f, Theme.TEXT, bold = true))
            addView(ui.text(tr("hp_lg_text"), 15f, Theme.MUTED), ui.lp(top = 6))
            addView(ui.button(tr("hp_read_btn"), primary = true) {
                if (!busy) readForTv()
            }.apply { tag = "hpread" }, ui.lp(top = 12))
            addView(ui.button(tr("lg_open")) {
                if (!busy) startActivity(Intent(this@PhoneHelperActivity, LgInstallActivity::class.java))
            }, ui.lp(top = 8))
            // shortLine may return null, and then no status line is added; a warning pair is drawn
            // bold in WARN.
            LgInstallActivity.shortLine(this@PhoneHelperActivity)?.let { (text, warn) ->
                addView(ui.text(text, 14f,
                    if (warn) Theme.WARN else Theme.MUTED, bold = warn), ui.lp(top = 6))
            }
            addView(ui.button(tr("ss_open")) {
                if (!busy) startActivity(Intent(this@PhoneHelperActivity, SamsungInstallActivity::class.java))
            }, ui.lp(top = 8))
            addView(ui.button(tr("at_open")) {
                if (!busy) startActivity(Intent(this@PhoneHelperActivity, AtvInstallActivity::class.java))
            }, ui.lp(top = 8))
        }, top = 18)

        add(ui.card().apply {
            addView(ui.text(tr("hp_intro"), 15f, Theme.MUTED))
        }, top = 10)


        val t = target
        // stav cílové TV
        if (!sent) add(ui.card().apply {
            addView(ui.text(tr(if (t != null) "hp_tv_ready" else "hp_scan"),
                16f, if (t != null) Theme.OK else Theme.TEXT, bold = t != null))
        }, top = 10)

        // uložené účty PSN
        val accounts = Prefs.phoneAccounts(this)
        if (accounts.isNotEmpty()) {
            content.addView(ui.section(tr("hp_saved")))
            // The first card has no top margin because the section heading sits right above it.
            accounts.forEachIndexed { i, a ->
                add(ui.card().apply {
                    addView(ui.text(a.name.ifEmpty { tr("hp_acc") }, 18f, Theme.TEXT, bold = true))
                    // The send button is primary only while a target exists and nothing was sent;
                    // send itself handles the other cases with a warning.
                    addView(ui.button(tr("wp_send"), primary = t != null && !sent) { if (!busy) send(a) },
                        ui.lp(top = 12))
                    addView(ui.button(tr("hp_forget")) {
                        // The account list is read again at tap time rather than using the
                        // captured list, and removal goes by id; note(null) clears the message and
                        // redraws.
                        if (!busy) { Prefs.setPhoneAccounts(this@PhoneHelperActivity,
                            PhoneLogin.withoutAccount(Prefs.phoneAccounts(this@PhoneHelperActivity), a.id))
                            note(null)
                        }
                    }, ui.lp(top = 8))
                }, top = if (i == 0) 0 else 10)
            }
        }

        // The login button becomes primary only when no account is saved yet.
        add(ui.button(tr("wp_login_btn"), primary = accounts.isEmpty()) {
            if (!busy) openLogin()
        }, top = 22)

        // přihlášení přes prohlížeč
        add(ui.button(tr("hp_browser")) { if (!busy) openBrowser() }, top = 8)

        // jazyk rozhraní
        val lang = Prefs.uiLang(this)
        // Each tap moves to the next language and redraws so that every tr text changes at once.
        add(ui.settingRow(tr("l_ui_lang"), lang.label) {
            Prefs.setUiLang(this, lang.next())
            render()
        }, top = 26)
        // testovací kanál aktualizací, klepnutím se vypne
        if (Tester.active(this)) {
            add(ui.settingRow(tr("s_test"), tr("on")) {
                // After the test channel is turned off, a new check replaces or drops the offer
                // that came from that channel.
                Prefs.setTestChannel(this, false)
                render()
                checkForUpdate()
            }, top = 8)
        }
        ui.button(tr("hp_is_tv")) {
            // Unlike useForTv, this keeps the stored TV type as it is and does not tell
            // MainActivity to offer a TV choice.
            if (RemoteClient.on(this)) RemoteClient.disconnect(this)
            Prefs.setForceTv(this, true)
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }.also { it.textSize = 14f; it.setTextColor(Theme.MUTED) }.let { add(it, top = 8) }

        add(ui.text("CyraNix · verze 1.0.00", 13f, Theme.MUTED), top = 20)
    }

    // přepnutí do režimu TV podle druhu televize
    private fun useForTv(type: TvType?) {
        if (RemoteClient.on(this)) RemoteClient.disconnect(this)
        Prefs.setForceTv(this, true)
        // bez rozpoznaného typu zůstane uložený (kromě ANDROID), jinak LG
        Prefs.setTvType(this, type ?: Prefs.tvType(this).takeIf { it != TvType.ANDROID } ?: TvType.LG)
        log(when (type) {
            TvType.LG -> "lg mode"
            TvType.SAMSUNG -> "samsung mode"
            else -> "tv mode, type unclear"
        })
        // bez typu nabídne hlavní aktivita výběr TV
        startActivity(Intent(this, MainActivity::class.java).putExtra("vyber_tv", type == null))
        finish()
    }

    private fun readForTv() {
        if (busy) return
        busy = true
        note("${tr("hp_read_btn")}…")
        Thread({
            // The two scans run one after the other with 2000 each; any exception gives a null
            // type, and useForTv then takes its no-type path.
            val type = runCatching {
                TvDetect.suggest(LgFinder.ssdp(this, 2000), LgFinder.samsung(this, 2000))
            }.getOrNull()
            runOnUiThread {
                busy = false
                if (isFinishing) return@runOnUiThread
                msg = null
                useForTv(type)
            }
        }, "tp-helper-findtv").start()
    }

    // ─────────────────────────── Plné ovládání ──────────────────────────

    // spárování s TV podle odkazu z QR
    private fun connectTv(data: String) {
        // A bad link is reported even while other work runs, because parsing comes before the busy
        // check.
        val link = RemoteSetup.parseLink(data)
        log("tv link ${if (link != null) "ok" else "bad"}")
        if (link == null) { note(tr("rs_e_bad"), Theme.BAD); return }
        if (busy) return
        busy = true
        note(tr("rs_connecting"))
        Thread({
            val r = RemoteClient.connect(this, link)
            runOnUiThread {
                busy = false
                log("tv connect $r")
                if (isFinishing) return@runOnUiThread
                // Only OK moves on, to full control; the other three results each show their own
                // error in BAD.
                when (r) {
                    RemoteClient.Connect.OK -> openFullApp()
                    RemoteClient.Connect.UNREACHABLE -> note(tr("rs_e_net"), Theme.BAD)
                    RemoteClient.Connect.VERSION -> note(tr("rs_e_version"), Theme.BAD)
                    RemoteClient.Connect.BAD -> note(tr("rs_e_bad"), Theme.BAD)
                }
            }
        }, "tp-helper-tv").start()
    }

    private fun openFullApp() {
        // This screen is not finished here, so back from full control returns to it.
        startActivity(Intent(this, MainActivity::class.java).putExtra("dalkove", true))
    }

    // ────────────────────── Přihlášení ve WebView ───────────────────────

    private fun openLogin() {
        // Only one login WebView exists at a time.
        if (web != null) return
        val view = try {
            // Creating a WebView can throw when the system WebView is missing or being updated;
            // the login then goes to the external browser.
            WebView(this)
        } catch (e: Throwable) {
            // bez WebView → externí prohlížeč
            log("webview missing ${e::class.java.simpleName}")
            openBrowser(); return
        }
        msg = null
        view.settings.javaScriptEnabled = true
        view.settings.domStorageEnabled = true
        // user agent bez znaků WebView
        view.settings.userAgentString = view.settings.userAgentString
            .replace("; wv", "").replace(Regex("Version/\\d+\\.\\d+ "), "")
        val cookies = CookieManager.getInstance()
        cookies.setAcceptCookie(true)
        cookies.setAcceptThirdPartyCookies(view, true)
        // Both hooks call caught, so the redirect is seen whether or not the navigation passes
        // through shouldOverrideUrlLoading; returning true stops that load.
        view.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(v: WebView, request: WebResourceRequest): Boolean =
                caught(request.url.toString())
            override fun onPageStarted(v: WebView, url: String, favicon: Bitmap?) { caught(url) }
            override fun onPageFinished(v: WebView, url: String) {
                log("page ${Uri.parse(url)?.host ?: "?"}")
            }
        }

        val layout = ui.vbox().apply { setBackgroundColor(Theme.BG) }
        layout.addView(ui.text(tr("hp_login_top"), 14f, Theme.ACCENT)
            .apply { setPadding(ui.dp(16), ui.dp(14), ui.dp(16), ui.dp(10)) })
        // Weight 1 with height 0 lets the page fill the space between the heading and the button
        // row.
        layout.addView(view, LinearLayout.LayoutParams(-1, 0, 1f))
        layout.addView(ui.hbox().apply {
            setPadding(ui.dp(12), ui.dp(8), ui.dp(12), ui.dp(12))
            addView(ui.button(tr("wz_back")) { closeLogin(); render() }.also { it.textSize = 15f })
            addView(ui.button(tr("hp_browser")) { closeLogin(); openBrowser() }.also { it.textSize = 15f },
                LinearLayout.LayoutParams(0, -2, 1f).apply { leftMargin = ui.dp(10) })
        })
        // web is set before the layout swap, so callers skip render from here on.
        web = view
        setContentView(layout)

        log("login open")

        // Web storage and cookies are cleared before loading, so the sign-in page starts without
        // an earlier session.
        try { WebStorage.getInstance().deleteAllData() } catch (e: Throwable) {}
        try {
            cookies.removeAllCookies {
                log("cookies cleared=$it")
                cookies.flush()
                // The page loads only after the cookies are removed, and only if this same view is
                // still the open login, since the user may have closed it meanwhile.
                if (web == view) view.loadUrl("https://auth.api.sonyentertainmentnetwork.com/2.0/oauth/authorize?service_entity=urn:service-entity:psn&response_type=code&client_id=YOUR_PSN_CLIENT_ID&redirect_uri=https://remoteplay.dl.playstation.net/remoteplay/redirect&scope=psn:clientapp&request_locale=en_US&ui=pr&service_logo=ps&layout_type=popup&smcid=remoteplay&prompt=always&PlatformPrivacyWs1=minimal&")
            }
        } catch (e: Throwable) {
            log("cookies ${e::class.java.simpleName}")
            // If clearing cookies throws, the page loads at once without waiting.
            view.loadUrl("https://auth.api.sonyentertainmentnetwork.com/2.0/oauth/authorize?service_entity=urn:service-entity:psn&response_type=code&client_id=YOUR_PSN_CLIENT_ID&redirect_uri=https://remoteplay.dl.playstation.net/remoteplay/redirect&scope=psn:clientapp&request_locale=en_US&ui=pr&service_logo=ps&layout_type=popup&smcid=remoteplay&prompt=always&PlatformPrivacyWs1=minimal&")
        }
    }

    private fun closeLogin() {
        // web is cleared first, so caught and the render guards already see the login as closed;
        // the teardown steps are wrapped so a failure cannot keep root from coming back.
        val w = web ?: return
        web = null
        runCatching {
            w.stopLoading()
            (w.parent as? ViewGroup)?.removeView(w)
            w.destroy()
        }
        setContentView(root)
    }

    // zachycení přesměrování po přihlášení
    private fun caught(url: String): Boolean {
        // Any other URL returns false and the WebView loads it normally.
        if (!url.startsWith("https://remoteplay.dl.playstation.net/remoteplay/redirect")) return false
        // přihlášení už je zavřené
        if (web == null) return true
        closeLogin()
        val code = Ps5.authCodeFromUrl(url)
        log("redirect code=${code != null}")
        // A redirect without a readable code shows wp_bad; otherwise the code goes to exchange.
        if (code == null) note(tr("wp_bad"), Theme.BAD) else exchange(code)
        return true
    }

    private fun openBrowser() {
        runCatching {
            // The redirect from the browser comes back as an ACTION_VIEW https intent, which take
            // passes to shared.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://auth.api.sonyentertainmentnetwork.com/2.0/oauth/authorize?service_entity=urn:service-entity:psn&response_type=code&client_id=YOUR_PSN_CLIENT_ID&redirect_uri=https://remoteplay.dl.playstation.net/remoteplay/redirect&scope=psn:clientapp&request_locale=en_US&ui=pr&service_logo=ps&layout_type=popup&smcid=remoteplay&prompt=always&PlatformPrivacyWs1=minimal&")))
            log("browser open")
        }.onFailure { log("browser missing ${it::class.java.simpleName}") }
        // The hint is shown even when no browser could be started.
        note(tr("hp_browser_text"), Theme.TEXT)
    }

    // ──────────────────────────── Kód + odeslání ───────────────────────

    // sdílený text z jiné aplikace: kód z části s „code=“, jinak celý text
    private fun shared(text: String) {
        val code = text.split(Regex("\\s+"))
            .firstOrNull { it.contains("code=") } ?: text
        val c = Ps5.authCodeFromTyped(code)
        log("shared code=${c != null}")
        if (c == null) note(tr("wp_bad"), Theme.BAD) else exchange(c)
    }

    /**
     * The code is turned into an account off the UI thread; a null account shows wp_bad and
     * nothing is saved.
     */
    private fun exchange(code: String) {
        if (busy) return
        busy = true
        note(tr("ps5_acc_wait"))
        Thread({
            val account = PsnAuth.accountForCode(code)
            runOnUiThread {
                busy = false
                if (isFinishing) return@runOnUiThread
                if (account == null) { log("account failed")
                    note(tr("wp_bad"), Theme.BAD); return@runOnUiThread }
                // withAccount builds the new list from the current saved accounts and the new one
                // before it is stored.
                Prefs.setPhoneAccounts(this, PhoneLogin.withAccount(Prefs.phoneAccounts(this), account))
                log("account saved named=${account.name.isNotEmpty()}")
                // bez cílové TV se účet jen uloží
                val t = target
                // busy is already cleared here, so send's own busy check lets it run.
                if (t != null && !sent) send(account)
                else note(tr("ps5_acc_done"), Theme.OK)
            }
        }, "tp-helper-code").start()
    }

    private fun send(a: PhoneLogin.Account) {
        val t = target
        // With no target, or after a send, this only shows the hp_scan warning and never reaches
        // LoginClient.
        if (t == null || sent) { note(tr("hp_scan"), Theme.WARN); return }
        if (busy) return
        busy = true
        note("${tr("wp_send")}…")
        Thread({
            val r = LoginClient.send(t, a)
            runOnUiThread {
                busy = false
                log("send $r")
                if (isFinishing) return@runOnUiThread
                // Any result other than OK keeps sent false, so the user can try again.
                if (r == LoginClient.Result.OK) {
                    sent = true
                    note(tr("hp_sent"), Theme.OK)
                    // otevřeno odkazem pro vlastní TV: hotovo
                    if (self) finish()
                } else {
                    note(tr("hp_send_fail"), Theme.BAD)
                }
            }
        }, "tp-helper-send").start()
    }

    /**
     * EXTRA_FROM_APP is the key of the boolean extra read by fromApp; when set, a back button
     * appears on the screen and system back only finishes this screen.
     */
    companion object {
        /** Spuštěno z hlavní aktivity; zpět pak obrazovku jen zavře. */
        const val EXTRA_FROM_APP = "z_aplikace"
    }
}
