package cz.cyranix

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import cz.cyranix.core.Console
import cz.cyranix.core.Deepl
import cz.cyranix.core.GameProfiles
import cz.cyranix.core.HelpLinks
import cz.cyranix.core.I18n
import cz.cyranix.core.Lang
import cz.cyranix.core.LoginServer
import cz.cyranix.core.PhoneLogin
import cz.cyranix.core.Ps5
import cz.cyranix.core.RemoteSetup
import cz.cyranix.core.SetupPage
import cz.cyranix.core.SourceLang
import cz.cyranix.core.TvSettings
import cz.cyranix.core.UpdateCheck
import cz.cyranix.core.WebSettings

/**
 * Telefon jako vzdálený ovladač nastavení TV: malý server v domácí síti
 * servíruje stránku nastavení a přijímá z ní změny, účet PSN, DeepL klíč
 * a kód pro spárování PS5.
 */
object RemoteHost {

    /** Port serveru stránky nastavení. */
    const val PORT = 8766
    /**
     * 180 000 ms is 3 minutes.
     */
    private const val FAIL_BACK_MS = 180_000L

    /** Server se spouští jen mimo telefon a bez vynuceného TV režimu. */
    fun eligible(c: Context) = !NetInfo.isHandheld(c) && !Prefs.forceTv(c)

    /**
     * Posts onChanged to the main thread from server and pairing threads.
     */
    private val main = Handler(Looper.getMainLooper())
    private var server: LoginServer? = null
    @Volatile var pair = SetupPage.Pair.IDLE
        private set
    @Volatile var pairError: String? = null
        private set
    @Volatile private var multi = false
    @Volatile private var failAt = 0L

    /** Krok průvodce na TV; telefon ho smí změnit jen při kroku >= 0. */
    @Volatile var tvStep = -1

    /** Volá se na hlavním vlákně, když telefon posune krok průvodce. */
    @Volatile var onStep: ((Int) -> Unit)? = null

    /** Volá se na hlavním vlákně po každé změně z telefonu. */
    @Volatile var onChanged: (() -> Unit)? = null

    /**
     * Spustí server na [PORT]. Běží-li už, jen vrátí true.
     */
    @Synchronized
    fun start(c: Context): Boolean {
        val app = c.applicationContext
        if (!eligible(app)) return false
        // A running server is reused, so repeated calls never bind the port twice.
        server?.takeIf { it.running }?.let { return true }
        val s = LoginServer.forPage(
            { Prefs.uiLang(app) },
            object : LoginServer.Custom {
                override fun get(path: String) = page(app)
                override fun post(path: String, form: Map<String, String>) = handle(app, form)
                override fun gone() = RemoteSetup.page(Prefs.uiLang(app), "")
            },
            { Log.i("TP_TEST", "REMOTE|$it") },
            Prefs.remoteKey(app),
        )
        // If the port can't be bound, the previous server reference stays as it was.
        if (!s.start(PORT)) return false
        server = s
        return true
    }

    @Synchronized
    fun stop() { server?.stop(); server = null }

    /** Adresa stránky nastavení v domácí síti, nebo null, když server neběží
     *  nebo TV nemá adresu v domácí síti. */
    fun pageUrl(c: Context): String? = target(c)?.let { PhoneLogin.pageUrl(it) }

    /** Odkaz pro telefon na tuto TV; null za stejných podmínek jako [pageUrl]. */
    fun link(c: Context): String? = target(c)?.let { RemoteSetup.appLink(it, tvName()) }

    /**
     * Null when the server is not running or NetInfo finds no home address.
     */
    private fun target(c: Context): PhoneLogin.Target? =
        server?.takeIf { it.running }
            ?.let { s -> NetInfo.homeAddress(c)?.let { PhoneLogin.Target(it, s.port, s.key) } }

    /** Výrobce a model s velkým prvním písmenem, nejvýš 60 znaků. */
    fun tvName(): String =
        listOf(Build.MANUFACTURER, Build.MODEL)
            .filter { !it.isNullOrBlank() }
            .joinToString(" ")
            .replaceFirstChar { it.uppercase() }
            .take(60)

