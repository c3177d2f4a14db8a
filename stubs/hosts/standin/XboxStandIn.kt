// Stand-in for Microsoft sign-in and the Xbox cloud-gaming hosts (not reachable here): a plain
// sign-in service with one account (gamertag, one console that is on) and the console-streaming
// session host. Device code -> token polling (pending until the user enters the code on the
// verification page, [VERIFY_HOST]/link: a GET shows a form, a POST with `code=` approves it) ->
// refresh (the property [SIGNIN_PROPERTY], `refused` or `expired`, makes the next sign-in fail so);
// user and XSTS tokens (the gamertag in DisplayClaims.xui[0].gtg); the xhome login hands
// out a gsToken and the stream host [STREAM_HOST]; that host lists the console and runs a session:
// play -> state (ReadyToConnect until connect gets a valid transfer token, then Provisioned) ->
// configuration -> sdp (an answer built from the offer) -> ice (the console's host candidate)
// -> keepalive -> DELETE. Every token is issued here and checked on use.
package standin

import cz.cyranix.core.Hosts
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Imitates Microsoft device-code sign-in, the Xbox user and XSTS token services, the xhome login
 * and the console-streaming host, each host routed through StandIns. Every token it hands out is a
 * random UUID put into one of the sets below, and each later step accepts a token only when it is
 * found in the set filled by the step before, so calls must follow the chain from device code to
 * gsToken. The token sets are never emptied, so tokens here stay valid for the whole run, unlike
 * Microsoft's, which stop working after their stated lifetime.
 */
object XboxStandIn {
    const val LOGIN_HOST = "login.microsoftonline.com"
    const val LIVE_HOST = "login.live.com"
    const val USER_HOST = "user.auth.xboxlive.com"
    const val XSTS_HOST = "xsts.auth.xboxlive.com"
    const val XHOME_HOST = "xhome.gssv-play-prod.xboxlive.com"
    const val STREAM_HOST = "weu.core.gssv-play-prodxhome.xboxlive.com"
    const val VERIFY_HOST = "www.microsoft.com"
    const val SIGNIN_PROPERTY = "xbox.stub.signin"

    /** The account behind every approved code. */
    var gamertag = "StandInHrac"
    var consoleId = "F4000000000000A1"
    var consoleName = "Xbox obývák"
    var consolePower = "On"

    private class Code(val user: String, val expiresAt: Long, val refused: Boolean) { @Volatile var approved = false }
    private class Session(val id: String) {
        var state = "ReadyToConnect"
        var answer: String? = null
        var localCandidates: JSONArray? = null
    }

    private val codes = ConcurrentHashMap<String, Code>()          // device_code -> code
    private val access = ConcurrentHashMap.newKeySet<String>()
    private val refresh = ConcurrentHashMap.newKeySet<String>()
    private val transfer = ConcurrentHashMap.newKeySet<String>()
    private val userTokens = ConcurrentHashMap.newKeySet<String>()
    private val xsts = ConcurrentHashMap<String, String>()          // token -> relying party
    private val gs = ConcurrentHashMap.newKeySet<String>()
    private val sessions = ConcurrentHashMap<String, Session>()

    /** The user signs in on the verification page with [userCode]; false when no such code waits. */
    fun approve(userCode: String): Boolean {
        val c = codes.values.firstOrNull { it.user == userCode && System.currentTimeMillis() <= it.expiresAt } ?: return false
        c.approved = true
        return true
    }

    fun register() {
        StandIns.route(LOGIN_HOST) { call -> when (call.path) {
            "/consumers/oauth2/v2.0/devicecode" -> deviceCode(form(call))
            "/consumers/oauth2/v2.0/token" -> token(form(call))
            else -> missing(call)
        } }
        StandIns.route(VERIFY_HOST) { call -> when {
            call.path != "/link" -> missing(call)
            call.method == "GET" -> page("Enter the code shown on your device.<form method=\"post\">" +
                "<input name=\"code\" autofocus> <button>Next</button></form>")
            approve(form(call)["code"].orEmpty().trim().uppercase()) -> page("Signed in as $gamertag. Go back to your device.")
            else -> page("That code was not found or has expired.", 400)
        } }
        StandIns.route(LIVE_HOST) { call ->
            if (call.path == "/oauth20_token.srf") token(form(call)) else missing(call)
        }
        StandIns.route(USER_HOST) { call ->
            if (call.path != "/user/authenticate") missing(call) else {
                val ticket = JSONObject(String(call.body)).getJSONObject("Properties").optString("RpsTicket")
                if (ticket.removePrefix("d=") !in access) StandIns.Reply(401, "")
                else StandIns.Reply(200, JSONObject().put("Token", issue(userTokens))
                    .put("DisplayClaims", claims(JSONObject().put("uhs", uhs()))).toString())
            }
        }
        StandIns.route(XSTS_HOST) { call ->
            if (call.path != "/xsts/authorize") missing(call) else {
                val req = JSONObject(String(call.body))
                val user = req.getJSONObject("Properties").optJSONArray("UserTokens")?.optString(0)
                if (user == null || user !in userTokens)
                    StandIns.Reply(401, JSONObject().put("XErr", 2148916227L).toString())
                else {
                    val t = UUID.randomUUID().toString()
                    xsts[t] = req.getString("RelyingParty")
                    StandIns.Reply(200, JSONObject().put("Token", t).put("DisplayClaims",
                        claims(JSONObject().put("gtg", gamertag).put("uhs", uhs()))).toString())
                }
            }
        }
        StandIns.route(XHOME_HOST) { call ->
            if (call.path != "/v2/login/user") missing(call) else {
                val req = JSONObject(String(call.body))
                if (xsts[req.optString("token")] != "http://gssv.xboxlive.com/" || req.optString("offeringId") != "xhome")
                    StandIns.Reply(401, "")
                else StandIns.Reply(200, JSONObject().put("gsToken", issue(gs)).put("durationInSeconds", 14400)
                    .put("offeringSettings", JSONObject().put("regions", JSONArray()
                        .put(JSONObject().put("name", "WestEurope").put("baseUri", "https://$STREAM_HOST/")
                            .put("isDefault", true)))).toString())
            }
        }
        StandIns.route(STREAM_HOST) { call -> stream(call) }
    }

