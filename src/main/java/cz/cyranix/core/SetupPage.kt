package cz.cyranix.core

import java.net.URLEncoder

/**
 * Nastavovací stránka prohlížeče pro TV: účet, spárování s PS5, DeepL
 * a stav webového překladu.
 *
 * Stránka posílá příkazy přes XMLHttpRequest (POST na stejnou cestu).
 */
object SetupPage {

    /**
     * These values must equal the `op=info`, `op=ucet` and `op=kod` literals inside `SCRIPT`.
     * Renaming one here without editing the script string splits the page from its handler. The
     * script also sends `op=deepl` and `op=web` as plain literals.
     */
    const val OP_INFO = "info"
    const val OP_ACCOUNT = "ucet"
    const val OP_CODE = "kod"

    /**
     * Stav nastavení, jak ho vidí stránka.
     */
    data class Status(
        val account: String?,
        val pair: Pair,
        val console: String?,
        val deepl: Boolean,
        /**
         * Víc PS5 najednou — stránka při neúspěšném párování ukáže zvláštní hlášku.
         */
        val multiPs5: Boolean = false,
    )

    /**
     * `status` writes these names lowercased. The script tests for 'busy' (locks the button and
     * shows the bar), 'ok' (hides the PIN form) and 'fail' (shows an error). Any other state, IDLE
     * included, shows an empty line, or the need-account text when there is no account.
     */
    enum class Pair { IDLE, BUSY, OK, FAIL }

    /**
     * JSON stavu pro stránku. `web` je hotový JSON objekt; přidá se jako
     * další pole, jen pokud není null.
     */
    fun status(s: Status, web: String? = null): String =
        statusCore(s).let { core ->
            if (web != null) core.dropLast(1) + ",\"web\":" + web + "}" else core
        }

    /**
     * Builds JSON by plain concatenation. The strings go through `RemoteSetup.json`, and null
     * gives a bare `null`. `multi` appears only when true, so the script sees it as undefined
     * otherwise. The output always ends with `}`, and `status` relies on that when it drops the
     * last char to splice in `"web"`. Example: Status("ann", OK, null, true) gives {"acc":<json of
     * ann>,"pair":"ok","ps5":null,"deepl":true}.
     */
    private fun statusCore(s: Status): String =
        "{\"acc\":" + (s.account?.let(RemoteSetup::json) ?: "null") +
            ",\"pair\":\"" + s.pair.name.lowercase() + "\"" +
            ",\"ps5\":" + (s.console?.let(RemoteSetup::json) ?: "null") +
            ",\"deepl\":" + s.deepl +
            (if (s.multiPs5) ",\"multi\":true" else "") + "}"

    /**
     * Odkaz `intent://` na appku; bez appky prohlížeč přejde na `apkUrl`.
     */
    fun intentLink(cyranixLink: String, apkUrl: String): String =
        "intent://" + cyranixLink.removePrefix("cyranix://") +
            "#Intent;scheme=cyranix;package=cz.cyranix" +
            ";S.browser_fallback_url=" + URLEncoder.encode(apkUrl, "UTF-8") + ";end"

    /** Odkaz pro appku s cílem párování. */
    fun scanLink(t: PhoneLogin.Target): String =
        "cyranix://kod?h=${t.host}&p=${t.port}&k=${t.key}"

    /**
     * Přijme jen `cyranix://kod?` s domácí adresou, platným portem a platným klíčem.
     */
    fun parseScanLink(link: String?): PhoneLogin.Target? {
        // A null link gives null. Surrounding whitespace is dropped before the prefix test.
        val q = link?.trim() ?: return null
        // Exact, case-sensitive match on the prefix `scanLink` writes, so only links of that form
        // get through.
        if (!q.startsWith("cyranix://kod?")) return null
        // The query is the text after the first '?' and before any '#'. The fragment never reaches
        // the parameters.
        val p = PhoneLogin.parseForm(q.substringAfter('?').substringBefore('#'))
        // A missing `h`, `p` or `k` gives null. A non-numeric port such as "p=abc" also fails
        // here.
        val host = p["h"] ?: return null
        val port = p["p"]?.toIntOrNull() ?: return null
        val key = p["k"] ?: return null
        // All three checks must pass. Port 0 or 70000 is rejected, as is a host that
        // `PhoneLogin.isHomeAddress` does not accept.
        if (!PhoneLogin.isHomeAddress(host) || port !in 1..65535 || !PhoneLogin.validKey(key))
            return null
        // The Target is built from the parsed values as they stand, with no further normalising.
        return PhoneLogin.Target(host, port, key)
    }