    /** Stránka nastavení pro telefon. */
    private fun page(c: Context) = SetupPage.page(
        Prefs.uiLang(c), tvName(),
        target(c),
        UpdateCheck.url(
            if (Prefs.testChannel(c)) UpdateCheck.Channel.TEST else UpdateCheck.Channel.STABLE,
            "CyraNix.apk",
        ),
        "https://auth.api.sonyentertainmentnetwork.com/2.0/oauth/authorize?service_entity=urn:service-entity:psn&response_type=code&client_id=YOUR_PSN_CLIENT_ID&redirect_uri=https://remoteplay.dl.playstation.net/remoteplay/redirect&scope=psn:clientapp&request_locale=en_US&ui=pr&service_logo=ps&layout_type=popup&smcid=remoteplay&prompt=always&PlatformPrivacyWs1=minimal&",
        "https://www.deepl.com/pro#api",
        "https://www.deepl.com/your-account/keys",
        HelpLinks.IPHONE_SHORTCUT,
        link(c),
        webOptions(c),
        Prefs.console(c) == Console.XBOX,
    )

    /** Nabídky pro webové nastavení. */
    private fun webOptions(c: Context): WebSettings.Options {
        val lang = Prefs.uiLang(c)
        fun t(key: String) = I18n.t(lang, key)
        return WebSettings.Options(
            langs = Lang.targets.map { it.code to it.label },
            sources = SourceLang.offered(Prefs.lang(c)).map { it.code to it.label },
            games = GameProfiles.ALL.map {
                WebSettings.GameOption(
                    it.id,
                    // Univerzální profil má přeložený název.
                    if (it.id == "all") t("game_universal")
                    else it.title,
                    it.prompts,
                    it.menuSpec != null,
                )
            },
            positions = TvSettings.POSITIONS.map { (k, l) ->
                k to t("pos_${l.name.lowercase()}")
            },
            sizeByGame = t("qk_size_game"),
        )
    }

    /** Aktuální hodnoty pro webové nastavení. */
    private fun webState(c: Context): WebSettings.State {
        // A position that is not among POSITIONS is reported as "vlastni".
        val posKey = TvSettings.POSITIONS.entries
            .firstOrNull { it.value == Prefs.layout(c).position }?.key
            ?: "vlastni"
        return WebSettings.State(
            lang = Prefs.lang(c).code,
            src = Prefs.sourceLang(c).code,
            game = Prefs.gameId(c),
            opacity = Prefs.opacity(c),
            size = if (Prefs.matchSize(c)) 0 else Prefs.textSize(c),
            position = posKey,
            original = Prefs.showOriginal(c),
            prompts = Prefs.gamePrompts(c),
            objective = Prefs.objectiveOn(c),
            menu = Prefs.gameMenu(c),
            deeplKey = DeeplKey.has(c),
            deeplOn = DeeplKey.has(c) && DeeplKey.enabled(c),
            rows = TvStatus.rows(c),
        )
    }

    /** Použije jednu změnu z webového nastavení. */
    private fun webChange(c: Context, form: Map<String, String>): String {
        val change = WebSettings.parse(
            form["klic"], form["hodnota"], GameProfiles.ALL.map { it.id },
        ) ?: return "BAD"
        when (change) {
            is WebSettings.Change.Target -> {
                Prefs.setLang(c, change.lang)
                OfflineTranslator.ensureModel(change.lang) {}
            }
            is WebSettings.Change.Source -> {
                Prefs.setSourceLang(c, change.lang)
                // The model is fetched for the stored target language, since ensureModel is given
                // only that.
                OfflineTranslator.ensureModel(Prefs.lang(c)) {}
            }
            is WebSettings.Change.Game -> Prefs.setGameId(c, change.id)
            is WebSettings.Change.Look -> TvLookPrefs.apply(c, change.change)
            is WebSettings.Change.Prompts -> Prefs.setGamePrompts(c, change.on)
            is WebSettings.Change.Objective -> Prefs.setObjectiveOn(c, change.on)
            is WebSettings.Change.Menu -> Prefs.setGameMenu(c, change.on)
            is WebSettings.Change.Deepl -> {
                // Přepínat jde jen klíč už uložený na TV.
                if (!DeeplKey.has(c)) return "BAD"
                DeeplKey.setEnabled(c, change.on)
            }
        }
        Log.i("TP_TEST", "REMOTE|web ${change::class.java.simpleName}")
        changed(c)
        return "OK"
    }