    private fun missing(call: StandIns.Call) = StandIns.Reply(404, "no ${call.path}", "text/plain")

    private fun page(body: String, status: Int = 200) =
        StandIns.Reply(status, "<!doctype html><title>Microsoft sign-in (stand-in)</title><p>$body", "text/html; charset=utf-8")

    private fun issue(set: MutableSet<String>) = UUID.randomUUID().toString().also { set.add(it) }

    private fun uhs() = Integer.toHexString(gamertag.hashCode())

    private fun claims(user: JSONObject) = JSONObject().put("xui", JSONArray().put(user))

    private fun form(call: StandIns.Call): Map<String, String> = String(call.body).split('&').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun error(code: String) = StandIns.Reply(400, JSONObject().put("error", code).toString())

    private fun deviceCode(f: Map<String, String>): StandIns.Reply {
        if (f["client_id"] == null || f["scope"]?.contains("xboxlive.signin") != true) return error("invalid_request")
        val device = UUID.randomUUID().toString()
        val user = (1..8).map { "BCDFGHJKLMNPQRSTVWXZ"[(Math.random() * 20).toInt()] }.joinToString("")
        // The property is taken by this sign-in only: refused, or a code that lives 3 s.
        val fail = synchronized(this) { System.getProperty(SIGNIN_PROPERTY).also { System.clearProperty(SIGNIN_PROPERTY) } }
        val life = if (fail == "expired") 3 else 900
        codes[device] = Code(user, System.currentTimeMillis() + life * 1000L, fail == "refused")
        val uri = "https://$VERIFY_HOST/link"
        println("Xbox sign-in page (stand-in): ${Hosts.url(uri)}")
        return StandIns.Reply(200, JSONObject().put("user_code", user).put("device_code", device)
            .put("verification_uri", uri).put("expires_in", life).put("interval", 1).toString())
    }

    private fun token(f: Map<String, String>): StandIns.Reply = when (f["grant_type"]) {
        "urn:ietf:params:oauth:grant-type:device_code" -> {
            val c = codes[f["device_code"]]
            when {
                c == null -> error("bad_verification_code")
                System.currentTimeMillis() > c.expiresAt -> error("expired_token")
                c.refused -> error("authorization_declined")
                !c.approved -> error("authorization_pending")
                else -> { codes.remove(f["device_code"]); tokens(issue(access)) }
            }
        }
        "refresh_token" -> when {
            f["refresh_token"] !in refresh -> error("invalid_grant")
            // The transfer scope gives a token that lets a cloud session use the console.
            f["scope"]?.contains("PURPOSE_XBOX_CLOUD_CONSOLE_TRANSFER_TOKEN") == true -> tokens(issue(transfer))
            else -> tokens(issue(access))
        }
        else -> error("unsupported_grant_type")
    }

    private fun tokens(accessToken: String) = StandIns.Reply(200, JSONObject().put("token_type", "Bearer")
        .put("access_token", accessToken).put("refresh_token", issue(refresh)).put("expires_in", 3600).toString())

    // ---- the stream host -------------------------------------------------------------------

