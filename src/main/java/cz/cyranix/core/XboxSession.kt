package cz.cyranix.core

/**
 * Xbox Cloud Gaming stream setup. Pure and platform-free so the exact semantics the
 * stream depends on can be pinned by unit tests.
 */
object XboxSession {

    enum class Step { WAIT, CONNECT, READY, FAILED }
    data class State(val step: Step, val error: String?)

    /** What the session poll means: ReadyToConnect, Provisioned, Failed, or still waiting. */
    fun state(json: String): State {
        val m = MiniJson.obj(json) ?: return State(Step.WAIT, null)
        /**
         * An unparseable body counts as still waiting, so polling continues. A Failed state always
         * carries a non-null error: a missing message becomes "".
         */
        return when (m["state"] as? String) {
            "ReadyToConnect" -> State(Step.CONNECT, null)
            "Provisioned" -> State(Step.READY, null)
            "Failed" ->
                State(Step.FAILED, ((m["errorDetails"] as? Map<String, Any?>)?.get("message") as? String) ?: "")
            else -> State(Step.WAIT, null)
        }
    }

    /**
     * Map an errorDetails.message to a user hint by CONTENT. Order matters: the checks run
     * from the most specific cause to the generic refusal.
     */
    fun failOf(message: String?): XboxFail {
        // Null is treated as empty and falls through to REFUSED. Lowercasing makes the checks
        // case-insensitive, so "PoweredOff" matches "poweredoff".
        val m = (message ?: "").lowercase()
        return when {
            "register" in m -> XboxFail.NOT_READY // ConsoleNotRegistered
            "offline" in m || "poweredoff" in m || "standby" in m -> XboxFail.OFFLINE
            "auth" in m || "token" in m -> XboxFail.AUTH
            else -> XboxFail.REFUSED // any other "session denied"
        }
    }

    /** The SDP exchange reply (a JSON string we re-parse) and the failure message, if any. */
    fun exchangeResponse(json: String): String? =
        (MiniJson.obj(json)?.get("exchangeResponse") as? String)?.takeIf { it.isNotEmpty() }

    fun exchangeError(json: String): String? =
        (MiniJson.obj(json)?.get("errorDetails") as? Map<String, Any?>)?.get("message") as? String

    data class SdpAnswer(val ok: Boolean, val sdp: String?)

    /** Parse the exchange reply into (ok, sdp). SDP is taken ONLY from this parsed payload. */
    fun sdpAnswer(exchange: String): SdpAnswer {
        val payload = MiniJson.obj(exchange)
        /**
         * A missing or non-string status counts as success. The answer is still not ok without a
         * non-empty sdp.
         */
        val ok = (payload?.get("status") as? String ?: "success") == "success"
        val sdp = (payload?.get("sdp") as? String)?.takeIf { it.isNotEmpty() }
        return SdpAnswer(ok && sdp != null, sdp)
    }

    /** keepAlivePulseInSeconds clamped to 10..120, default 20. */
    fun keepAliveSeconds(json: String): Int =
        (MiniJson.obj(json)?.get("keepAlivePulseInSeconds") as? Number)?.toInt()?.coerceIn(10, 120) ?: 20

    /** One ICE candidate to add, with the right SDP m-line. */
    data class Candidate(val mid: String, val index: Int, val text: String)

    /**
     * Turn the remote candidates of the exchange reply into ICE candidates.
     *
     * A Teredo IPv6 candidate additionally yields its embedded IPv4 host candidates, which are
     * added first. Every non-empty candidate is also passed through unchanged.
     */
    fun remoteCandidates(exchange: String): List<Candidate> {
        /**
         * Malformed JSON or a non-array payload gives an empty list instead of throwing.
         */
        val arr = runCatching { MiniJson.parse(exchange) as? List<*> }.getOrNull() ?: return emptyList()
        val out = ArrayList<Candidate>()
        for (raw in arr.filterIsInstance<Map<String, Any?>>()) {
            val cand = (raw["candidate"] as? String)?.trim() ?: continue
            if (cand.isEmpty() || cand == "a=end-of-candidates") continue
            // A non-string sdpMid, such as a number, is stringified. An absent one falls back to
            // "0".
            val mid = (raw["sdpMid"] as? String) ?: raw["sdpMid"]?.toString() ?: "0"
            val index = when (val v = raw["sdpMLineIndex"]) {
                is Number -> v.toInt()
                is String -> v.toDoubleOrNull()?.toInt() ?: 0
                else -> 0
            }
            // For each candidate, the Teredo fallbacks come before the original.
            for (t in teredo(cand)) out.add(Candidate(mid, index, t)) // host fallback first
            out.add(Candidate(mid, index, cand)) // always the original too
        }
        return out
    }

