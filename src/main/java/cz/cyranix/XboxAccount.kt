/*
 * Signs a user into an Xbox account with the device-code flow and turns the stored refresh token
 * into the tokens later calls need. requestCode gives the code to show, and waitForLogin polls
 * until the user finishes, then saves the tokens. After that, access refreshes the MS access
 * token, xsts trades it for a user token and then an XSTS token, and stream trades an XSTS token
 * for the xCloud login that consoles uses. Only the refresh token, gamertag and chosen console
 * persist in shared preferences; the MS tokens and stream login live in memory and are rebuilt on
 * demand. Every network call blocks, so callers must stay off the main thread.
 */
package cz.cyranix

import android.content.Context
import android.util.Log
import cz.cyranix.core.DiagLog
import cz.cyranix.core.Hosts
import cz.cyranix.core.XboxAuth
import cz.cyranix.core.XboxFail
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Účet Xbox: přihlášení kódem zařízení, obnova tokenů, řetěz XSTS a xCloud a seznam konzolí.
 * Síť a úložiště; rozbor odpovědí dělá [XboxAuth].
 */
object XboxAccount {
    /**
     * Callers branch on fail; the message is a short diagnostic that usually carries the HTTP
     * status, where 0 means no network.
     */
    class XboxException(val fail: XboxFail, message: String) : Exception(message)

    /**
     * signOut clears this whole preferences file, so everything stored here goes together.
     */
    private const val FILE = "xbox"

    // Tokens that live only in memory: the MS access token, the XSTS token and the stream.
    @Volatile private var msTokens: XboxAuth.MsTokens? = null
    /**
     * Dropped by signOut and by consoles on 401/403, so the next stream() logs in again.
     */
    @Volatile private var streamCache: XboxAuth.Stream? = null

    private fun sp(c: Context) = c.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /**
     * Each message goes to logcat under TP_TEST and to DiagLog, both with an "XBOX|" prefix.
     */
    fun log(m: String) {
        Log.i("TP_TEST", "XBOX|$m")
        DiagLog.add("XBOX|$m")
    }

    /** One HTTP call; (0, "") when the network fails. A body starting with "{" is sent as JSON, any other as a form. */
    fun http(method: String, url: String, body: String?, headers: Map<String, String> = emptyMap()): Pair<Int, String> =
        try {
            val c = (URL(Hosts.url(url)).openConnection() as HttpURLConnection).apply {
                requestMethod = method
                // A timeout surfaces as an IOException and so as (0, "").
                connectTimeout = 10_000
                readTimeout = 30_000
                headers.forEach { (k, v) -> setRequestProperty(k, v) }
            }
            try {
                if (body != null) {
                    // A Content-Type in headers wins; xsts passes only the contract version, so
                    // its JSON body gets application/json from the brace check.
                    if (!headers.containsKey("Content-Type")) c.setRequestProperty("Content-Type",
                        if (body.startsWith("{")) "application/json" else "application/x-www-form-urlencoded")
                    c.doOutput = true
                    c.outputStream.use { it.write(body.toByteArray()) }
                }
                val code = c.responseCode
                // For statuses of 400 or more the error stream is read instead of the input
                // stream; a null stream yields "".
                code to ((if (code < 400) c.inputStream else c.errorStream)?.bufferedReader()?.use { it.readText() } ?: "")
            } finally {
                // Runs even when writing or reading throws, so the connection is always released.
                c.disconnect()
            }
        } catch (_: IOException) {
            0 to ""
        }

    /**
     * Only values are URL-encoded as UTF-8; every key passed here is a fixed ASCII name.
     */
    private fun form(vararg f: Pair<String, String>) =
        f.joinToString("&") { (k, v) -> k + "=" + URLEncoder.encode(v, "UTF-8") }

    // ---- sign-in -----------------------------------------------------------------------------

    /** Asks for a device code to show; throws when there is none. */
    fun requestCode(): XboxAuth.DeviceCode {
        val (code, body) = http("POST", XboxAuth.DEVICE_CODE_URL,
            form("client_id" to XboxAuth.CLIENT_ID, "scope" to XboxAuth.SCOPE))
        return XboxAuth.parseDeviceCode(body, System.currentTimeMillis())
            ?: throw XboxException(XboxFail.NETWORK, "kód zařízení $code")
    }