    /** Mezery a '-' se ignorují. */
    fun pin(input: String?): Int? = Ps5.parsePin((input ?: "").replace(" ", "").replace("-", ""))

    // ── stránka ──

    private fun tr(lang: Lang, key: String) = I18n.t(lang, key)

    /**
     * Escapes translated text for HTML.
     */
    private fun T(lang: Lang, key: String): String = PhoneLogin.esc(tr(lang, key))
    /**
     * Converts newlines to `<br>` only after escaping. In the reverse order the tag itself would
     * be escaped and show as text.
     */
    private fun P(lang: Lang, key: String) = PhoneLogin.esc(tr(lang, key)).replace("\n", "<br>")

    /**
     * The optional parameters switch whole sections on or off. `appModeLink` adds the
     * app-or-browser choice card, and `target` adds the app button and the scan button.
     * `shortcutUrl` adds the home-screen link, `web` adds the settings card and its options blob,
     * and `xbox` hides cards through CSS. Element ids written here form a contract with `SCRIPT`,
     * which looks them up by id.
     */
    fun page(
        lang: Lang,
        tvName: String,
        target: PhoneLogin.Target?,
        apkUrl: String,
        loginUrl: String,
        signupUrl: String,
        keysUrl: String,
        shortcutUrl: String? = null,
        appModeLink: String? = null,
        web: WebSettings.Options? = null,
        xbox: Boolean = false,
    ): String {
        // Only these keys reach the script as `T.<key>`. A text the script uses but this list
        // lacks is undefined in the browser. `on` and `off` label the yes/no selects.
        val keys = listOf(
            "sp_acc_ok", "sp_acc_none", "sp_ps5_h", "sp_ps5_how", "sp_pair_btn",
            "sp_pair_busy", "sp_pair_ok", "sp_pair_fail", "sp_need_acc", "sp_bad_url",
            "sp_bad_pin", "sp_deepl_ok", "sp_deepl_bad", "sp_sent", "sp_change", "sp_repair",
            "mp_multi",
            // Popisky přepínačů webového překladu; JS je jen dosazuje.
            "l_lang", "l_src_lang", "gp_profile", "l_opacity", "l_size", "l_pos",
            "l_original", "gp_prompts", "obj_row", "gp_menu", "dl_toggle",
            "on", "off",
        )
        // JSON: texty mohou obsahovat jakékoli znaky.
        val json = keys.joinToString(",", "{", "}") { RemoteSetup.json(it) + ":" + RemoteSetup.json(tr(lang, it)) }

        // The page is written in one fixed order: head and CSS, header rows, optional app card,
        // the three steps, optional settings card, the JSON blocks, then the script.
        val s = StringBuilder()
        // `lang.code` goes into the `lang` attribute without escaping.
        s.append("<!doctype html><html lang=\"").append(lang.code).append("\"><head><meta charset=\"utf-8\">")
        s.append("<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">")
        s.append("<title>CyraNix</title><style>")
        s.append("body{margin:0;background:#0e1014;color:#f2f2f2;font:17px/1.45 system-ui,sans-serif}")
        s.append("main{max-width:34em;margin:0 auto;padding:18px 16px 44px}")
        s.append("h1{font-size:23px;margin:6px 0 2px}h2{font-size:18px;margin:0 0 6px}p{margin:8px 0}")
        s.append(".muted{color:#9aa4ae;font-size:15px}.card{background:#1b1f27;border-radius:14px;padding:14px 16px;margin:12px 0}")
        // Legenda kruhů je vlastní karta s akcentem.
        s.append(".legend{border-left:4px solid #4a90e2;white-space:pre-line}")
        // The script's `st()` replaces the whole className with 'st ' plus one of ok/wait/bad, so
        // extra classes on these lines would be lost.
        s.append(".st{font-weight:600;margin:4px 0 8px}.ok{color:#4ade80}.wait{color:#9aa4ae}.bad{color:#ef4444}")
        s.append("a.btn,button{display:block;width:100%;box-sizing:border-box;text-align:center;background:#f2c14e;color:#1a1405;font:600 18px system-ui,sans-serif;border:0;border-radius:12px;padding:14px;margin:10px 0 4px;text-decoration:none}")
        s.append("a.btn.plain,button.plain{background:#2a303b;color:#f2f2f2}")
        s.append("input{width:100%;box-sizing:border-box;font-size:17px;padding:13px;border-radius:12px;border:2px solid #3a4250;background:#0e1014;color:#f2f2f2;margin-top:6px}")
        s.append("summary{cursor:pointer;color:#f2c14e;margin:10px 0}")
        // `#off` and `#done` start hidden and are shown by the script. `#stav` and `#c4` stay
        // hidden until status rows or settings arrive.
        s.append("#done{display:none;border-left:4px solid #4ade80}#off{display:none}#stav,#c4{display:none}")
        s.append(".dot{display:inline-block;width:11px;height:11px;border-radius:50%;margin-right:10px}")
        s.append("label.row{display:block;margin:10px 0 0}")
        s.append("select{width:100%;box-sizing:border-box;font-size:17px;padding:11px;border-radius:12px;border:2px solid #3a4250;background:#0e1014;color:#f2f2f2;margin-top:4px}")
        // Neurčitý pruh „čeká se" — pás jen přejíždí sem a tam (animace transformem).
        s.append(".wb{display:none;position:relative;overflow:hidden;height:4px;max-width:20em;border-radius:2px;margin:-2px 0 10px;opacity:.45;background:rgba(242,193,78,.3)}")
        // The strip is 40% of the track wide. It moves from −100% to 250% of its own width, which
        // is 0% to 100% of the track for its left edge. It therefore enters fully from the left
        // and leaves fully past the right edge.
        s.append(".wb i{position:absolute;left:0;top:0;width:40%;height:100%;border-radius:2px;background:#f2c14e;-webkit-animation:wb 1.4s linear infinite;animation:wb 1.4s linear infinite}")
        // Prefixed and unprefixed keyframes share the name `wb` so that WebKit engines without
        // unprefixed animation still run it.
        s.append("@-webkit-keyframes wb{from{-webkit-transform:translateX(-100%)}to{-webkit-transform:translateX(250%)}}")
        s.append("@keyframes wb{from{transform:translateX(-100%)}to{transform:translateX(250%)}}")
        // Xbox: appka, krok 1, krok 2 i legenda se skryjí.
        if (xbox) s.append("#appmode,#c1,#c2,.legend{display:none!important}")
        // Closes the head. The markup from here on is only shown or hidden by the script.
        s.append("</style></head><body><main>")

        // ── hlavička + stavové řádky (JS je překresluje z op=info) ──
        s.append("<h1>").append(T(lang, "rs_page_title")).append("</h1>")
        // The TV name is caller data, so it is escaped like every other inserted value.
        s.append("<p class=\"muted\">").append(PhoneLogin.esc(tvName)).append("</p>")
        // Shown by the script when `op=info` fails or returns unparsable JSON. It is hidden again
        // on the next good reply.
        s.append("<p id=\"off\" class=\"card bad\">").append(T(lang, "sp_off")).append("</p>")
        // Řádky stavu webového překladu doplní JS.
        s.append("<div class=\"card\" id=\"stav\"><h2>").append(T(lang, "web_status_h"))
            .append("</h2><div id=\"rows\"></div></div>")
        // The legend text keeps its line breaks through `white-space:pre-line` rather than `<br>`.
        s.append("<div class=\"card legend\">").append(T(lang, "acc_legend")).append("</div>")

        // Volba: appka, nebo postup v prohlížeči.
        if (appModeLink != null) {
            // Choice card. The script hides it on non-Android browsers, and the `xbox` CSS hides
            // it as well.
            s.append("<div class=\"card\" id=\"appmode\"><h2>").append(T(lang, "sp_how_h")).append("</h2>")
            // The intent link contains `&`, `;` and `=`, so it is escaped before going into the
            // attribute.
            s.append("<a class=\"btn\" href=\"").append(PhoneLogin.esc(intentLink(appModeLink, apkUrl))).append("\">")
                .append(T(lang, "sp_app_mode")).append("</a>")
            s.append("<p class=\"muted\">").append(T(lang, "sp_app_mode_d")).append("</p>")
            // `#webgo` keeps its `#c1` href as a fallback. The script cancels the jump, hides this
            // card and scrolls to step 1.
            s.append("<a class=\"btn plain\" href=\"#c1\" id=\"webgo\">").append(T(lang, "sp_web_go")).append("</a>")
            s.append("<p class=\"muted\">").append(T(lang, "sp_web_d")).append("</p></div>")
        }
        // Collapsible help. `pre-line` keeps the translated line breaks.
        s.append("<details class=\"card\"><summary>").append(T(lang, "sp_where_h")).append("</summary>")
            .append("<p style=\"white-space:pre-line\">").append(T(lang, "sp_where")).append("</p></details>")

        // ── krok 1: účet ──
        s.append("<div class=\"card\" id=\"c1\"><h2>").append(T(lang, "sp_1_h")).append("</h2>")
        // The initial "no account" text shows until the first `op=info` reply redraws it.
        s.append("<p id=\"accst\" class=\"st wait\">").append(T(lang, "sp_acc_none")).append("</p>")
        // The script shows this bar while the URL is being sent. It also shows it for up to 600000
        // ms (10 minutes) after the login link or app button is clicked and no account has
        // appeared.
        s.append(wb("accw"))
        // Appears once an account exists. Clicking it sets `openAcc` so the form below reopens.
        s.append("<a href=\"#\" id=\"accx\" class=\"muted\" style=\"display:none\">").append(T(lang, "sp_change")).append("</a>")
        // `#acc` is hidden once an account is known unless the user chose to change it.
        s.append("<div id=\"acc\">")

        // The app button exists only with a pairing target. The script also hides it outside
        // Android.
        if (target != null) {
            s.append("<div id=\"app\">")
            s.append("<a class=\"btn\" href=\"").append(PhoneLogin.esc(PhoneLogin.appIntentLink(target, lang, apkUrl))).append("\">")
                .append(T(lang, "wp_app_btn")).append("</a>")
            s.append("<p class=\"muted\">").append(P(lang, "wp_app_inst")).append("</p>")
            s.append("</div>")
        }

        // Open by default. On Android, when `#app` exists, the script collapses it so the app path
        // comes first.
        s.append("<details id=\"web\" open><summary>").append(T(lang, "wp_web_h")).append("</summary>")
        s.append("<p>").append(P(lang, "wp_1")).append("</p>")
        // The script intercepts this click to open the tab itself and keep the window as
        // `window.sonyTab`. A successful account submit can then close that tab. If `window.open`
        // fails, the normal link navigation goes ahead.
        s.append("<a id=\"l\" class=\"btn plain\" target=\"_blank\" rel=\"noopener\" href=\"")
            .append(PhoneLogin.esc(loginUrl)).append("\">").append(T(lang, "wp_login_btn")).append("</a>")
        s.append("<p>").append(P(lang, "sp_copy_how")).append("</p>")
        // Illustration of where to copy the address, with the translated copy word as its only
        // variable text.
        s.append(picture(tr(lang, "sp_copy_word")))
        s.append("<p>").append(P(lang, "wp_3")).append("</p>")
        // Pasting text that contains `code=` sends it automatically after 80 ms, once the pasted
        // value is in the field. A `u` query parameter on the page URL also prefills this field
        // and sends it.
        s.append("<input id=\"u\" autocomplete=\"off\" autocapitalize=\"off\" spellcheck=\"false\" placeholder=\"https://…/redirect?code=…\">")
        // Sends without checks beyond the script's `code=` test. A reply other than 'OK' shows the
        // bad-URL text.
        s.append("<button id=\"ub\">").append(T(lang, "wp_send")).append("</button>")
        // Holds the status text for the URL step. It is cleared after a successful send.
        s.append("<p id=\"um\" class=\"bad\"></p>")
        // Zástupce na plochu (JS ho na Androidu skryje).
        if (shortcutUrl != null) s.append("<a id=\"sc\" class=\"btn plain\" data-base=\"")
            .append(PhoneLogin.esc(shortcutUrl)).append("\" href=\"").append(PhoneLogin.esc(shortcutUrl))
            .append("\">").append(T(lang, "sp_shortcut")).append("</a>")
        // Closes the in-browser login section.
        s.append("</details>")
        // Closes `#acc` and the step 1 card.
        s.append("</div></div>")  // #acc, karta

        // ── krok 2: PS5 ──
        s.append("<div class=\"card\" id=\"c2\"><h2 id=\"ps5h\">").append(PhoneLogin.esc(tr(lang, "sp_ps5_h").replace("%s", "…"))).append("</h2>")
        // Left empty here and filled by the script from `pair` and `multi`.
        s.append("<p id=\"pairst\" class=\"st wait\"></p>")
        // Shown while `pair` is 'busy'.
        s.append(wb("pairw"))
        // `%s` becomes "…" until the script substitutes the account name. Escaping happens before
        // the newline-to-`<br>` replacement, for the same reason as in `P`. The script redraws
        // these lines as text nodes.
        s.append("<p id=\"ps5how\">").append(PhoneLogin.esc(tr(lang, "sp_ps5_how").replace("%s", "…")).replace("\n", "<br>")).append("</p>")
        // Shown after a successful pairing. Clicking it sets `openPair` to bring the PIN form
        // back.
        s.append("<a href=\"#\" id=\"pairx\" class=\"muted\" style=\"display:none\">").append(T(lang, "sp_repair")).append("</a>")
        // `maxlength` 9 leaves room for one separator. The script strips every non-digit and sends
        // as soon as exactly 8 digits remain, so a value like "1234-5678" goes through.
        s.append("<input id=\"pin\" inputmode=\"numeric\" autocomplete=\"off\" maxlength=\"9\" placeholder=\"12345678\">")
        // Ignored while a pairing is busy. A 'NOACC' reply shows the need-account text, and any
        // other non-'OK' reply shows the bad-PIN text.
        s.append("<button id=\"pb\">").append(T(lang, "sp_pair_btn")).append("</button>")
        // The scan button carries the target as a `scanLink` wrapped by `intentLink`. The script
        // shows it only on Android while the PIN form is visible.
        if (target != null) {
            s.append("<a id=\"scan\" class=\"btn plain\" href=\"")
                .append(PhoneLogin.esc(intentLink(scanLink(target), apkUrl))).append("\">")
                .append(T(lang, "sp_scan")).append("</a>")
        }
        // The iOS hint is the counterpart to the scan button, shown only on non-Android browsers
        // while the PIN form is visible.
        s.append("<p id=\"scanios\" class=\"muted\">").append(T(lang, "sp_scan_ios")).append("</p>")
        // Holds the PIN step's error text.
        s.append("<p id=\"pm\" class=\"bad\"></p>")
        s.append("</div>")

        // ── krok 3: DeepL ──
        s.append("<div class=\"card\" id=\"c3\"><h2>").append(T(lang, "sp_3_h")).append("</h2>")
        // Filled by the script once a key is stored. It stays empty while none is.
        s.append("<p id=\"dlst\" class=\"st wait\"></p>")
        s.append(wb("dlw"))
        s.append("<a href=\"#\" id=\"dlx\" class=\"muted\" style=\"display:none\">").append(T(lang, "sp_change")).append("</a>")
        // Hidden once `deepl` is true unless the change link set `openDl`.
        s.append("<div id=\"dl\">")
        s.append("<a class=\"btn plain\" target=\"_blank\" rel=\"noopener\" href=\"").append(PhoneLogin.esc(signupUrl)).append("\">").append(T(lang, "dl_tv_1")).append("</a>")
        s.append("<a class=\"btn plain\" target=\"_blank\" rel=\"noopener\" href=\"").append(PhoneLogin.esc(keysUrl)).append("\">").append(T(lang, "dl_tv_2")).append("</a>")
        // An empty or whitespace-only key is not sent.
        s.append("<input id=\"dk\" autocomplete=\"off\" autocapitalize=\"off\" spellcheck=\"false\" placeholder=\"xxxxxxxx-xxxx-…\">")
        // Sends the trimmed key as `op=deepl`. Only 'OK' clears the field and the message.
        s.append("<button id=\"db\">").append(T(lang, "dl_tv_3")).append("</button>")
        s.append("<p id=\"dm\" class=\"bad\"></p>")
        s.append("</div></div>")
        // The settings card exists only with options. The script builds its selects from the `#o`
        // blob and the `web` field of each `op=info` reply.
        if (web != null) {
            s.append("<div class=\"card\" id=\"c4\"><h2>").append(T(lang, "web_h")).append("</h2>")
            s.append("<div id=\"set\"></div>")
            s.append("</div>")
            // `</` se escapuje, aby JSON neukončil <script>.
            val blob = WebSettings.optionsJson(web).replace("</", "<\\/")
            // `settings()` in the script does nothing when this block is absent or fails to parse.
            s.append("<script type=\"application/json\" id=\"o\">").append(blob).append("</script>")
        }
        // Shown when there is an account and `pair` is 'ok'. The translation-key step does not
        // affect it.
        s.append("<div class=\"card\" id=\"done\"><p class=\"st ok\">").append(T(lang, "sp_done")).append("</p></div>")

        // All texts the script needs, as a JSON block.
        s.append("<script type=\"application/json\" id=\"t\">")
        // The same `</` escaping as the options blob, since translated texts may contain it.
        s.append(json.replace("</", "<\\/"))
        s.append("</script>")
        // Footer link, opened in a new tab.
        s.append("<p class=\"muted\" style=\"text-align:center;margin-top:18px\"><a target=\"_blank\" rel=\"noopener\" ")
            .append("href=\"https://www.social.example/tvpage\">").append(T(lang, "fb_row"))
            .append("</a></p>")
        // The script runs at once, so it must come after every element it looks up by id.
        s.append(SCRIPT)
        // Closes the document.
        s.append("</main></body></html>")
        // Returns the whole page as one string.
        return s.toString()
    }

    /**
     * Pruh čekání — začíná schovaný (viz CSS `.wb`), JS ho ukazuje.
     */
    private fun wb(id: String) = "<div class=\"wb\" id=\"$id\"><i></i></div>"

    /**
     * Draws an address bar with a numbered mark and a callout labelled "2 · word" pointing at it.
     * Only `word` varies, and it is escaped before going into the SVG text.
     */
    private fun picture(word: String): String {
        // The same palette as the page CSS, so the drawing matches the cards.
        val accent = "#f2c14e"
        val panel = "#1b1f27"
        val bar = "#2a303b"
        val text = "#f2f2f2"
        val muted = "#9aa4ae"
        val b = StringBuilder()
        // The 320×150 viewBox scales with the width, capped at 420px.
        b.append("<svg viewBox=\"0 0 320 150\" width=\"100%\" role=\"img\" style=\"max-width:420px;display:block;margin:6px auto\">")
        b.append("<rect x=\"8\" y=\"8\" width=\"304\" height=\"134\" rx=\"16\" fill=\"").append(panel).append("\" stroke=\"#3a4250\" stroke-width=\"2\"/>")
        b.append("<rect x=\"22\" y=\"22\" width=\"276\" height=\"32\" rx=\"9\" fill=\"").append(bar).append("\" stroke=\"").append(accent).append("\" stroke-width=\"3\"/>")
        // Fixed sample address text, not built from any input.
        b.append("<text x=\"34\" y=\"43\" fill=\"").append(text).append("\" font-size=\"13\" font-family=\"system-ui,sans-serif\">…playstation.net/…/redirect?code=…</text>")
        b.append("<circle cx=\"262\" cy=\"38\" r=\"13\" fill=\"").append(accent).append("\" opacity=\".55\"/>")
        b.append("<text x=\"262\" y=\"43\" fill=\"#1a1405\" font-size=\"14\" font-weight=\"700\" text-anchor=\"middle\" font-family=\"system-ui,sans-serif\">1</text>")
        // The callout box sits below the bar, and the triangle on top points up at it.
        b.append("<rect x=\"170\" y=\"64\" width=\"120\" height=\"34\" rx=\"8\" fill=\"").append(text).append("\"/>")
        b.append("<path d=\"M222 64 l8 -8 l8 8 z\" fill=\"").append(text).append("\"/>")
        b.append("<text x=\"230\" y=\"86\" fill=\"#1a1405\" font-size=\"15\" font-weight=\"600\" text-anchor=\"middle\" font-family=\"system-ui,sans-serif\">2 · ").append(PhoneLogin.esc(word)).append("</text>")
        b.append("<text x=\"34\" y=\"126\" fill=\"").append(muted).append("\" font-size=\"16\" font-family=\"system-ui,sans-serif\">redirect</text>")
        b.append("</svg>")
        return b.toString()
    }

    /**
     * Polls `op=info` every 2000 ms, after each action and whenever the page becomes visible
     * again. `post` calls back with null on a non-200 reply or a network error. `settings()` skips
     * rebuilding while focus is inside `#set`, so the poll does not close an open select. A
     * current value not among the options gets a disabled dash entry. Game-dependent rows appear
     * only when the chosen game's flags are set. The key toggle row appears only when `deeplKey`
     * is present.
     */
    private const val SCRIPT = "<script>(function(){var P=location.pathname,T={};try{T=JSON.parse(document.getElementById('t').textContent)}catch(e){}function $(i){return document.getElementById(i)}function post(d,cb){var x=new XMLHttpRequest();x.open('POST',P);x.setRequestHeader('Content-Type','application/x-www-form-urlencoded');x.onload=function(){cb(x.status==200?x.responseText:null)};x.onerror=function(){cb(null)};x.send(d)}var android=/Android/i.test(navigator.userAgent);if(!android){if($('app'))$('app').style.display='none';if($('appmode'))$('appmode').style.display='none';if($('scan'))$('scan').style.display='none'}else{if($('app')&&$('web'))$('web').open=false;$('scanios').style.display='none'}var sc=$('sc');if(sc){if(android)sc.style.display='none';else sc.href=sc.getAttribute('data-base')+'?tv='+encodeURIComponent(location.protocol+'//'+location.host+P)}if($('webgo'))$('webgo').addEventListener('click',function(e){e.preventDefault();$('appmode').style.display='none';try{$('c1').scrollIntoView()}catch(x){}});var acc=null,busy=false,openAcc=false,openPair=false,openDl=false;var sending=false,waitAcc=0,dlBusy=false;function bar(id,on){var e=$(id);if(e)e.style.display=on?'block':'none'}function bars(){bar('accw',sending||(acc===null&&waitAcc&&new Date().getTime()-waitAcc<600000));bar('pairw',busy);bar('dlw',dlBusy)}function waitAccount(){waitAcc=new Date().getTime();bars()}function link(id,f){$(id).addEventListener('click',function(e){e.preventDefault();f();info()})}function st(id,txt,cls){var e=$(id);e.textContent=txt;e.className='st '+cls}function info(){post('op=info',function(r){var s=null;try{s=r&&JSON.parse(r)}catch(e){}$('off').style.display=s?'none':'block';if(!s)return;acc=s.acc;var name=acc||'?';if(acc!==null)waitAcc=0;if(acc!==null){st('accst',T.sp_acc_ok.replace('%s',name),'ok');$('acc').style.display=openAcc?'block':'none';$('accx').style.display=openAcc?'none':'inline'}else{st('accst',T.sp_acc_none,'wait');$('acc').style.display='block';$('accx').style.display='none'}$('ps5h').textContent=T.sp_ps5_h.replace('%s',name);$('ps5how').innerHTML='';var lines=T.sp_ps5_how.replace('%s',name).split('\\n');for(var i=0;i<lines.length;i++){if(i)$('ps5how').appendChild(document.createElement('br'));$('ps5how').appendChild(document.createTextNode(lines[i]))}busy=s.pair=='busy';$('pb').textContent=busy?T.sp_pair_busy:T.sp_pair_btn;bars();var pinOn=s.pair!='ok'||openPair;$('pin').style.display=pinOn?'block':'none';$('pb').style.display=pinOn?'block':'none';if($('scan'))$('scan').style.display=(pinOn&&android)?'block':'none';$('scanios').style.display=(pinOn&&!android)?'block':'none';$('pairx').style.display=(s.pair=='ok'&&!openPair)?'inline':'none';if(s.pair=='ok'){st('pairst',T.sp_pair_ok.replace('%s',s.ps5||'PS5'),'ok')}else{if(s.pair=='fail')st('pairst',s.multi?T.mp_multi:T.sp_pair_fail.replace('%s',name),'bad');else if(acc===null)st('pairst',T.sp_need_acc,'wait');else st('pairst','','wait')}if(s.deepl){st('dlst',T.sp_deepl_ok,'ok');$('dl').style.display=openDl?'block':'none';$('dlx').style.display=openDl?'none':'inline'}else{st('dlst','','wait');$('dl').style.display='block';$('dlx').style.display='none'}$('done').style.display=(acc!==null&&s.pair=='ok')?'block':'none';if(s.web){rows(s.web.rows);settings(s.web)}})}function rows(r){var b=$('rows');b.innerHTML='';for(var i=0;i<r.length;i++){var p=document.createElement('p');var d=document.createElement('span');d.className='dot';d.style.background=r[i][0]=='ok'?'#4ade80':r[i][0]=='pozor'?'#f2a03c':'#9aa4ae';p.appendChild(d);p.appendChild(document.createTextNode(r[i][1]));b.appendChild(p)}$('stav').style.display=r.length?'block':'none'}var O=null;try{O=JSON.parse($('o').textContent)}catch(e){}function settings(w){var c=$('set');if(!O||!c||c.contains(document.activeElement))return;c.innerHTML='';$('c4').style.display='block';function row(label,opts,cur,klic){var l=document.createElement('label');l.className='row';l.appendChild(document.createTextNode(label));var s=document.createElement('select'),hit=0;for(var i=0;i<opts.length;i++){var o=document.createElement('option');o.value=opts[i][0];o.textContent=opts[i][1];if(String(opts[i][0])==String(cur)){o.selected=true;hit=1}s.appendChild(o)}if(!hit){var x=document.createElement('option');x.value='';x.textContent='\u2013';x.selected=true;x.disabled=true;s.insertBefore(x,s.firstChild)}s.addEventListener('change',function(){post('op=web&klic='+klic+'&hodnota='+encodeURIComponent(s.value),function(){s.blur();info()})});l.appendChild(s);c.appendChild(l)}var yn=[['1',T.on],['0',T.off]],g=null,games=[],sizes=[],opac=[];for(var i=0;i<O.games.length;i++){games.push([O.games[i][0],O.games[i][1]]);if(O.games[i][0]==w.game)g=O.games[i]}for(i=0;i<O.sizes.length;i++)sizes.push([O.sizes[i],O.sizes[i]?String(O.sizes[i]):O.sizeGame]);for(i=0;i<O.opac.length;i++)opac.push([O.opac[i],O.opac[i]+' %']);row(T.l_lang,O.langs,w.lang,'lang');row(T.l_src_lang,O.srcs,w.src,'src');row(T.gp_profile,games,w.game,'game');row(T.l_size,sizes,w.velikost,'velikost');row(T.l_opacity,opac,w.pruhlednost,'pruhlednost');row(T.l_pos,O.pos,w.poloha,'poloha');row(T.l_original,yn,w.original?'1':'0','original');if(g&&g[2]){row(T.gp_prompts,yn,w.pokyny?'1':'0','pokyny');row(T.obj_row,yn,w.ukol?'1':'0','ukol')}if(g&&g[3])row(T.gp_menu,yn,w.menu?'1':'0','menu');if(w.deeplKey)row(T.dl_toggle,yn,w.deepl?'1':'0','deepl')}function sendUrl(){var v=$('u').value;if(v.indexOf('code=')<0){$('um').textContent=T.sp_bad_url;return}$('um').textContent=T.sp_sent;sending=true;bars();post('op=ucet&url='+encodeURIComponent(v),function(r){sending=false;bars();if(r=='OK'){openAcc=false;$('um').textContent='';$('u').value='';try{if(window.sonyTab)window.sonyTab.close()}catch(e){}}else $('um').textContent=T.sp_bad_url;info()})}$('ub').addEventListener('click',sendUrl);$('u').addEventListener('paste',function(){setTimeout(function(){if($('u').value.indexOf('code=')>=0)sendUrl()},80)});var l=$('l');l.addEventListener('click',function(e){var w=null;try{w=window.open(l.href,'_blank')}catch(x){}waitAccount();if(w){window.sonyTab=w;e.preventDefault()}});if($('app')){var al=$('app').getElementsByTagName('a');if(al.length)al[0].addEventListener('click',waitAccount)}document.addEventListener('visibilitychange',function(){if(!document.hidden){info();if(window.sonyTab&&acc===null){try{$('u').focus()}catch(e){}}}});function sendPin(){if(busy)return;var v=$('pin').value.replace(/[^0-9]/g,'');if(v.length!=8){$('pm').textContent=T.sp_bad_pin;return}$('pm').textContent='';busy=true;$('pb').textContent=T.sp_pair_busy;bars();post('op=kod&pin='+v,function(r){if(r=='NOACC')$('pm').textContent=T.sp_need_acc;else if(r!='OK')$('pm').textContent=T.sp_bad_pin;else{$('pin').value='';openPair=false}info()})}$('pb').addEventListener('click',sendPin);link('accx',function(){openAcc=true});link('pairx',function(){openPair=true});link('dlx',function(){openDl=true});$('pin').addEventListener('input',function(){if($('pin').value.replace(/[^0-9]/g,'').length==8)sendPin()});$('db').addEventListener('click',function(){var v=$('dk').value.trim();if(!v)return;$('dm').textContent=T.sp_sent;dlBusy=true;bars();post('op=deepl&key='+encodeURIComponent(v),function(r){dlBusy=false;bars();$('dm').textContent=r=='OK'?'':T.sp_deepl_bad;if(r=='OK'){$('dk').value='';openDl=false}info()})});var m=/[?&]u=([^&]+)/.exec(location.search);if(m){try{$('u').value=decodeURIComponent(m[1]);if(history.replaceState)history.replaceState(null,'',P)}catch(e){}if($('u').value.indexOf('code=')>=0)sendUrl()}info();setInterval(info,2000);})();</script>"
}
