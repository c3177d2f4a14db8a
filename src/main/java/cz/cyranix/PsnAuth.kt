package cz.cyranix

import cz.cyranix.core.DiagLog
import cz.cyranix.core.Hosts
import cz.cyranix.core.MiniJson
import cz.cyranix.core.PhoneLogin
import cz.cyranix.core.Ps5
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Base64

/**
 * PSN sign-in: exchanges the code from the Remote Play redirect for an access token and
 * reads the account id and online name that belong to it.
 */
object PsnAuth {
    /** Sony's OAuth service; the sign-in page (PhoneHelperActivity) is its /authorize. */
    private const val BASE = "https://auth.api.sonyentertainmentnetwork.com/2.0/oauth"
    private const val REDIRECT = "https://remoteplay.dl.playstation.net/remoteplay/redirect"
    private const val CLIENT_ID = "YOUR_PSN_CLIENT_ID"
    private const val CLIENT_SECRET = "YOUR_PSN_CLIENT_SECRET"

    /** The account for a sign-in [code], or null when any step fails; never throws. */
    fun accountForCode(code: String): PhoneLogin.Account? = try {
        val auth = "Basic " + Base64.getEncoder()
            .encodeToString("$CLIENT_ID:$CLIENT_SECRET".toByteArray(Charsets.UTF_8))
        val (tokenCode, tokenBody) = http("POST", "$BASE/token", auth,
            "grant_type=authorization_code&code=" + URLEncoder.encode(code, "UTF-8") +
                "&redirect_uri=" + URLEncoder.encode(REDIRECT, "UTF-8"))
        val token = if (tokenCode == 200) Ps5.accessTokenFrom(tokenBody) else null
        if (token == null) {
            DiagLog.add("PSN|token $tokenCode")
            null
        } else {
            // The token's own address answers with the user info (user_id, online_id).
            val (infoCode, info) = http("GET", "$BASE/token/$token", auth, null)
            val id = if (infoCode == 200) Ps5.accountIdFromUserInfo(info) else null
            if (id == null) DiagLog.add("PSN|info $infoCode")
            id?.let { PhoneLogin.Account(it, MiniJson.obj(info)?.get("online_id") as? String ?: "") }
        }
    } catch (_: Throwable) {
        null
    }

    private fun http(method: String, url: String, auth: String, form: String?): Pair<Int, String> {
        val conn = URL(Hosts.url(url)).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = method
            conn.connectTimeout = 10_000
            conn.readTimeout = 15_000
            conn.useCaches = false
            conn.setRequestProperty("Authorization", auth)
            if (form != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                conn.outputStream.use { it.write(form.toByteArray(Charsets.UTF_8)) }
            }
            val code = conn.responseCode
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            return code to (stream?.use { String(it.readBytes(), Charsets.UTF_8) }.orEmpty())
        } finally {
            conn.disconnect()
        }
    }
}