    /** Polls until the user signs in: true = signed in, false = refused or expired, null = [cancelled]. */
    fun waitForLogin(c: Context, dc: XboxAuth.DeviceCode, cancelled: () -> Boolean): Boolean? {
        // Seconds to milliseconds; each SLOW_DOWN adds 5 s for the rest of the loop, e.g.
        // intervalS 5 gives 5000 ms, then 10000 after one slow-down.
        var interval = dc.intervalS * 1000L
        while (System.currentTimeMillis() < dc.expiresAt) {
            // The sleep comes before each poll, so cancellation is seen only after a full
            // interval; once expiresAt passes the loop ends with false.
            Thread.sleep(interval)
            if (cancelled()) return null
            val (code, body) = http("POST", XboxAuth.TOKEN_URL, form(
                "grant_type" to "urn:ietf:params:oauth:grant-type:device_code",
                "client_id" to XboxAuth.CLIENT_ID, "device_code" to dc.deviceCode))
            if (code == 200) {
                // A 200 reply that can't be parsed counts as refused rather than being polled
                // again.
                val t = XboxAuth.parseTokens(body, System.currentTimeMillis()) ?: return false
                saveTokens(c, t)
                // The gamertag comes from an XSTS token for Xbox Live; a missing one is not a failure.
                runCatching { xsts(c, "http://xboxlive.com") }.getOrNull()?.gamertag?.let {
                    sp(c).edit().putString("gamertag", it).apply()
                }
                log("přihlášeno")
                return true
            }
            // PENDING keeps polling; any other state ends the wait with false.
            when (XboxAuth.pollState(body)) {
                XboxAuth.Poll.PENDING -> {}
                XboxAuth.Poll.SLOW_DOWN -> interval += 5_000
                else -> { log("přihlášení: ${XboxAuth.pollState(body)}"); return false }
            }
        }
        return false
    }

    private fun saveTokens(c: Context, t: XboxAuth.MsTokens) {
        msTokens = t
        // Only the refresh token persists; a reply without one leaves the stored token in place.
        t.refresh?.let { sp(c).edit().putString("refresh", it).apply() }
    }

    /**
     * Checks only that a refresh token is stored, not that it still works; access() signs out when
     * a refresh is refused.
     */
    fun signedIn(c: Context): Boolean = refreshToken(c) != null

    /**
     * Also needs a console chosen through setConsole.
     */
    fun ready(c: Context): Boolean = signedIn(c) && consoleId(c) != null

    fun gamertag(c: Context): String = sp(c).getString("gamertag", null) ?: ""

    fun consoleId(c: Context): String? = sp(c).getString("console_id", null)

    fun consoleName(c: Context): String = sp(c).getString("console_name", null) ?: ""

    fun setConsole(c: Context, id: String, name: String) =
        sp(c).edit().putString("console_id", id).putString("console_name", name).apply()

    fun signOut(c: Context) {
        msTokens = null
        streamCache = null
        // clear() also removes the gamertag and the chosen console.
        sp(c).edit().clear().apply()
        log("odhlášeno")
    }

    /** The stored refresh token, or null when signed out. */
    fun refreshToken(c: Context): String? = sp(c).getString("refresh", null)

    /** Tokens held in memory, for redaction of reports. */
    fun memorySecrets(): List<String> = listOfNotNull(msTokens?.access, msTokens?.refresh, streamCache?.gsToken)

    // ---- token chain ---------------------------------------------------------------------------

    /** A valid MS access token, refreshed when needed. */
    private fun access(c: Context): String {
        // The cached token is reused while XboxAuth.valid accepts its expiry; otherwise the stored
        // refresh token is redeemed.
        msTokens?.takeIf { XboxAuth.valid(it.expiresAt, System.currentTimeMillis()) }?.let { return it.access }
        val refresh = refreshToken(c) ?: throw XboxException(XboxFail.AUTH, "nepřihlášeno")
        val (code, body) = http("POST", XboxAuth.TOKEN_URL, form("grant_type" to "refresh_token",
            "client_id" to XboxAuth.CLIENT_ID, "refresh_token" to refresh, "scope" to XboxAuth.SCOPE))
        return when (XboxAuth.refreshOutcome(code, body)) {
            XboxAuth.Refresh.OK -> XboxAuth.parseTokens(body, System.currentTimeMillis())!!.also { saveTokens(c, it) }.access
            // Clears all stored state before throwing, so signedIn turns false afterwards.
            XboxAuth.Refresh.SIGNED_OUT -> { signOut(c); throw XboxException(XboxFail.AUTH, "obnova odmítnuta") }
            // A retryable failure keeps every token, so a later call can try again.
            XboxAuth.Refresh.RETRY -> throw XboxException(XboxFail.NETWORK, "obnova $code")
        }
    }

