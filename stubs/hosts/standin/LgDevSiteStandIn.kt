// Stand-in for LG's developer site (developer.lge.com) as the developer-mode app on an LG TV and this
// app use it: it issues developer-mode session tokens with their remaining time, answers
// CheckDevModeSession (time left as h:mm:ss) and ResetDevModeSession (the full 1000 hours again).
package standin

import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap

object LgDevSiteStandIn {
    const val HOST = "developer.lge.com"
    /** A full developer-mode window: 1000 hours. */
    const val FULL_SECONDS = 3_600_000L

    /** Session token → the moment (ms) the developer mode runs out. */
    private val sessions = ConcurrentHashMap<String, Long>()
    /** Count of renewals per token. */
    val resets = ConcurrentHashMap<String, Int>()

    /** A new session as the TV's developer-mode app gets one, with [seconds] left. */
    fun session(seconds: Long = FULL_SECONDS): String {
        val abc = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        val rnd = SecureRandom()
        val token = (1..40).map { abc[rnd.nextInt(abc.length)] }.joinToString("")
        sessions[token] = System.currentTimeMillis() + seconds * 1000
        return token
    }

    /** Seconds left for [token], or null when the token is unknown or ran out. */
    fun left(token: String): Long? =
        sessions[token]?.let { (it - System.currentTimeMillis()) / 1000 }?.takeIf { it > 0 }

    fun register() {
        StandIns.route(HOST) { call ->
            val token = call.query.split('&').firstOrNull { it.startsWith("sessionToken=") }
                ?.substringAfter('=').orEmpty()
            val left = left(token)
            when (call.path) {
                "/secure/CheckDevModeSession.dev" ->
                    if (left == null) StandIns.Reply(200, fail())
                    else StandIns.Reply(200, ok("%d:%02d:%02d".format(left / 3600, left / 60 % 60, left % 60)))
                "/secure/ResetDevModeSession.dev" ->
                    if (left == null) StandIns.Reply(200, fail())
                    else {
                        sessions[token] = System.currentTimeMillis() + FULL_SECONDS * 1000
                        resets.merge(token, 1, Int::plus)
                        StandIns.Reply(200, ok("SUCCESS"))
                    }
                else -> StandIns.Reply(404, "not found", "text/plain")
            }
        }
    }

    private fun ok(msg: String) = "{\"result\":\"success\",\"errorCode\":\"200\",\"errorMsg\":\"$msg\"}"
    private fun fail() = "{\"result\":\"fail\",\"errorCode\":\"401\",\"errorMsg\":\"Invalid session token\"}"
}
