package cz.cyranix.core

/**
 * Xbox cloud-gaming auth chain as pure JVM functions: MS device-code sign-in -> refresh,
 * XSTS, xCloud login, and console discovery. This object never touches the network; it only
 * parses responses and maps them to outcomes.
 *
 * The client needs no secret; [CLIENT_ID] is left empty here.
 */
object XboxAuth {
    const val DEVICE_CODE_URL = "https://login.microsoftonline.com/consumers/oauth2/v2.0/devicecode"
    const val TOKEN_URL = "https://login.microsoftonline.com/consumers/oauth2/v2.0/token"
    const val USER_AUTH_URL = "https://user.auth.xboxlive.com/user/authenticate"
    const val XSTS_URL = "https://xsts.auth.xboxlive.com/xsts/authorize"
    const val XHOME_LOGIN_URL = "https://xhome.gssv-play-prod.xboxlive.com/v2/login/user"
    const val TRANSFER_URL = "https://login.live.com/oauth20_token.srf"

    /** Xbox-auth public client id; empty here. */
    const val CLIENT_ID = ""

    /** MS scopes requested at sign-in. */
    const val SCOPE = "xboxlive.signin openid profile offline_access"

    /** Scope of the cloud-console transfer token. */
    const val TRANSFER_SCOPE = "service::http://Passport.NET/purpose::PURPOSE_XBOX_CLOUD_CONSOLE_TRANSFER_TOKEN"

    /** Treat an expiry as reached this long before it actually is. */
    const val EXPIRY_MARGIN_MS = 120_000L

    /** Fallback verification page when the response omits/garbles verification_uri. */
    const val DEFAULT_LINK = "https://www.microsoft.com/link"

    // XErr values from a failed XSTS attempt.
    const val XERR_NO_PROFILE = 2148916233L
    const val XERR_CHILD = 2148916238L

    // ---- outcome types -------------------------------------------------------------------------

    data class DeviceCode(
        val userCode: String,
        val verificationUri: String,
        val deviceCode: String,
        val intervalS: Int,
        val expiresAt: Long,
    )

    data class MsTokens(val access: String, val refresh: String?, val expiresAt: Long)

    data class Xsts(val token: String, val gamertag: String?) {
        override fun toString() = "" + token + ", gamertag=" + gamertag + ")"
    }

    data class Stream(val gsToken: String, val baseUri: String, val expiresAt: Long)

    data class XboxConsole(val id: String, val name: String, val powerState: String) {
        val isOn get() = powerState.equals("On", true)
    }

    enum class Poll { PENDING, SLOW_DOWN, EXPIRED, DENIED, FAILED }
    enum class Refresh { OK, SIGNED_OUT, RETRY }

    // ---- JSON field helpers --------------------------------------------------------------------

    /** A non-empty string value, or null. */
    private fun stringField(map: Map<*, *>, key: String): String? =
        (map[key] as? String)?.takeIf { it.isNotEmpty() }

    /** A number, or a string holding one, as a Long; null otherwise. */
    private fun longField(map: Map<*, *>, key: String): Long? =
        when (val v = map[key]) {
            is Number -> v.toLong()
            is String -> v.toLongOrNull()
            else -> null
        }

    // ---- 1. MS device-code sign-in -------------------------------------------------------------

    /** Parse an OAuth2 device-authorization response. Null = not a usable device-flow response. */
    fun parseDeviceCode(json: String, now: Long): DeviceCode? {
        val obj = MiniJson.obj(json) ?: return null
        val userCode = stringField(obj, "user_code") ?: return null
        val deviceCode = stringField(obj, "device_code") ?: return null
        // Only an https verification link is used; anything else falls back to the default.
        val link = stringField(obj, "verification_uri")?.takeIf { it.startsWith("https://") }
            ?: DEFAULT_LINK
        return DeviceCode(
            userCode = userCode,
            verificationUri = link,
            deviceCode = deviceCode,
            intervalS = (longField(obj, "interval") ?: 5L).toInt().coerceIn(1, 15),
            expiresAt = now + (longField(obj, "expires_in") ?: 900L).coerceIn(60, 3600) * 1000,
        )
    }

    /** The verification link without its https scheme, for display. */
    fun shortLink(uri: String): String =
        uri.removePrefix("https://").removePrefix("www.").trimEnd('/')