    /** User token → XSTS token for [relyingParty]. */
    private fun xsts(c: Context, relyingParty: String): XboxAuth.Xsts {
        // First step: the MS access token, sent as an RPS ticket "d=" + token, becomes a user
        // token; access() may refresh or throw here.
        val (uc, ub) = http("POST", XboxAuth.USER_AUTH_URL, JSONObject()
            .put("RelyingParty", "http://auth.xboxlive.com").put("TokenType", "JWT")
            .put("Properties", JSONObject().put("AuthMethod", "RPS").put("SiteName", "user.auth.xboxlive.com")
                .put("RpsTicket", "d=" + access(c))).toString(), mapOf("x-xbl-contract-version" to "1"))
        val user = XboxAuth.parseUserToken(ub) ?: throw XboxException(XboxAuth.xstsError(uc, ub), "user $uc")
        // Second step: the user token is exchanged in the RETAIL sandbox for an XSTS token bound
        // to relyingParty.
        val (xc, xb) = http("POST", XboxAuth.XSTS_URL, JSONObject()
            .put("RelyingParty", relyingParty).put("TokenType", "JWT")
            .put("Properties", JSONObject().put("SandboxId", "RETAIL").put("UserTokens", JSONArray().put(user)))
            .toString(), mapOf("x-xbl-contract-version" to "1"))
        return XboxAuth.parseXsts(xb) ?: throw XboxException(XboxAuth.xstsError(xc, xb), "xsts $xc")
    }

    /** The xCloud stream login, kept while valid. */
    fun stream(ctx: Context): XboxAuth.Stream {
        streamCache?.takeIf { XboxAuth.valid(it.expiresAt, System.currentTimeMillis()) }?.let { return it }
        // The stream login needs an XSTS token for the gssv relying party, unlike the gamertag
        // lookup in waitForLogin.
        val token = xsts(ctx, "http://gssv.xboxlive.com/").token
        val (code, body) = http("POST", XboxAuth.XHOME_LOGIN_URL,
            JSONObject().put("token", token).put("offeringId", "xhome").toString())
        // A parsed login is cached; 401/403 maps to AUTH, anything else, including 0 for no
        // network, to NETWORK.
        return XboxAuth.parseStream(body, System.currentTimeMillis())?.also { streamCache = it }
            ?: throw XboxException(if (code == 401 || code == 403) XboxFail.AUTH else XboxFail.NETWORK, "login $code")
    }

    /**
     * These headers carry their own Content-Type, so http() adds none.
     */
    fun gssvHeaders(s: XboxAuth.Stream): Map<String, String> =
        mapOf("Authorization" to "Bearer ${s.gsToken}", "Content-Type" to "application/json", "x-gssv-client" to "XboxComBrowser")

    /** The consoles on the account. */
    fun consoles(ctx: Context): List<XboxAuth.XboxConsole> {
        val s = stream(ctx)
        val (code, body) = http("GET", "${s.baseUri}/v6/servers/home", null, gssvHeaders(s))
        // Rejected stream credentials are dropped so the next stream() logs in afresh; retrying is
        // left to the caller.
        if (code == 401 || code == 403) { streamCache = null; throw XboxException(XboxFail.AUTH, "konzole $code") }
        return XboxAuth.parseConsoles(body) ?: throw XboxException(XboxFail.NETWORK, "konzole $code")
    }

    /** The token that lets the cloud session use the console of this account. */
    fun transferToken(ctx: Context): String {
        // Redeems the stored refresh token directly with the transfer scope; the tokens it returns
        // are not saved.
        val refresh = refreshToken(ctx) ?: throw XboxException(XboxFail.AUTH, "nepřihlášeno")
        val (code, body) = http("POST", XboxAuth.TRANSFER_URL, form("client_id" to XboxAuth.CLIENT_ID,
            "grant_type" to "refresh_token", "refresh_token" to refresh, "scope" to XboxAuth.TRANSFER_SCOPE))
        // A reply without a parsable access token is reported as AUTH with its status code.
        return XboxAuth.parseTokens(body, System.currentTimeMillis())?.access
            ?: throw XboxException(XboxFail.AUTH, "transfer $code")
    }
}
