// Stand-in for the DeepL API v2 (api-free.deepl.com for keys ending ":fx", api.deepl.com for the
// others): checks the "Authorization: DeepL-Auth-Key" key against the keys it was given, counts the
// characters translated against each key's limit (/v2/usage), answers 403 for an unknown key or the
// wrong host and 456 past the limit; /v2/translate gives one text per text sent, the text marked with
// the target language, e.g. "[CS] Hello." (no translation engine is served).
package standin

import org.json.JSONArray
import org.json.JSONObject

object DeeplStandIn {
    private class Account(val limit: Long, var count: Long = 0)

    private val accounts = HashMap<String, Account>()

    /** Accepts [key] with a character limit of [limit]; a key given again starts from zero. */
    @Synchronized fun allow(key: String, limit: Long = 500_000) { accounts[key] = Account(limit) }

    fun register() {
        StandIns.route("api-free.deepl.com") { answer(it, free = true) }
        StandIns.route("api.deepl.com") { answer(it, free = false) }
    }

    @Synchronized private fun answer(call: StandIns.Call, free: Boolean): StandIns.Reply {
        val key = call.headers["authorization"].orEmpty().removePrefix("DeepL-Auth-Key ").trim()
        val acc = accounts[key]
        if (acc == null || key.endsWith(":fx") != free) return StandIns.Reply(403, """{"message":"Authorization failed"}""")
        return when ("${call.method} ${call.path}") {
            "GET /v2/usage" -> StandIns.Reply(200, JSONObject().put("character_count", acc.count).put("character_limit", acc.limit).toString())
            "POST /v2/translate" -> {
                val req = JSONObject(String(call.body, Charsets.UTF_8))
                val texts = req.getJSONArray("text").let { a -> List(a.length()) { a.getString(it) } }
                val target = req.getString("target_lang")
                val chars = texts.sumOf { it.codePointCount(0, it.length).toLong() }
                if (acc.count + chars > acc.limit) return StandIns.Reply(456, """{"message":"Quota exceeded"}""")
                acc.count += chars
                val out = JSONArray()
                texts.forEach { out.put(JSONObject().put("detected_source_language", req.optString("source_lang", "EN")).put("text", "[$target] $it")) }
                StandIns.Reply(200, JSONObject().put("translations", out).toString())
            }
            else -> StandIns.Reply(404, """{"message":"Not found"}""")
        }
    }
}
