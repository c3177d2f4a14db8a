package cz.cyranix.core

import java.net.URLDecoder
import java.security.SecureRandom
import java.util.Random
import kotlin.text.Charsets

/**
 * Pure logic of the sharing link: codes, lifetime, request routing, report
 * rendering, and the HTTP/1.1 response format. Nothing here touches a socket
 * or Android.
 */
object LogShare {

    /** Port the report service listens on. */
    const val PORT = 8789

    /** A shared link stays usable for two hours. */
    const val DURATION_MS = 2L * 60 * 60 * 1000

    /** Wrong codes one peer may make before being cut off. */
    const val MAX_WRONG = 30

    /** Code alphabet: no lookalikes 0/o or 1/i/l. */
    private const val CODE_CHARS = "abcdefghjkmnpqrstuvwxyz23456789"

    /** What one request may ask for; an unknown path is NOT_FOUND. A known
     *  path still needs the shared code (see [sameCode]). */
    enum class Route { TEXT, JSON, PAGE, DOWNLOAD, IMAGE, BATCHES, BATCH,
        BAD_CODE, NOT_FOUND, BAD_METHOD, BAD_REQUEST }

    /** A fresh random code (~29.7 bits): 6 of the 31 [CODE_CHARS]. */
    fun newCode(random: Random = SecureRandom()): String =
        (1..6).map { CODE_CHARS[random.nextInt(CODE_CHARS.length)] }.joinToString("")

    /** Between 6 and 16 characters, all from [CODE_CHARS]. */
    fun validCode(k: String?): Boolean = k != null &&
        k.length in 6..16 && k.all { it in CODE_CHARS }

    /** Secrets need a constant-time comparison. */
    fun sameCode(a: String?, b: String?): Boolean =
        a != null && b != null && a.length == b.length &&
            a.indices.fold(0) { acc, i -> acc or (a[i].code xor b[i].code) } == 0

    /** Classify `<METHOD> <target> HTTP/...`; anything but a well-formed GET of a
     *  known path — or one without the shared [code] — is rejected. */
    fun route(requestLine: String, code: String): Route {
        val parts = requestLine.trim().split(' ')
        if (parts.size != 3 || !parts[2].startsWith("HTTP/")) return Route.BAD_REQUEST
        if (parts[0] != "GET") return Route.BAD_METHOD
        val target = parts[1]
        val base = target.substringBefore('?').substringBefore('#')
        val r = when (base) {
            "/zaznam" -> Route.TEXT
            "/zaznam.txt" -> Route.TEXT
            "/zaznam.json" -> Route.JSON
            "/hlaseni" -> Route.PAGE
            "/hlaseni.txt" -> Route.DOWNLOAD
            "/snimek.jpg" -> Route.IMAGE
            "/davky" -> Route.BATCHES
            "/davka" -> Route.BATCH
            "/davka.zip" -> Route.BATCH
            else -> return Route.NOT_FOUND
        }
        return if (sameCode(query(target)["k"], code)) r else Route.BAD_CODE
    }

