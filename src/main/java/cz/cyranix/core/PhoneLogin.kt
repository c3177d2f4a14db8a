package cz.cyranix.core

import java.net.URLDecoder
import java.net.URLEncoder
import java.security.SecureRandom

/**
 * Pure logic of the phone login: secret path keys, HTTP request parsing and
 * responses, the login pages, saved accounts and the app links. Nothing here
 * touches a socket or Android.
 */
object PhoneLogin {

    /** Where the phone reaches the TV's page: home address, port and secret key. */
    data class Target(val host: String, val port: Int, val key: String)

    /** A PlayStation account: base64 account id and the shown name. */
    data class Account(val id: String, val name: String)

    /** Login page states: the form, a bad address, done, and a stale link. */
    enum class Page { ASK, BAD, DONE, GONE }

    /** Key alphabet: URL-safe without escaping. */
    private const val KEY_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"

    /** Characters of one [newKey] (~71 bits). */
    private const val KEY_LEN = 12

    /** Longest kept account name. */
    private const val NAME_MAX = 40

    private val random = SecureRandom()

    /** A fresh random key of [KEY_LEN] characters. */
    fun newKey(): String = (1..KEY_LEN).map { KEY_CHARS[random.nextInt(KEY_CHARS.length)] }.joinToString("")

    /** One or two [newKey] lengths, all from the key alphabet. */
    fun validKey(key: String?): Boolean = key != null &&
        (key.length == KEY_LEN || key.length == 2 * KEY_LEN) && key.all { it in KEY_CHARS }

    /** The secret path of the page. */
    fun path(key: String): String = "/p/$key"

    /** The page address for the phone. */
    fun pageUrl(t: Target): String = "http://${t.host}:${t.port}${path(t.key)}"

    /** `<METHOD> <target> HTTP/...` as (method, path without query or fragment), else null. */
    fun requestLine(line: String): Pair<String, String>? {
        val parts = line.trim().split(' ')
        if (parts.size != 3 || !parts[2].startsWith("HTTP/")) return null
        return parts[0] to parts[1].substringBefore('?').substringBefore('#')
    }

    /** The Content-Length of the header lines; 0 when missing or unreadable. */
    fun contentLength(headers: List<String>): Int =
        headers.firstOrNull { it.substringBefore(':').trim().equals("Content-Length", ignoreCase = true) }
            ?.substringAfter(':')?.trim()?.toIntOrNull()?.coerceAtLeast(0) ?: 0

    /** A URL-encoded form (`a=1&b=2`) as a map; entries without a name are dropped,
     *  values that fail to decode become "". */
    fun parseForm(s: String): Map<String, String> =
        s.split('&').mapNotNull {
            val name = decode(it.substringBefore('='))
            name.takeIf { n -> n.isNotEmpty() }?.let { n -> n to decode(it.substringAfter('=', "")) }
        }.toMap()

    private fun decode(s: String): String =
        runCatching { URLDecoder.decode(s, "UTF-8") }.getOrDefault("")

    /** [fields] as a URL-encoded form body. */
    fun form(fields: Map<String, String>): String =
        fields.entries.joinToString("&") {
            URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8")
        }

    /** A complete response with its own header block; [html] selects text/html over text/plain. */
    fun response(status: Int, body: String, html: Boolean = true): ByteArray {
        val bytes = body.toByteArray(Charsets.UTF_8)
        val reason = when (status) {
            200 -> "OK"; 400 -> "Bad Request"; 404 -> "Not Found"
            405 -> "Method Not Allowed"; else -> "Error"
        }
        val head = "HTTP/1.1 $status $reason\r\n" +
            "Content-Type: ${if (html) "text/html" else "text/plain"}; charset=utf-8\r\n" +
            "Content-Length: ${bytes.size}\r\n" +
            "Cache-Control: no-store\r\n" +
            "X-Content-Type-Options: nosniff\r\n" +
            "Connection: close\r\n\r\n"
        return head.toByteArray(Charsets.US_ASCII) + bytes
    }