    /**
     * Teredo (2001:0::/32) IPv6 candidate -> IPv4 host fallback candidates.
     * The server and client IPv4 addresses and the mapped port are taken from the Teredo address;
     * the base port is the candidate's own port (9002 if it doesn't parse). Other forms -> [].
     */
    fun teredo(candidate: String): List<String> {
        val parts = candidate.trim().split(Regex("\\s+"))
        // Field 4 is the connection address and field 5 its port. Shorter lines have neither.
        if (parts.size < 6) return emptyList()
        val d = ipv6(parts[4]) ?: return emptyList()
        // Only the 2001:0000::/32 prefix qualifies. IPv4 and other IPv6 addresses yield no
        // fallbacks.
        if (d[0] != 0x20 || d[1] != 0x01 || d[2] != 0x00 || d[3] != 0x00) return emptyList()
        val dest = "${d[4]}.${d[5]}.${d[6]}.${d[7]}"
        // The client IPv4 in the last four bytes is stored bit-inverted. For example, byte 0x3F
        // becomes 0xC0 = 192.
        val client = "${d[12] xor 0xFF}.${d[13] xor 0xFF}.${d[14] xor 0xFF}.${d[15] xor 0xFF}"
        // The mapped port is stored inverted. For example, bytes 0xE3,0xFF give 0xE3FF xor 0xFFFF
        // = 0x1C00 = 7168.
        val port = (((d[10] shl 8) or d[11]) xor 0xFFFF)
        val basePort = parts[5].toIntOrNull() ?: 9002
        return listOf(
            "a=candidate:10 1 UDP 100 $client $port typ host ", // server -> client, remapped port
            "a=candidate:11 1 UDP 100 $client $basePort typ host ", // server -> client, base port
            "a=candidate:12 1 UDP 100 $dest $basePort typ host ", // client -> server, base port
        )
    }

    /** Full IPv6 (8 hex groups) or "::" shorthand -> 16 bytes, else null. */
    fun ipv6(s: String): IntArray? {
        if (':' !in s || '%' in s) return null // no scope ids
        if (s.count { it == ':' } > 7) return null // more than 8 groups
        val sides = s.split("::")
        if (sides.size > 2) return null
        fun groups(s: String) = if (s.isEmpty()) emptyList() else s.split(":")
        val head = groups(sides[0])
        val tail = if (sides.size == 2) groups(sides[1]) else emptyList()
        // fill is the count of zero groups that "::" stands for. For example, "2001:db8::1" has 3
        // groups, so fill = 5.
        val fill = 8 - head.size - tail.size
        // Without "::" exactly 8 groups are required.
        if (sides.size == 1 && fill != 0) return null
        if (fill < 0) return null
        val full = head + List(if (sides.size == 2) fill else 0) { "0" } + tail
        if (full.size != 8) return null
        val o = IntArray(16)
        full.forEachIndexed { i, g ->
            if (g.isEmpty() || g.length > 4) return null
            val v = g.toIntOrNull(16) ?: return null
            o[i * 2] = v ushr 8
            o[i * 2 + 1] = v and 0xFF
        }
        return o
    }

    /**
     * Reorder the video m-line payload types so H.264 is preferred (Main first, then strict
     * Baseline, then other H.264, then other codecs), and set the video bitrate bound b=AS.
     */
    fun preferH264(sdp: String, bitrateKbps: Int = BITRATE_KBPS): String {
        // The input's own line ending is kept, so the output splits and joins the same way.
        val sep = if (sdp.contains("\r\n")) "\r\n" else "\n"
        val lines = sdp.split(sep).toMutableList()
        val m = lines.indexOfFirst { it.startsWith("m=video") }
        if (m < 0) return sdp
        val head = lines[m].split(" ")
        if (head.size <= 3) return sdp
        fun rank(pt: String): Int {
            val rtpmap = lines.firstOrNull { it.startsWith("a=rtpmap:$pt ") } ?: return 9
            if (!rtpmap.contains("H264", ignoreCase = true)) return 5 // other codecs last
            val fmtp = (lines.firstOrNull { it.startsWith("a=fmtp:$pt ") } ?: "").lowercase()
            return when {
                "profile-level-id=4d" in fmtp -> 0 // Main
                "profile-level-id=42e" in fmtp -> 1 // strict Baseline
                "profile-level-id=420" in fmtp -> 2
                else -> 3
            }
        }
        // The first three fields (m=video, port, proto) stay fixed. A payload type with no rtpmap
        // ranks 9, after the other codecs.
        val ordered = head.take(3) + head.drop(3).sortedBy { rank(it) } // stable: ties keep order
        lines[m] = ordered.joinToString(" ")
        var i = m + 1 // insert/refresh b=AS:<kbps> on the video m-line (after any i=/c= lines)
        // b= goes after any i=/c= lines. An existing b= line there is replaced, not duplicated.
        while (i < lines.size && (lines[i].startsWith("i=") || lines[i].startsWith("c="))) i++
        if (i < lines.size && lines[i].startsWith("b=")) lines[i] = "b=AS:$bitrateKbps"
        else lines.add(i, "b=AS:$bitrateKbps")
        return lines.joinToString(sep)
    }

    /** Default video bandwidth bound in kbps, used by [preferH264]. */
    const val BITRATE_KBPS = 3000
}
