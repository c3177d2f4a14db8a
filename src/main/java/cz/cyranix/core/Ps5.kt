package cz.cyranix.core

import java.util.Base64

/** Parsing helpers and connection policy for PlayStation consoles. */
object Ps5 {

    const val ACCOUNT_ID_SIZE = 8

    fun hex(b: ByteArray): String = b.joinToString("") { "%02x".format(it.toInt() and 0xFF) }

    fun unhex(s: String): ByteArray? {
        if (s.length % 2 != 0) return null
        return try {
            ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
        } catch (e: NumberFormatException) {
            null
        }
    }

    /** Account IDs must decode to eight bytes. */
    fun parseAccountId(input: String): ByteArray? {
        val s = input.trim()
        if (s.isEmpty()) return null
        // A run of 10 to 20 digits is a decimal numeric account ID.
        if (s.all(Char::isDigit) && s.length >= 10 && s.length < 21) {
            // Unsigned parse: the 64-bit value may have its high bit set.
            val value = s.toULongOrNull()?.toLong() ?: return null
            return ByteArray(ACCOUNT_ID_SIZE) { ((value ushr (8 * it)) and 0xFF).toByte() }
        }
        val decoded = try {
            // Accept both standard and URL-safe base64.
            Base64.getDecoder().decode(s.replace('-', '+').replace('_', '/'))
        } catch (e: IllegalArgumentException) {
            return null
        }
        return decoded.takeIf { it.size == ACCOUNT_ID_SIZE }
    }

    fun accountIdToBase64(b: ByteArray): String = Base64.getEncoder().encodeToString(b)

    /** An eight-digit PIN, with any spaces or hyphens ignored. */
    fun parsePin(input: String): Int? {
        val d = input.filterNot { it.isWhitespace() || it == '-' }
        return if (d.length == 8 && d.all { it.isDigit() }) d.toInt() else null
    }

    /** An IPv4 address or a hostname. */
    fun validHost(s: String): Boolean {
        val v = s.trim()
        if (v.isEmpty() || v.length > 253) return false
        val p = v.split(*charArrayOf('.'))
        if (p.size == 4 && p.all { it.isNotEmpty() && it.all(Char::isDigit) }) {
            return p.all { it.length <= 3 && it.toInt() in 0..255 }
        }
        return v.all { it.isLetterOrDigit() || it == '.' || it == '-' } && v.any(Char::isLetter)
    }

    /**
     * The wake credential: the registration key up to its first NUL byte, read as a hex number.
     */
    fun wakeCredential(registKey: ByteArray): ULong? {
        val n = registKey.indexOf(0).let { if (it < 0) registKey.size else it }
        return String(registKey, 0, n).toULongOrNull(16)
    }

    // --- UDP wake and discovery ---

    const val DISCOVERY_PORT_PS4 = 987
    const val DISCOVERY_PORT_PS5 = 9302

    fun searchPacket(ps5: Boolean): ByteArray =
        ("SRCH * HTTP/1.1\ndevice-discovery-protocol-version:${if (ps5) "00030010" else "00020020"}\n")
            .toByteArray()

    /** One parsed `HTTP/1.1` discovery reply. */
    data class Reply(
        val ready: Boolean,
        val standby: Boolean,
        val name: String,
        val id: String,
        val type: String,
    )

    /** Parse one `HTTP/1.1 200` or `HTTP/1.1 620` discovery reply, or `null` for
     *  anything else. */
    fun parseDiscoveryReply(text: String): Reply? {
        val lines = text.split(*charArrayOf('\n')).map { it.trim() }
        val status = lines.firstOrNull()?.takeIf { it.startsWith("HTTP/1.1 ") } ?: return null
        val code = status.removePrefix("HTTP/1.1 ").substringBefore(' ').toIntOrNull() ?: return null
        if (code != 200 && code != 620) return null
        val fields = HashMap<String, String>()
        for (line in lines.drop(1)) {
            val colon = line.indexOf(':')
            if (colon > 0) fields[line.substring(0, colon).trim().lowercase()] = line.substring(colon + 1).trim()
        }
        if (fields["host-type"] == null && fields["host-id"] == null) return null
        return Reply(
            ready = code == 200,
            standby = code == 620,
            name = fields["host-name"] ?: "PlayStation",
            id = fields["host-id"].orEmpty(),
            type = fields["host-type"].orEmpty(),
        )
    }

