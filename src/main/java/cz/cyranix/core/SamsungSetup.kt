package cz.cyranix.core

import java.net.URLEncoder

/**
 * Kroky nastavení Samsung TV a čisté kousky protokolu (SSDP, odkazy pro apps2samsung).
 */
object SamsungSetup {

    const val INSTALLER_PACKAGE = "com.example.apps2samsung"
    const val SOURCE_URL = "https://github.example/cyranix/CyraNix/releases/tag/latest"
    const val WGT_ASSET = "CyraNix-Samsung.wgt"
    const val SDB_PORT = 26101

    /** Kroky nastavení v pořadí, v jakém jdou za sebou. */
    enum class Step { DEV_MODE, INSTALLER, SOURCE, INSTALL, READY }

    /** Co se o TV zjistilo. */
    data class Probe(
        val devMode: Boolean,
        val installer: Boolean,
        val source: Boolean,
        val check: TvCheck,
    )

    /** Krok, který zbývá udělat. */
    fun step(p: Probe): Step = when {
        /**
         * The order of checks matters. A TV whose check is ok, older or versionless never gets an
         * earlier step, so done() reports those steps as finished.
         */
        p.check.ok -> Step.READY
        // Na TV je starší verze nebo ji nelze zjistit.
        p.check == TvCheck.OLDER || p.check == TvCheck.NO_VERSION ->
            Step.INSTALL
        !p.devMode -> Step.DEV_MODE
        !p.installer -> Step.INSTALLER
        !p.source -> Step.SOURCE
        else -> Step.INSTALL
    }

    /** Krok `s` je hotový, jakmile je aktuální krok až za ním. */
    fun done(s: Step, p: Probe) = step(p).ordinal > s.ordinal

    /** `apps2samsung://source?url=…` s URL-kódovanou adresou zdroje. */
    fun sourceLink(): String = "apps2samsung://source?url=" + enc(SOURCE_URL)

    /** Totéž jako webový odkaz. */
    fun sourceWebLink(): String = "https://apps2samsung.com/source?url=" + enc(SOURCE_URL)

    /**
     * SSDP M-SEARCH, hledá přijímače dálkového ovládání Samsung.
     */
    fun searchMessage(): String = "M-SEARCH * HTTP/1.1\r\n"+
            "HOST: 239.255.255.250:1900\r\n"+
            "MAN: \"ssdp:discover\"\r\n"+
            "MX: 2\r\n"+
            "ST: urn:samsung.com:device:RemoteControlReceiver:1\r\n\r\n"


    /** Z odpovědi Samsungu na M-SEARCH vrátí adresu odesílatele, jinak null. */
    fun parseResponse(text: String, from: String): String? {
        // Replies longer than 4096 characters, replies without a 200 status, and replies that
        // never mention samsung in any letter case are ignored.
        if (text.length > 4096 ||
                !text.startsWith("HTTP/1.1 200") ||
                "samsung" !in text.lowercase()) return null
        // Anything LgInstall.address throws turns into null.
        return runCatching { LgInstall.address(from) }.getOrNull()
    }

    /**
     * Form encoding escapes ':' and '/', so the whole URL becomes a single query value.
     */
    private fun enc(u: String) = URLEncoder.encode(u, "UTF-8")
}
