/*
 * Renders a complete, self-contained HTML page for entering a DeepL key, with an inline dark
 * stylesheet and no external assets, in the language given by lang. The state picks the body: DONE
 * shows a success line with an optional detail, GONE shows only an error, and every other state
 * shows the entry form, with an error line first for BAD_SHAPE and REJECTED. Translated texts, the
 * detail and the form target all pass through PhoneLogin.esc before being appended. The result is
 * returned as one string, and nothing is kept between calls.
 */
package cz.cyranix.core

/** HTML stránka pro zadání klíče DeepL (texty escapované přes PhoneLogin.esc). */
object DeeplPage {
    enum class State { ASK, BAD_SHAPE, REJECTED, DONE, GONE }

    fun page(lang: Lang, state: State, path: String, detail: String? = null): String {
        // Every label comes from I18n.t for the page language and is escaped here, so no call site
        // appends raw translated text.
        fun sl(k: String): String = PhoneLogin.esc(I18n.t(lang, k))
        val b = StringBuilder()
        b.append("<!doctype html><html lang=\"").append(lang.code).append("\"><head>")
        b.append("<meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">")
        b.append("<title>CyraNix</title><style>")
        b.append("body{margin:0;background:#0e1014;color:#f2f2f2;font:17px/1.45 system-ui,sans-serif}")
        b.append("main{max-width:34em;margin:0 auto;padding:18px 16px 44px}")
        b.append("h1{font-size:24px;margin:6px 0 4px}p{margin:8px 0}")
        b.append(".muted{color:#9aa4ae;font-size:15px}.ok{color:#4ade80;font-size:20px;font-weight:600}")
        b.append(".bad{color:#ef4444;font-weight:600}")
        b.append("a.btn,button{display:block;width:100%;box-sizing:border-box;text-align:center;")
        b.append("background:#f2c14e;color:#1a1405;font:600 18px system-ui,sans-serif;border:0;")
        b.append("border-radius:12px;padding:14px;margin:12px 0 4px;text-decoration:none}")
        b.append("a.btn{background:#2a303b;color:#f2f2f2}")
        b.append(".card{background:#1b1f27;border-radius:14px;padding:14px 16px;margin:10px 0}")
        b.append("input{width:100%;box-sizing:border-box;font-size:16px;padding:13px;border-radius:12px;")
        b.append("border:2px solid #3a4250;background:#0e1014;color:#f2f2f2;margin-top:6px}")
        b.append("</style></head><body><main>")
        b.append("<h1>CyraNix · DeepL</h1>")
        when (state) {
            State.DONE -> {
                b.append("<p class=\"ok\">").append(sl("dl_w_ok")).append("</p>")
                // A null detail adds nothing, leaving only the success line.
                b.append(if (detail == null) "" else "<p>${PhoneLogin.esc(detail)}</p>")
            }
            State.GONE -> b.append("<p class=\"bad\">").append(sl("wp_gone")).append("</p>")
            else -> {
                if (state == State.BAD_SHAPE) b.append("<p class=\"bad\">").append(sl("dl_e_shape")).append("</p>")
                // A REJECTED page shows the caller's detail when one is given, escaped like the
                // labels, and falls back to the generic bad-key text only when detail is null.
                if (state == State.REJECTED) b.append("<p class=\"bad\">")
                    .append(if (detail == null) sl("dl_p_bad_key") else PhoneLogin.esc(detail)).append("</p>")
                b.append("<div class=\"card\"><p><b>").append(sl("dl_s1")).append("</b></p>")
                b.append("<a class=\"btn\" target=\"_blank\" rel=\"noopener\" href=\"")
                    .append(PhoneLogin.esc("https://www.deepl.com/pro#api")).append("\">")
                    .append(sl("dl_open")).append("</a>")
                b.append("<p class=\"muted\">").append(sl("dl_howto")).append("</p></div>")
                b.append("<div class=\"card\"><p><b>").append(sl("dl_s2")).append("</b></p>")
                b.append("<a class=\"btn\" target=\"_blank\" rel=\"noopener\" href=\"")
                    .append(PhoneLogin.esc("https://www.deepl.com/your-account/keys")).append("\">")
                    .append(sl("dl_keys_open")).append("</a>")
                b.append("<p class=\"muted\">").append(sl("dl_keys_hint")).append("</p></div>")
                b.append("<p><b>").append(sl("dl_s3_here")).append("</b></p>")
                // The form posts to the caller-supplied path, escaped because it sits inside an
                // attribute value.
                b.append("<form method=\"post\" action=\"").append(PhoneLogin.esc(path)).append("\">")
                // The key is submitted as the field named "key", and the browser is asked not to
                // autocomplete, capitalize, correct or spellcheck the typed value.
                b.append("<input name=\"key\" autocomplete=\"off\" autocapitalize=\"off\" autocorrect=\"off\"")
                b.append(" spellcheck=\"false\" placeholder=\"xxxxxxxx-xxxx-…\">")
                b.append("<button type=\"submit\">").append(sl("dl_w_send")).append("</button></form>")
                b.append("<p class=\"muted\">").append(sl("dl_privacy")).append("</p>")
            }
        }
        b.append("</main></body></html>")
        return b.toString()
    }
}
