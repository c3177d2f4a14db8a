package cz.cyranix.core

/**
 * Kontrola novější verze aplikace pro TV — LG (`.ipk`) i Samsung (`.wgt`).
 * Klient jen ověřuje; stažený balíček musí sedět s očekávanou verzí.
 */
object TvUpdate {

    /** Soubor s číslem verze TV aplikace. */
    const val VERSION_FILE = "tv-verze.txt"

    /** Názvy aktualizačních souborů na hostiteli. */
    const val LG_FILE = ""
    const val SAMSUNG_FILE = "CyraNix-Samsung.wgt"

    /** Meze velikosti přijatelného balíčku v bajtech. */
    const val MIN_SIZE = 1024
    const val MAX_SIZE = 4 * 1024 * 1024

    /** Běžný odstup kontrol a odstup při otevřené stránce. */
    const val CHECK_EVERY_MS = 6 * 3600_000L
    const val PAGE_EVERY_MS = 10 * 60_000L

    /** a.b.c */
    private val VERSION = Regex("[0-9]{1,9}\\.[0-9]{1,9}\\.[0-9]{1,9}")

    /** První položka textu, pokud je to platná verze; jinak null. */
    fun parse(text: String?): String? {
        val první = (text ?: "").trim().split(Regex("\\s+")).firstOrNull()
        return první?.takeIf { it.matches(VERSION) }
    }

    /** Porovnání a s b; null, když je kterákoli verze špatná. */
    fun compare(a: String?, b: String?): Int? {
        if (a == null || b == null || !a.matches(VERSION) || !b.matches(VERSION)) return null
        val ca = a.split(*charArrayOf('.')).map(String::toLong)
        val cb = b.split(*charArrayOf('.')).map(String::toLong)
        for (i in 0 until 3) if (ca[i] != cb[i]) return ca[i].compareTo(cb[i])
        return 0
    }

    /** a je novější než b; neplatné a neprojde nikdy, neplatné b se bere jako žádná verze. */
    fun newer(a: String?, b: String?): Boolean {
        if (a == null || !a.matches(VERSION)) return false
        if (b == null || !b.matches(VERSION)) return true
        return compare(a, b)!! > 0
    }

    /** Nejnovější ze všech zdrojů, nebo null. */
    fun best(vararg versions: String?): String? =
        versions.filterNotNull().filter { it.matches(VERSION) }.fold(null as String?) { nejvíc, v -> if (newer(v, nejvíc)) v else nejvíc }

    /** stáhnout novou verzi? Jen když je na serveru novější než přibalená I novější než stažená. */
    fun shouldDownload(remote: String?, bundled: String?, downloaded: String?): Boolean =
        newer(remote, bundled) && newer(remote, downloaded)

    /** použít staženou verzi místo přibalené? Jen když je novější než přibalená. */
    fun useDownloaded(bundled: String?, downloaded: String?): Boolean = newer(downloaded, bundled)

    /**
     * Manifest instalovatelného LG .ipk, nebo null (velikost mimo meze, špatná verze,
     * control nebo appinfo.json nesedí s naším balíčkem a očekávanou verzí).
     */
    fun checkLg(data: ByteArray, expected: String): String? = try {
        require(data.size in MIN_SIZE..MAX_SIZE)
        require(expected.matches(VERSION))
        val ipk = LgIpk.read(data)
        val control = ipk.control.lines()
        require(control.contains("Package: cz.cyranix.tv") && control.contains("Version: $expected"))
        val info = requireNotNull(ipk.file("usr/palm/applications/cz.cyranix.tv/appinfo.json")) { "appinfo" }.toString(Charsets.UTF_8)
        require(LgIpk.appInfo(info) == "cz.cyranix.tv" to expected)
        LgIpk.manifest("cz.cyranix.tv", expected, data)
    } catch (e: Exception) {
        null
    }

    /**
     * Totéž pro Samsung .wgt — ZIP se záznamem EOCD na konci, bez podpisových souborů
     * a s config.xml našeho widgetu v očekávané verzi.
     */
    fun checkSamsung(data: ByteArray, expected: String): String? = try {
        require(data.size in MIN_SIZE..MAX_SIZE)
        require(expected.matches(VERSION))
        require(data[0] == 'P'.code.toByte() && data[1] == 'K'.code.toByte())
        val eocd = data.size - 22
        require(data[eocd] == 'P'.code.toByte() && data[eocd + 1] == 'K'.code.toByte() &&
            data[eocd + 2] == 5.toByte() && data[eocd + 3] == 6.toByte())
        val wgt = SamsungWgt.read(data)
        require(wgt.keys.none { SamsungWgt.isSignature(it.substringAfterLast('/')) })
        val config = requireNotNull(wgt["config.xml"]) { "config.xml" }.toString(Charsets.UTF_8)
        require(SamsungWgt.config(config) == "CyraNix1.CyraNix" to expected)
        SamsungWgt.manifest("CyraNix1.CyraNix", expected, data)
    } catch (e: Exception) {
        null
    }

    /**
     * Je čas na další kontrolu? Při otevřené stránce po 10 min, jinak po 6 h;
     * čas z budoucnosti znamená posunuté hodiny a kontrolu hned.
     */
    fun shouldCheck(lastTry: Long, now: Long, page: Boolean): Boolean =
        lastTry <= 0 || now < lastTry || now - lastTry >= if (page) 10 * 60_000L else 6 * 3600_000L
}