    /** Stav pro stránku. Chyba párování se drží 3 minuty, pokud už je
     *  nějaká PS5 uložená; bez uložené PS5 zůstává. */
    fun status(c: Context): SetupPage.Status {
        val psnId = Prefs.psnId(c)
        val host = Prefs.ps5Host(c)
        return SetupPage.Status(
            account = if (Ps5.parseAccountId(psnId) != null) Prefs.psnName(c) else null,
            pair =
                if (pair == SetupPage.Pair.BUSY) pair
                else if (pair == SetupPage.Pair.FAIL &&
                    (host == null || SystemClock.elapsedRealtime() - failAt < FAIL_BACK_MS)
                ) pair
                else if (host != null) SetupPage.Pair.OK
                else pair,
            console = host?.name,
            deepl = DeeplKey.has(c),
            // Párování selhalo, protože je v síti víc PS5.
            multiPs5 = multi && pair == SetupPage.Pair.FAIL,
        )
    }

    /** Spáruje PS5 kódem z telefonu v samostatném vlákně. */
    internal fun startPair(c: Context, pin: Int): String {
        val account = Ps5.parseAccountId(Prefs.psnId(c))
            ?: return "NOACC"
        synchronized(this) {
            // The check and the set happen under one lock, so two quick "kod" posts start only one
            // pairing thread. The second gets "OK" because a pairing is already under way.
            if (pair == SetupPage.Pair.BUSY) return "OK"
            pair = SetupPage.Pair.BUSY
            pairError = null
            multi = false
        }
        changed(c)
        Thread({
            try {
            var ip = Prefs.ps5Ip(c)
            val found = Ps5Pairing.discover()
            val known = Prefs.ps5Hosts(c).map { it.ip }
            when {
                // A single discovered console replaces the stored address. With none found, the
                // stored address is kept and validated below.
                found.size == 1 -> ip = found[0].ip
                found.size > 1 -> {
                    // Víc PS5: použije se uložená adresa, jen pokud ještě nepatří spárované PS5.
                    val solo = found.firstOrNull { it.ip == ip && ip !in known }?.ip
                    if (solo != null) ip = solo
                    else {
                        multi = true
                        EventFile.add("PAIR|z telefonu: v síti víc PS5 (${found.size})")
                        failPair(c, "multi")
                        return@Thread
                    }
                }
            }
            if (!Ps5.validHost(ip)) {
                EventFile.add("PAIR|z telefonu: PS5 v síti nenalezena")
                failPair(c, "ps5_notfound")
                return@Thread
            }
            Prefs.setPs5Ip(c, ip)
            val who = Prefs.psnName(c).ifEmpty { "?" }
            Ps5Pairing.pair(ip, account, pin) { host ->
                EventFile.add(
                    "PAIR|z telefonu: " + (if (host != null) "spárováno ${host.name} ${host.ip}"
                    else "nepovedlo se ($ip)") +
                    " · účet $who" +
                    Ps5Pairing.lastError?.let { if (host == null) " · $it" else "" }.orEmpty(),
                )
                if (host != null) {
                    Prefs.setPs5Host(c, host)
                    pair = SetupPage.Pair.OK
                    changed(c)
                } else failPair(c, Ps5Pairing.lastError ?: "")
            }
            } catch (t: Throwable) {
                // Any throwable ends as FAIL, so pair never stays BUSY after the thread dies.
                failPair(c, t.javaClass.simpleName)
            }
        }, "tp-remote-pair").start()
        return "OK"
    }

    private fun failPair(c: Context, err: String) {
        pairError = err
        // failAt is written before pair, so a reader of status() that sees FAIL through the
        // volatile pair also sees the new timestamp.
        failAt = SystemClock.elapsedRealtime(); pair = SetupPage.Pair.FAIL; changed(c)
    }