    /** Addresses to probe in the local IPv4 subnet, never the device's own address.
     *  The prefix is clamped to 8..30 bits, and subnets wider than /24 are swept only
     *  across the /24 around the device. Input that is not a parseable IPv4 address
     *  yields only the fixed first entry. */
    fun sweepTargets(localIp: String, prefixLength: Int): List<String> {
        val octets = localIp.split(*charArrayOf('.')).mapNotNull { it.toIntOrNull() }
        if (octets.size != 4 || octets.any { it !in 0..255 }) return listOf("255.255.255.255")
        val out = mutableSetOf("255.255.255.255")
        val self = octets.fold(0L) { acc, o -> (acc shl 8) or o.toLong() }
        val prefix = prefixLength.coerceIn(8, 30)
        val hostBits = 32 - prefix
        val mask = 0xFFFF_FFFFL shl hostBits and 0xFFFF_FFFFL
        var base = self and mask
        // The subnet's directed broadcast address.
        out += ((base or (mask.inv() and 0xFFFF_FFFFL))).let(::ipv4Text)
        // Subnets wider than /24 are swept only across the device's own /24.
        if (prefix < 24) base = self and 0xFFFF_FF00L
        val hosts = (if (prefix >= 24) 1L shl hostBits else 256L) - 1
        for (host in 1L until hosts) {
            val addr = base + host
            if (addr != self) out += addr.let(::ipv4Text)
        }
        return out.toList()
    }

    private fun ipv4Text(v: Long): String =
        "${(v shr 24) and 0xFF}.${(v shr 16) and 0xFF}.${(v shr 8) and 0xFF}.${v and 0xFF}"

    // --- Link pieces: the auth scan, the OAuth exchange, the reconnect ladder ---

    /** Four to eighty ASCII letters, digits or characters from the allowed set. */
    private fun validCode(v: String): Boolean =
        v.length in 4..80 &&
        v.all { it.isLetterOrDigit() || it in "-._~" } &&
        v.all { it.code < 0x80 }   // ASCII only

    /** The `code` query parameter from a redirect URL, or null. */
    fun authCodeFromUrl(url: String): String? {
        val query = url.substringAfter('?', "").substringBefore('#')
        for (pair in query.split(*charArrayOf('&'))) {
            val key = pair.substringBefore('=')
            val value = pair.substringAfter('=', "")
            if (key == "code" && validCode(value)) return value
        }
        return null
    }

    /** What the user typed: a bare code, a full redirected URL, or a query containing
     *  the code. */
    fun authCodeFromTyped(input: String): String? {
        val v = input.trim().replace(" ", "")
        if (v.isEmpty()) return null
        val asUrl = if (v.contains('?')) v else "$v"
        authCodeFromUrl(asUrl)?.let { return it }
        // Otherwise the code is what follows "code=", or the whole input, up to the next '&'.
        return v.substringAfter("code=", v).substringBefore('&')
            .takeIf { validCode(it) }
    }

    /** The base64 account ID from a user-info JSON response, or null. */
    fun accountIdFromUserInfo(json: String): String? {
        val value = Regex("\"user_id\"\\s*:\\s*\"?([0-9]{1,20})")
            .find(json)?.groupValues?.get(1) ?: return null
        return accountIdToBase64(parseAccountId(value.padStart(10, '0')) ?: return null)
    }

    /** The `access_token` value from a token JSON response, or null. */
    fun accessTokenFrom(json: String): String? =
        Regex("\"access_token\"\\s*:\\s*\"([A-Za-z0-9._~+/=-]{8,400})\"")
            .find(json)?.groupValues?.get(1)

    /** Higher resolutions are allowed on every link except 2.4 GHz Wi-Fi. */
    fun allowHighRes(net: Net): Boolean = net != Net.WIFI_24