    private fun stream(call: StandIns.Call): StandIns.Reply {
        if (call.headers["authorization"]?.removePrefix("Bearer ") !in gs) return StandIns.Reply(401, "")
        val p = call.path
        if (p == "/v6/servers/home" && call.method == "GET")
            return StandIns.Reply(200, JSONObject().put("totalItems", 1).put("results", JSONArray().put(JSONObject()
                .put("deviceName", consoleName).put("serverId", consoleId).put("powerState", consolePower)
                .put("consoleType", "XboxSeriesX"))).toString())
        if (p == "/v5/sessions/home/play" && call.method == "POST") {
            val serverId = JSONObject(String(call.body)).optString("serverId")
            if (serverId != consoleId) return StandIns.Reply(404, JSONObject().put("code", "ServerNotFound").toString())
            val s = Session(UUID.randomUUID().toString().uppercase()).also { sessions[it.id] = it }
            return StandIns.Reply(200, JSONObject().put("sessionId", s.id).put("sessionPath", "v5/sessions/home/${s.id}")
                .put("state", "Provisioning").toString())
        }
        val id = p.removePrefix("/v5/sessions/home/").substringBefore('/')
        val s = sessions[id] ?: return StandIns.Reply(404, "")
        return when ("${call.method} ${p.substringAfter(id).trimStart('/')}") {
            "DELETE " -> { sessions.remove(id); StandIns.Reply(200, "") }
            "GET state" -> StandIns.Reply(200, JSONObject().put("state", s.state).toString())
            "POST connect" -> {
                if (JSONObject(String(call.body)).optString("userToken") !in transfer) StandIns.Reply(401, "")
                else { s.state = "Provisioned"; StandIns.Reply(202, "") }
            }
            "GET configuration" -> StandIns.Reply(200, JSONObject().put("keepAlivePulseInSeconds", 30)
                .put("serverDetails", JSONObject().put("ipAddress", "127.0.0.1").put("port", 9002)).toString())
            "POST sdp" -> {
                val offer = JSONObject(String(call.body)).optString("sdp")
                if (!offer.startsWith("v=0")) StandIns.Reply(400, "")
                else { s.answer = answer(offer); StandIns.Reply(202, "") }
            }
            "GET sdp" -> s.answer?.let {
                StandIns.Reply(200, JSONObject().put("exchangeResponse", JSONObject().put("chat", 1).put("control", 1)
                    .put("input", 1).put("message", 1).put("sdpType", "answer").put("status", "success").put("sdp", it)
                    .toString()).toString())
            } ?: StandIns.Reply(204, "")
            "POST ice" -> {
                s.localCandidates = JSONObject(String(call.body)).optJSONArray("candidate")
                StandIns.Reply(202, "")
            }
            "GET ice" -> if (s.localCandidates == null) StandIns.Reply(204, "") else
                StandIns.Reply(200, JSONObject().put("exchangeResponse", JSONArray()
                    .put(JSONObject().put("candidate", "a=candidate:1 1 UDP 100 127.0.0.1 9002 typ host ")
                        .put("messageType", "iceCandidate").put("sdpMLineIndex", "0").put("sdpMid", "0"))
                    .put(JSONObject().put("candidate", "a=end-of-candidates")
                        .put("messageType", "iceCandidate").put("sdpMLineIndex", "0").put("sdpMid", "0"))
                    .toString()).toString())
            "POST keepalive" -> StandIns.Reply(200, JSONObject().put("alivenessDeadlineInSeconds", 60).toString())
            else -> missing(call)
        }
    }

    /** The console's answer to [offer]: each m-section answered with its first format, direction turned round. */
    private fun answer(offer: String): String {
        // The answer has no a=fingerprint line, unlike a real WebRTC answer, where DTLS requires
        // one; one ice-ufrag and ice-pwd pair is drawn per answer and repeated in every m-section.
        val out = StringBuilder("v=0\r\no=- ${offer.hashCode().toLong() and 0xFFFFFFFFL} 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n")
        val ufrag = UUID.randomUUID().toString().take(4)
        val pwd = UUID.randomUUID().toString().replace("-", "").take(24)
        var offerFormat = ""
        for (line in offer.split("\r\n", "\n")) when {
            line.startsWith("a=group:") -> out.append(line).append("\r\n")
            line.startsWith("m=") -> {
                val f = line.split(' ')
                out.append(if (f[0] == "m=application") line else f.take(4).joinToString(" ")).append("\r\n")
                    .append("c=IN IP4 127.0.0.1\r\na=ice-ufrag:$ufrag\r\na=ice-pwd:$pwd\r\na=setup:active\r\n")
                if (f.size > 3) offerFormat = f[3]
            }
            line.startsWith("a=mid:") || line == "a=rtcp-mux" || line.startsWith("a=sctp-port:") -> out.append(line).append("\r\n")
            line.startsWith("a=rtpmap:$offerFormat ") || line.startsWith("a=fmtp:$offerFormat ") -> out.append(line).append("\r\n")
            line == "a=sendrecv" -> out.append("a=sendrecv\r\n")
            line == "a=recvonly" -> out.append("a=sendonly\r\n")
            line == "a=sendonly" -> out.append("a=recvonly\r\n")
        }
        return out.toString()
    }
}
