// PSN sign-in stand-in (a plain sign-in service): answers for auth.api.sonyentertainmentnetwork.com.
// /2.0/oauth/authorize signs in the user named by `user` and hands back the redirect address with
// a one-time code; /2.0/oauth/token trades that code (same client, same redirect) for an access
// token; /2.0/oauth/token/<token> tells the user info (decimal user_id, online_id) of a token.
package standin

import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

object PsnStandIn {
    private class Grant(val user: String, val client: String, val redirect: String)

    private val codes = HashMap<String, Grant>()
    private val tokens = HashMap<String, String>()
    private val random = SecureRandom()

    fun register() = StandIns.route("auth.api.sonyentertainmentnetwork.com") { c -> synchronized(this) { answer(c) } }

    private fun answer(c: StandIns.Call): StandIns.Reply {
        val q = form(c.query)
        return when {
            c.method == "GET" && c.path == "/2.0/oauth/authorize" -> {
                val user = q["user"]; val client = q["client_id"]; val redirect = q["redirect_uri"]
                if (q["response_type"] != "code" || user.isNullOrBlank() || client.isNullOrEmpty() || redirect.isNullOrEmpty())
                    return StandIns.Reply(400, "{\"error\":\"invalid_request\"}")
                val code = secret()
                codes[code] = Grant(user, client, redirect)
                StandIns.Reply(200, "$redirect?code=$code", "text/plain")
            }
            c.method == "POST" && c.path == "/2.0/oauth/token" -> {
                val f = form(String(c.body, Charsets.UTF_8))
                val g = codes.remove(f["code"] ?: "")
                if (f["grant_type"] != "authorization_code" || g == null || g.client != client(c) || g.redirect != f["redirect_uri"])
                    return StandIns.Reply(400, "{\"error\":\"invalid_grant\"}")
                val token = secret()
                tokens[token] = g.user
                StandIns.Reply(200, "{\"access_token\":\"$token\",\"token_type\":\"bearer\",\"expires_in\":3600}")
            }
            c.method == "GET" && c.path.startsWith("/2.0/oauth/token/") && client(c) != null -> {
                val user = tokens[c.path.removePrefix("/2.0/oauth/token/")]
                    ?: return StandIns.Reply(404, "{\"error\":\"invalid_token\"}")
                StandIns.Reply(200, "{\"user_id\":\"${userId(user)}\",\"online_id\":\"$user\",\"scopes\":\"psn:clientapp\"}")
            }
            else -> StandIns.Reply(404, "{\"error\":\"not_found\"}")
        }
    }

    /** The client id of a Basic authorization header, or null. */
    private fun client(c: StandIns.Call): String? = c.headers["authorization"]?.removePrefix("Basic ")
        ?.let { runCatching { String(Base64.getDecoder().decode(it)) }.getOrNull() }
        ?.substringBefore(':', "")?.takeIf { it.isNotEmpty() }

    /** A user's account number: the first eight bytes of the SHA-256 of the name, unsigned decimal. */
    private fun userId(user: String): String =
        MessageDigest.getInstance("SHA-256").digest(user.toByteArray()).take(8)
            .fold(0UL) { acc, b -> (acc shl 8) or b.toUByte().toULong() }.toString()

    private fun secret(): String = ByteArray(16).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    private fun form(s: String): Map<String, String> = s.split('&').filter { '=' in it }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
    }
}