    /** Map a device-flow poll response to a state. */
    fun pollState(json: String): Poll =
        when (MiniJson.obj(json)?.let { stringField(it, "error") }) {
            null -> Poll.PENDING
            "authorization_pending" -> Poll.PENDING
            "slow_down" -> Poll.SLOW_DOWN
            "authorization_declined", "access_denied" -> Poll.DENIED
            "expired_token", "code_expired" -> Poll.EXPIRED
            else -> Poll.FAILED
        }

    fun parseTokens(json: String, now: Long): MsTokens? {
        val obj = MiniJson.obj(json) ?: return null
        val access = stringField(obj, "access_token") ?: return null
        return MsTokens(
            access = access,
            // Null when the response omits refresh_token.
            refresh = stringField(obj, "refresh_token"),
            expiresAt = now + (longField(obj, "expires_in") ?: 3600L).coerceAtLeast(60) * 1000,
        )
    }

    /** An invalid_grant / consent-lapse means re-sign-in; anything else is retryable. */
    fun refreshOutcome(status: Int, json: String): Refresh {
        if (status == 200 && stringField(MiniJson.obj(json) ?: return Refresh.RETRY, "access_token") != null) return Refresh.OK
        return if (status in 400..401) {
            when (stringField(MiniJson.obj(json) ?: return Refresh.RETRY, "error")) {
                "invalid_grant", "interaction_required", "unauthorized_client" -> Refresh.SIGNED_OUT
                else -> Refresh.RETRY
            }
        } else {
            Refresh.RETRY
        }
    }

    // ---- 2. XSTS chain -------------------------------------------------------------------------

    /** The "Token" out of a user-authenticate response. */
    fun parseUserToken(json: String): String? = MiniJson.obj(json)?.let { stringField(it, "Token") }

    fun parseXsts(json: String): Xsts? {
        val obj = MiniJson.obj(json) ?: return null
        val token = stringField(obj, "Token") ?: return null
        val gamertag = (obj["DisplayClaims"] as? Map<*, *>)
            ?.get("xui")?.let { (it as? List<*>)?.firstOrNull() }
            ?.let { it as? Map<*, *> }?.let { stringField(it, "gtg") }
        return Xsts(token, gamertag)
    }

    /** Map a failed XSTS POST to a user-facing failure. */
    fun xstsError(status: Int, json: String): XboxFail {
        val xerr = MiniJson.obj(json)?.let { longField(it, "XErr") }
        return when {
            xerr == XERR_NO_PROFILE || xerr == XERR_CHILD -> XboxFail.PROFILE
            status == 401 || status == 403 -> XboxFail.AUTH
            else -> XboxFail.NETWORK
        }
    }

    // ---- 3. xCloud gs/banner login -------------------------------------------------------------

    fun parseStream(json: String, now: Long): Stream? {
        val obj = MiniJson.obj(json) ?: return null
        val gsToken = stringField(obj, "gsToken") ?: return null
        val regions = (obj["offeringSettings"] as? Map<*, *>)?.get("regions") as? List<*> ?: return null
        val region = regions.mapNotNull { it as? Map<*, *> }
            .let { rs -> rs.firstOrNull { it["isDefault"] == true } ?: rs.firstOrNull() } ?: return null
        val baseUri = stringField(region, "baseUri")?.trimEnd('/')
            ?.takeIf { it.startsWith("https://") } ?: return null
        return Stream(
            gsToken = gsToken,
            baseUri = baseUri,
            expiresAt = now + (longField(obj, "durationInSeconds") ?: 3600L).coerceAtLeast(60) * 1000,
        )
    }

    // ---- 4. Console discovery ------------------------------------------------------------------

    /** Parse the xhome console list; null = unparsable. */
    fun parseConsoles(json: String): List<XboxConsole>? {
        val obj = MiniJson.obj(json) ?: return null
        val results = obj["results"] as? List<*> ?: return emptyList()
        return results.mapNotNull { it as? Map<*, *> }.mapNotNull { r ->
            val id = stringField(r, "serverId") ?: return@mapNotNull null
            XboxConsole(
                id = id,
                name = stringField(r, "deviceName") ?: "",
                powerState = stringField(r, "powerState") ?: "",
            )
        }
    }

    /** Whether an expiry is still good, allowing [EXPIRY_MARGIN_MS]. */
    fun valid(expiresAt: Long, now: Long): Boolean = expiresAt > 0 && now < expiresAt - EXPIRY_MARGIN_MS
}