    /** The query string of a target as a map; entries without a name are dropped,
     *  values that fail to decode become "". */
    fun query(target: String): Map<String, String> =
        target.substringAfter('?', "").substringBefore('#').takeIf { it.isNotEmpty() }?.split('&')
            ?.mapNotNull {
                val name = it.substringBefore('=')
                name.takeIf { n -> n.isNotEmpty() }?.let { n ->
                    n to runCatching { URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
                        .getOrDefault("")
                }
            }?.toMap().orEmpty()

    /** Whether [host] may talk to the report port at all: the IPv6 loopback,
     *  the listed addresses, or an address of the home network. */
    fun allowedPeer(host: String?): Boolean =
        host != null && (host == "127.0.0.1" || host == "::1" ||
            host == "0:0:0:0:0:0:0:1" || PhoneLogin.isHomeAddress(host.removePrefix("::ffff:")))

    /** Milliseconds the link still works at [now], given it expires at
     *  [until]; never negative. */
    fun remainingMs(until: Long, now: Long): Long = (until - now).coerceAtLeast(0)

    /** Whole minutes left, rounded up. */
    fun minutesLeft(until: Long, now: Long): Long = (remainingMs(until, now) + 59_999) / 60_000

    /** The report URL; [json] selects the machine-readable variant. */
    fun url(ip: String, port: Int, code: String, json: Boolean = false): String =
        "http://$ip:$port/zaznam${if (json) ".json" else ""}?k=$code"

    /** The short page (`/hlaseni`) — readable text plus a download button. */
    fun pageUrl(ip: String, port: Int, code: String): String =
        "http://$ip:$port/hlaseni?k=$code"

    /** The TXT report file's name from a report's timestamp: only digits and
     *  dashes of the stamp are kept, at most 20 of them. */
    fun fileName(stamp: String): String =
        "cyranix-hlaseni-" + stamp.filter { it.isDigit() || it == '-' }.take(20) + ".txt"

    private fun html(s: String) =
        s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    /** The report page: the report inline plus a download button offering the
     *  .txt file. */
    fun page(text: String, code: String, file: String, lang: Lang): String {
        val cs = lang == Lang.CS || lang == Lang.SK
        val title = if (cs) "Hlášení ReCaptionu" else "CyraNix report"
        val how = if (cs)
            "1. Stáhni soubor tlačítkem níž. 2. Pošli ho autorovi aplikace (Messenger, WhatsApp, e-mail – v iPhonu ze Souborů → Stažené, v Androidu ze Stažených). Hesla, klíče ani číslo účtu v něm nejsou."
        else
            "1. Download the file with the button below. 2. Send it to the app author (Messenger, WhatsApp, e-mail – on iPhone from Files → Downloads, on Android from Downloads). It contains no passwords, keys or account numbers."
        val btn = if (cs) "Stáhnout hlášení" else "Download the report"
        return ("<!doctype html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" " +
            "content=\"width=device-width,initial-scale=1\"><title>${html(title)}</title><style>" +
            "body{font-family:sans-serif;background:#0E1014;color:#E9E6DF;margin:0;padding:16px}" +
            "h1{color:#F2C14E;font-size:22px}a.b{display:block;text-align:center;" +
            "background:#F2C14E;color:#0E1014;font-weight:bold;padding:16px;border-radius:10px;" +
            "text-decoration:none;font-size:18px;margin:16px 0}pre{white-space:pre-wrap;" +
            "word-break:break-word;font-size:11px;background:#1A1D23;padding:10px;" +
            "border-radius:8px}</style></head><body><h1>${html(title)}</h1><p>${html(how)}</p>" +
            "<a class=\"b\" href=\"/hlaseni.txt?k=${html(code)}\" download=\"${html(file)}\">" +
            "${html(btn)}</a><pre>${html(text)}</pre></body></html>")
    }

    // ---- Rendering of an extracted entry set ----

    /** The plain-text report, passed through [Redact.clean]. */
    fun text(parts: List<Pair<String, String>>, secrets: Collection<String> = emptyList()) =
        Redact.clean(parts.joinToString("\n\n") { (name, t) -> "=== $name ===\n${t.trimEnd()}" } + "\n", secrets)

    /** The machine-readable report: `{"oddily":[{"nazev":…,"text":…}]}`. */
    fun json(parts: List<Pair<String, String>>, secrets: Collection<String> = emptyList()) =
        parts.joinToString(",", "{\"oddily\":[", "]}") {
            "{\"nazev\":${TvSender.json(it.first)},\"text\":${TvSender.json(Redact.clean(it.second, secrets))}}"
        }

    /** A raw JPEG response with its own header block — the one place bytes, not
     *  text, are served ([response] is text-only). */
    fun jpeg(bytes: ByteArray): ByteArray {
        val head = "HTTP/1.1 200 OK\r\nContent-Type: image/jpeg\r\nContent-Length: ${bytes.size}\r\n" +
            "Cache-Control: no-store\r\nX-Content-Type-Options: nosniff\r\nConnection: close\r\n\r\n"
        return head.toByteArray(Charsets.US_ASCII) + bytes
    }

    /** A complete response with its own header block (byte-counted body).
     *  [download] serves the body as a file download of that name. */
    fun response(status: Int, body: String, json: Boolean = false, htmlPage: Boolean = false,
                 download: String? = null): ByteArray {
        val bytes = body.toByteArray(Charsets.UTF_8)
        val reason = when (status) {
            200 -> ""; 400 -> "Bad Request"; 403 -> "Forbidden"
            404 -> "Not Found"; 405 -> "Method Not Allowed"; else -> "Error"
        }
        val type = download?.let { "application/octet-stream" }
            ?: if (json) "application/json" else if (htmlPage) "text/html" else "text/plain"
        val disp = download?.let { "Content-Disposition: attachment; filename=\"$it\"\r\n" } ?: ""
        val head = "HTTP/1.1 $status $reason\r\n" +
            "Content-Type: $type; charset=utf-8\r\n" +
            disp +
            "Content-Length: ${bytes.size}\r\n" +
            "Cache-Control: no-store\r\n" +
            "X-Content-Type-Options: nosniff\r\n" +
            "Connection: close\r\n\r\n"
        return head.toByteArray(Charsets.US_ASCII) + bytes
    }

    /** True while the shared link still works at [now]: [until] lies in the
     *  future and at most [DURATION_MS] away, so a bad clock cannot stretch it. */
    fun active(until: Long, now: Long): Boolean =
        until > now && until - now <= DURATION_MS
}
