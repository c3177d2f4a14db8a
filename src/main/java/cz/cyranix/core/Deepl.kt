package cz.cyranix.core

/**
 * DeepL API v2 without the network: addresses, headers, request bodies, reply parsing,
 * status codes and key shapes.
 */
object Deepl {
    /** Host for free keys (ending in ":fx"). */
    const val FREE_BASE = "https://api-free.deepl.com"
    /** Host for paid keys. */
    const val PRO_BASE = "https://api.deepl.com"

    /** What went wrong; the text for the user is I18n "dl_p_" + the lowercase name. */
    enum class Problem { BAD_KEY, BAD_REPLY, NETWORK, QUOTA, RATE, SERVER }

    /** Whether an answer replaced the shown offline text (see [DeeplStats.answer]). */
    enum class Swap { YES, LATE, SAME, STALE }

    /** Characters still free and the account's limit. */
    data class Usage(val left: Long, val limit: Long)

    enum class KeyKind { FREE, PRO }

    // Target languages the text API takes, as the app's own codes in upper case.
    private val TARGETS = setOf(
        "BG", "CS", "DA", "DE", "EL", "ES", "ET", "FI", "FR", "HU", "ID", "IT", "LT", "LV",
        "NB", "NL", "PL", "RO", "SK", "SL", "SV", "TR", "UK",
    )

    // UUID with an optional ":fx" suffix for free keys.
    private val KEY_RX = Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}(:fx)?")

    /** DeepL's target_lang for [lang], or null when DeepL can't translate into it. */
    fun target(lang: Lang): String? = lang.code.uppercase().takeIf { it in TARGETS }

    /**
     * The text sent for one segment: the glossary's [prepared] form (standardized, terms
     * already replaced) with the names written back, since the reply is used as it comes.
     */
    fun source(body: String, prepared: OfflinePrep.Prepared?): String {
        if (prepared == null) return body
        // finish() gives null only when the text itself held a stray "[n]"; the plain form is sent then.
        return OfflinePrep.finish(prepared, prepared.protectedText) ?: prepared.plain
    }

    private fun base(key: String): String = if (key.endsWith(":fx")) FREE_BASE else PRO_BASE

    fun translateUrl(key: String): String = Hosts.url(base(key) + "/v2/translate")

    fun usageUrl(key: String): String = Hosts.url(base(key) + "/v2/usage")

    fun authHeader(key: String): String = "DeepL-Auth-Key $key"

    /** JSON body of POST /v2/translate. */
    fun requestJson(sources: List<String>, target: String, source: String): String =
        sources.joinToString(",", "{\"text\":[", "],") { str(it) } +
            "\"target_lang\":" + str(target) + ",\"source_lang\":" + str(source) + "}"

    /** The problem an HTTP status stands for; null for success. */
    fun problemFor(code: Int): Problem? = when (code) {
        in 200..299 -> null
        401, 403 -> Problem.BAD_KEY
        456 -> Problem.QUOTA
        429, 529 -> Problem.RATE
        in 500..599 -> Problem.SERVER
        else -> Problem.BAD_REPLY
    }

    /** The texts of a translate reply, in order; null unless it holds exactly [count] of them. */
    fun parseTranslations(reply: String, count: Int): List<String>? {
        val list = MiniJson.obj(reply)?.get("translations") as? List<*> ?: return null
        if (list.size != count) return null
        return list.map { (it as? Map<*, *>)?.get("text") as? String ?: return null }
    }

    /** Usage from a /v2/usage reply, or null when either number is missing. */
    fun parseUsage(reply: String): Usage? {
        val doc = MiniJson.obj(reply) ?: return null
        val count = (doc["character_count"] as? Number)?.toLong() ?: return null
        val limit = (doc["character_limit"] as? Number)?.toLong() ?: return null
        return Usage((limit - count).coerceAtLeast(0), limit)
    }

    /** Characters DeepL counts for [sources]. */
    fun billedChars(sources: List<String>): Int = sources.sumOf { it.codePointCount(0, it.length) }

    /** Event-log line of one answer. */
    fun logLine(ms: Long, cause: String, chars: Int): String = "DEEPL|$cause|${ms}ms|znaku=$chars"

    /** The pasted key without spaces, line breaks and invisible characters. */
    fun cleanKey(raw: String?): String =
        raw?.filterNot { it.isWhitespace() || it in "\u200B\u200C\u200D\u2060\uFEFF" }.orEmpty()

    /** FREE or PRO by the key's shape; null when [key] doesn't look like a DeepL key. */
    fun keyKind(key: String): KeyKind? {
        val m = KEY_RX.matchEntire(key) ?: return null
        return if (m.groupValues[1].isEmpty()) KeyKind.PRO else KeyKind.FREE
    }

    private fun str(s: String) = RemoteSetup.json(s)
}