    /** HTML escaping for text and attribute values. */
    fun esc(s: String): String =
        s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            .replace("\"", "&quot;").replace("'", "&#39;")

    /** A private IPv4 address (10/8, 172.16/12, 192.168/16) or this device's loopback (127/8),
     *  in four numeric octets. */
    fun isHomeAddress(host: String?): Boolean {
        val p = host?.split('.') ?: return false
        if (p.size != 4 || p.any { it.isEmpty() || it.length > 3 || !it.all(Char::isDigit) }) return false
        val o = p.map { it.toInt() }
        if (o.any { it > 255 }) return false
        return o[0] == 10 || o[0] == 127 || (o[0] == 172 && o[1] in 16..31) || (o[0] == 192 && o[1] == 168)
    }

    /** An account from a form: the id must be an account id ([Ps5.parseAccountId]); it is
     *  kept in base64 and the name is cleaned. */
    fun cleanAccount(account: String?, name: String?): Account? {
        val id = Ps5.parseAccountId(account ?: return null) ?: return null
        return Account(Ps5.accountIdToBase64(id), cleanName(name))
    }

    /** No control characters, single spaces, at most [NAME_MAX] characters; idempotent. */
    fun cleanName(name: String?): String =
        (name ?: "").map { if (it.isISOControl() || it.isWhitespace()) ' ' else it }.joinToString("")
            .split(' ').filter { it.isNotEmpty() }.joinToString(" ")
            .take(NAME_MAX).trim()

    /** Saved accounts: one `id<TAB>name` a line; bad lines and repeated ids are dropped. */
    fun parseAccounts(s: String?): List<Account> =
        (s ?: "").lines().mapNotNull { cleanAccount(it.substringBefore('\t'), it.substringAfter('\t', "")) }
            .distinctBy { it.id }

    fun serializeAccounts(list: List<Account>): String =
        list.joinToString("\n") { it.id + "\t" + cleanName(it.name) }

    /** [a] first, replacing an entry with the same id. */
    fun withAccount(list: List<Account>, a: Account): List<Account> =
        listOf(a) + list.filter { it.id != a.id }

    fun withoutAccount(list: List<Account>, id: String): List<Account> = list.filter { it.id != id }

    // ── app link: cyranix://ucet?h=…&p=…&k=…&l=…&s=1 ──

    private const val APP_LINK = "cyranix://ucet?"

    /** The app link for [t]; `s=1` marks a link from the user's own TV. */
    private fun appLink(t: Target, lang: Lang): String =
        APP_LINK + form(mapOf("h" to t.host, "p" to t.port.toString(), "k" to t.key, "l" to lang.code, "s" to "1"))

    /** The `intent://` form of the app link (as SetupPage.intentLink); without the app the
     *  browser goes to [apkUrl]. */
    fun appIntentLink(target: Target, lang: Lang, apkUrl: String): String =
        "intent://" + appLink(target, lang).removePrefix("cyranix://") +
            "#Intent;scheme=cyranix;package=cz.cyranix" +
            ";S.browser_fallback_url=" + URLEncoder.encode(apkUrl, "UTF-8") + ";end"

    private fun appParams(data: String?): Map<String, String>? {
        val q = data?.trim() ?: return null
        if (!q.startsWith(APP_LINK)) return null
        return parseForm(q.substringAfter('?').substringBefore('#'))
    }

    /** The target of an app link; only a home address, a valid port and a valid key pass. */
    fun parseAppLink(data: String?): Target? {
        val p = appParams(data) ?: return null
        val host = p["h"] ?: return null
        val port = p["p"]?.toIntOrNull() ?: return null
        val key = p["k"] ?: return null
        if (!isHomeAddress(host) || port !in 1..65535 || !validKey(key)) return null
        return Target(host, port, key)
    }

    fun selfFromAppLink(data: String?): Boolean = appParams(data)?.get("s") == "1"

    /** The UI language named by the link, or null. */
    fun langFromAppLink(data: String?): Lang? = Lang.ui(appParams(data)?.get("l"))

