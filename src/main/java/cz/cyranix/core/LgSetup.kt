package cz.cyranix.core

/**
 * LG tv setup wizard.
 *
 * Finds the tv on the network, detects dev mode, the key server, the passphrase,
 * and reports the next step.
 */
object LgSetup {

    enum class Step { FIND_TV, DEV_MODE, KEY_SERVER, PASSPHRASE, READY }

    data class Probe(
        val tvFound: Boolean,
        val devMode: Boolean,
        val keyServer: Boolean,
        val paired: Boolean,
        val passphrase: Boolean,
    )

    // Accepts only an HTTP 200 SSDP response that mentions LG / webOS and
    // returns the sender's address, or null.
    fun parseResponse(text: String, from: String): String? {
        /**
         * The 4096-char cap is checked before lowercasing, and the status prefix is matched
         * case-sensitively.
         */
        if (text.length > 4096 || !text.startsWith("HTTP/1.1 200")) return null
        val u = text.lowercase()
        val isLg = "lge-com" in u || "webos" in u
        /**
         * Any exception from LgInstall.address yields null instead of propagating.
         */
        return if (isLg) runCatching { LgInstall.address(from) }.getOrNull() else null
    }

    /** First thing to fix. */
    fun step(p: Probe): Step = when {
        // With dev mode on, a false tvFound is ignored.
        !p.tvFound && !p.devMode   -> Step.FIND_TV
        !p.devMode                 -> Step.DEV_MODE
        // Once paired, the key server and passphrase checks are skipped.
        p.paired                   -> Step.READY
        !p.keyServer               -> Step.KEY_SERVER
        !p.passphrase              -> Step.PASSPHRASE
        else                       -> Step.READY
    }

    /**
     * A step counts as done once the first open step lies beyond it. READY is never done.
     */
    fun done(s: Step, p: Probe): Boolean = step(p).ordinal > s.ordinal

    /**
     * Exactly six hex digits are required; surrounding whitespace is tolerated.
     */
    fun passphraseLooksOk(s: String): Boolean = s.trim().matches(Regex("[0-9A-Fa-f]{6}"))

    const val SSDP_ST = "urn:lge-com:service:webos-second-screen:1"
    const val WEBOS_PORT = 3000
    const val WEBOS_SSL_PORT = 3001
    const val SSH_PORT = 9922
    const val KEY_PORT = 9991

    /** M-SEARCH for the SSDP discovery socket. */
    fun searchMessage(): String =
        "M-SEARCH * HTTP/1.1\r\n" +
            "HOST: 239.255.255.250:1900\r\n" +
            "MAN: \"ssdp:discover\"\r\n" +
            "MX: 2\r\n" +
            "ST: $SSDP_ST\r\n\r\n"

}