    /** State of the connection. */
    enum class Link { OFF, CONNECTING, CONNECTED, WAITING, FAILED }

    /** The kind of network link. */
    enum class Net { CABLE, WIFI_5, WIFI_24, UNKNOWN }

    /**
     * Whether a quit was caused by another device holding the stream: always for
     * reason 4, and for reason 11 only when the reason text names another device.
     */
    fun otherDevice(reason: Int, reasonString: String?): Boolean {
        if (reason == QUIT_RP_IN_USE) return true
        val text = reasonString?.lowercase() ?: return false
        return reason == QUIT_REMOTE_DISCONNECTED && (text.contains("in use") || text.contains("another") ||
            text.contains("other device"))
    }

    /** Why a session attempt was refused, as read from the log. */
    enum class Refusal { ACCOUNT, IN_USE, CRASH, VERSION, UNREACHABLE, UNKNOWN }

    fun refusal(logTail: String): Refusal? {
        // Only the newest attempt counts.
        val tail = logTail.lines().takeLast(60)
        val from = tail.indexOfLast {
            it.contains("Session request") || it.contains("Connecting to") || it.contains("Starting session")
        }
        val text = (if (from >= 0) tail.drop(from) else tail).joinToString("\n").lowercase()
        return when {
            "invalid psn id" in text || "regist failed" in text -> Refusal.ACCOUNT
            "already in use" in text -> Refusal.IN_USE
            "crash" in text -> Refusal.CRASH
            "rp-version" in text || "rp version" in text -> Refusal.VERSION
            // The console could not be reached.
            "connect failed" in text || "connection refused" in text -> Refusal.UNREACHABLE
            "reported application reason" in text || "failed to receive session request response" in text ||
                "failed to parse session request response" in text || "nonce invalid" in text -> Refusal.UNKNOWN
            else -> null
        }
    }

    const val DECODER_STALL_MS = 12_000L
    const val NETWORK_STALL_MS = 45_000L
    const val NET_STALL_LOG_MS = 8_000L

    /** What a session that is up, but has stopped delivering, should be read as. */
    enum class Watchdog { OK, DECODER, NETWORK }

    /**
     * @param connectedMs how long the session has been up
     * @param noFramesMs  milliseconds since the last frame was decoded
     * @param noInputMs   milliseconds since any input last arrived
     */
    fun watchdog(connectedMs: Long, noFramesMs: Long, noInputMs: Long): Watchdog = when {
        connectedMs <= DECODER_STALL_MS -> Watchdog.OK
        noInputMs >= NETWORK_STALL_MS -> Watchdog.NETWORK
        noFramesMs >= DECODER_STALL_MS && noInputMs < NET_STALL_LOG_MS -> Watchdog.DECODER
        else -> Watchdog.OK
    }

    /** Quit reasons reported by the console. */
    const val QUIT_REMOTE_DISCONNECTED = 11
    const val QUIT_RP_IN_USE = 4

    /** A session that stays up this long counts as stable. */
    const val STABLE_SESSION_MS = 60_000L

    const val AFTER_DROP_MS = 15_000L

    /** What repeated short-lived sessions should make the launcher do next. */
    enum class Unstable { RETRY, LOWER_QUALITY, GIVE_UP }

    fun afterShortSessions(shortSessions: Int, highRes: Boolean): Unstable = when {
        // Four or more short sessions: stop retrying.
        shortSessions >= 4 -> Unstable.GIVE_UP
        // The second short session at high resolution steps the quality down.
        shortSessions == 2 && highRes -> Unstable.LOWER_QUALITY
        else -> Unstable.RETRY
    }

    /** Delay before the next reconnect attempt, growing with consecutive failures:
     *  1.5 s, 3 s, 6 s, 12 s up to five failures, then 30 s. */
    fun retryDelayMs(failures: Int): Long = when {
        failures <= 0 -> 1_500L
        failures == 1 -> 3_000L
        failures == 2 -> 6_000L
        failures <= 5 -> 12_000L
        else -> 30_000L
    }
}