    /** Obsluha formulářů odeslaných ze stránky v telefonu. */
    internal fun handle(c: Context, form: Map<String, String>): String {
        if ("account" in form)
            return PhoneLogin.cleanAccount(form["account"], form["name"])
                ?.let { useAccount(c, it); "OK" } ?: "BAD"
        // A missing or non-numeric version counts as 0. Only versions above 1 are refused. Account
        // forms are handled before this check.
        if ((form["v"]?.toIntOrNull() ?: 0) > RemoteSetup.VERSION) return "VERZE"
        return when (form["op"]) {
            "info" -> SetupPage.status(status(c), WebSettings.json(webState(c)))
            "web" -> webChange(c, form)
            // Telefon posouvá krok průvodce, jen když průvodce na TV běží.
            "krok" -> {
                val n = form["krok"]?.toIntOrNull()
                // A step is taken only if it is non-negative, the TV wizard is running (tvStep >=
                // 0) and it differs from the current step. The reply is always the TV's step after
                // the check, so the phone can resynchronise.
                if (n != null && n >= 0 && tvStep >= 0 && n != tvStep) {
                    tvStep = n
                    Log.i("TP_TEST", "REMOTE|krok z telefonu $n")
                    // onStep is delivered on the main looper, as its contract states.
                    Handler(Looper.getMainLooper()).post { onStep?.invoke(n) }
                }
                tvStep.toString()
            }
            "stav" -> RemoteSetup.snapshot(tvName(), Prefs.remoteValues(c),
                DeeplKey.has(c), DeeplKey.enabled(c), SubtitleOverlay.canShow(c))
            "ucet" -> {
                // A code that can't be read, or an account lookup that throws, both answer "BAD".
                val code = Ps5.authCodeFromTyped(form["url"] ?: "") ?: return "BAD"
                val a = try { PsnAuth.accountForCode(code) } catch (_: Throwable) { null }
                if (a != null) { useAccount(c, a); "OK" } else "BAD"
            }
            "zmen" -> {
                val set = RemoteSetup.decode(form["data"] ?: "")
                    ?: return "BAD"
                Prefs.applyRemote(c, set)
                Log.i("TP_TEST", "REMOTE|set ${set.keys.joinToString(",")}")
                changed(c)
                "OK"
            }
            "deepl" -> when {
                // A form with "on" but no "key" is only a toggle. It cannot enable when no key is
                // stored.
                form["key"] == null && form["on"] != null -> {
                    // Jen vypínač: zapnout jde jen klíč už uložený na TV.
                    DeeplKey.setEnabled(c, form["on"] == "1" && DeeplKey.has(c)); changed(c); "OK"
                }
                else -> deeplKey(c, form["key"]).also {
                    if (it == "OK") { Log.i("TP_TEST", "REMOTE|deepl"); changed(c) }
                }
            }
            "kod" -> SetupPage.pin(form["pin"])?.let { startPair(c, it) } ?: "BAD"
            else -> "BAD"
        }
    }

    /**
     * The DeepL key check of this page, the Translation page and the phone's key page: "BAD" for
     * what is no key, "REJECTED" when DeepL refuses it, else "OK" with the key and its check saved.
     * Asks DeepL on the caller's thread.
     */
    fun deeplKey(c: Context, raw: String?): String {
        val key = Deepl.cleanKey(raw)
        // A key of unknown kind is refused before any network check.
        if (Deepl.keyKind(key) == null) return "BAD"
        val inspected = DeeplTranslator.check(key)
        // Only a rejected key is refused. Other problems still save the key and record the check
        // result.
        if (inspected.problem == Deepl.Problem.BAD_KEY) return "REJECTED"
        // Re-sending the stored key leaves the key and its on/off state untouched. The check
        // result is still refreshed.
        if (DeeplKey.get(c) != key) {
            // První uložený klíč se rovnou zapne.
            val wasEmpty = !DeeplKey.has(c)
            DeeplKey.save(c, key)
            if (wasEmpty) DeeplKey.setEnabled(c, true)
        }
        DeeplKey.saveCheck(c, inspected)
        return "OK"
    }

    private fun useAccount(c: Context, a: PhoneLogin.Account) {
        Prefs.setPsnAccount(c, a.id, PhoneLogin.cleanName(a.name))
        // Only a failure is cleared. A pairing in progress stays BUSY.
        if (pair == SetupPage.Pair.FAIL) pair = SetupPage.Pair.IDLE  // nový účet smaže starou chybu
        Log.i("TP_TEST", "REMOTE|account")
        EventFile.add("LOGIN|účet z telefonu (nastavení TV)")
        changed(c)
    }

    /** Požádá běžící TranslatorService o znovunačtení nastavení a dá vědět UI. */
    private fun changed(c: Context) {
        // The reload intent is sent only to a running service. A failed start is ignored so that
        // onChanged still runs.
        if (TranslatorService.running)
            try {
                c.startService(Intent(c, TranslatorService::class.java).setAction("cz.cyranix.RELOAD"))
            } catch (_: Exception) {
            }
        main.post { onChanged?.invoke() }
    }

}