    // ── login page ──

    /**
     * The login page in [state]. ASK and BAD offer the app (with a [target]) and the browser
     * sign-in form, which posts the copied address as `url` to the page's own path.
     */
    fun page(lang: Lang, state: Page, key: String, target: Target?, loginUrl: String, apkUrl: String): String {
        fun t(k: String) = esc(I18n.t(lang, k))
        fun p(k: String) = t(k).replace("\n", "<br>")
        val b = StringBuilder()
        b.append("<!doctype html><html lang=\"").append(lang.code).append("\"><head>")
        b.append("<meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">")
        b.append("<title>CyraNix</title><style>")
        b.append("body{margin:0;background:#0e1014;color:#f2f2f2;font:17px/1.45 system-ui,sans-serif}")
        b.append("main{max-width:34em;margin:0 auto;padding:18px 16px 44px}")
        b.append("h1{font-size:24px;margin:6px 0 4px}h2{font-size:18px;margin:0 0 6px}p{margin:8px 0}")
        b.append(".muted{color:#9aa4ae;font-size:15px}.ok{color:#4ade80;font-size:20px;font-weight:600}")
        b.append(".bad{color:#ef4444;font-weight:600}")
        b.append(".card{background:#1b1f27;border-radius:14px;padding:14px 16px;margin:10px 0}")
        b.append("a.btn,button{display:block;width:100%;box-sizing:border-box;text-align:center;")
        b.append("background:#f2c14e;color:#1a1405;font:600 18px system-ui,sans-serif;border:0;")
        b.append("border-radius:12px;padding:14px;margin:12px 0 4px;text-decoration:none}")
        b.append("a.btn.plain{background:#2a303b;color:#f2f2f2}")
        b.append("input{width:100%;box-sizing:border-box;font-size:16px;padding:13px;border-radius:12px;")
        b.append("border:2px solid #3a4250;background:#0e1014;color:#f2f2f2;margin-top:6px}")
        b.append("</style></head><body><main><h1>CyraNix</h1>")
        when (state) {
            Page.DONE -> b.append("<p class=\"ok\">").append(t("wp_ok")).append("</p>")
            Page.GONE -> b.append("<p class=\"bad\">").append(t("wp_gone")).append("</p>")
            else -> {
                if (state == Page.BAD) b.append("<p class=\"bad\">").append(t("wp_bad")).append("</p>")
                if (target != null) {
                    b.append("<div class=\"card\"><h2>").append(t("wp_easy_h")).append("</h2>")
                    b.append("<p>").append(p("wp_app_text")).append("</p>")
                    b.append("<a class=\"btn\" href=\"").append(esc(appIntentLink(target, lang, apkUrl))).append("\">")
                        .append(t("wp_app_btn")).append("</a>")
                    b.append("<p class=\"muted\">").append(p("wp_app_inst")).append("</p>")
                    b.append("<a class=\"btn plain\" href=\"").append(esc(apkUrl)).append("\">")
                        .append(t("wp_app_get")).append("</a></div>")
                }
                b.append("<div class=\"card\"><h2>").append(t("wp_web_h")).append("</h2>")
                b.append("<p>").append(p("wp_1")).append("</p>")
                b.append("<a class=\"btn plain\" target=\"_blank\" rel=\"noopener\" href=\"").append(esc(loginUrl))
                    .append("\">").append(t("wp_login_btn")).append("</a>")
                b.append("<p>").append(p("wp_2")).append("</p>")
                b.append("<p>").append(p("wp_3")).append("</p>")
                b.append("<form method=\"post\" action=\"").append(esc(path(key))).append("\">")
                b.append("<input name=\"url\" autocomplete=\"off\" autocapitalize=\"off\" spellcheck=\"false\"")
                b.append(" placeholder=\"https://…/redirect?code=…\">")
                b.append("<button type=\"submit\">").append(t("wp_send")).append("</button></form></div>")
            }
        }
        b.append("</main></body></html>")
        return b.toString()
    }
}
