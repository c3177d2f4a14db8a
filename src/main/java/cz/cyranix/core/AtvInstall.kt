package cz.cyranix.core

import java.math.BigInteger
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64

/**
 * Instalace CyraNix na Android TV přes ADB: rozbor adresy, výpisu
 * `dumpsys`, chyb instalátoru a veřejného klíče pro ADB.
 */
object AtvInstall {

    const val PACKAGE = "cz.cyranix"
    const val ACTIVITY = "$PACKAGE/.MainActivity"
    const val CAST_PORT = 8009
    const val REMOTE_PORT = 6466
    const val ADB_PORT = 5555
    const val TIMEOUT_MS = 480_000L
    const val ANSWER_MS = 120_000

    /**
     * Rozebere zadanou adresu „ip[:port]“ (čárky se berou jako tečky).
     * Bez portu se použije [ADB_PORT]; neplatná adresa hodí [AtvError.ADDRESS].
     */
    fun address(value: String): Target {
        val s = value.trim().replace(',', '.')
        val ip = s.substringBefore(':')
        val portText = if (':' in s) s.substringAfter(':') else ""
        if (!PhoneLogin.isHomeAddress(ip)) throw AtvException(AtvError.ADDRESS)
        // části s úvodní nulou („010“) se nepřijímají
        if (ip.split('.').any { it.length > 1 && it.startsWith("0") }) throw AtvException(AtvError.ADDRESS)
        val last = ip.substringAfterLast('.').toInt()
        if (last == 0 || last == 255) throw AtvException(AtvError.ADDRESS)
        // A colon with nothing after it is rejected rather than falling back to ADB_PORT. Five
        // digits at most keeps toInt from overflowing before the range check.
        val port = if (':' in s) {
            portText.takeIf { it.length in 1..5 && it.all { c -> c.isDigit() } }
                ?.toInt()?.takeIf { it in 1..65535 }
                ?: throw AtvException(AtvError.ADDRESS)
        } else ADB_PORT
        return Target(ip, port)
    }

    fun addressOrNull(value: String): Target? =
        try {
            address(value)
        } catch (e: AtvException) {
            null
        }

    /** Kroky přípravy TV k instalaci. */
    enum class Step {
        FIND_TV,   // TV zatím nenalezena
        DEBUG,     // chybí ADB ladění
        CONFIRM,   // čeká se na povolení klíče
        READY,     // připraveno k instalaci
    }

    /** Stav zjištěný na TV — soudí z něho [step]. */
    data class Probe(
        val tvFound: Boolean,   // TV nalezena
        val debug: Boolean,     // ADB ladění dostupné
        val allowed: Boolean,   // klíč přijat
    )

    /** Je krok [s] už za námi? */
    fun done(s: Step, p: Probe): Boolean = step(p).ordinal > s.ordinal

    /**
     * Order matters because done() compares ordinals. A reachable ADB counts as a found TV even
     * when tvFound is false.
     */
    fun step(p: Probe): Step = when {
        !p.tvFound && !p.debug -> Step.FIND_TV
        !p.debug -> Step.DEBUG
        !p.allowed -> Step.CONFIRM
        else -> Step.READY
    }

    /** Nainstalovaná verze balíku. */
    data class Installed(val code: Long, val name: String?)

    /**
     * The package name is escaped so its dots match literally.
     */
    private val PKG_LINE = Regex("""^\s*Package \[${Regex.escape(PACKAGE)}]""")

    /** Vyčte verzi balíku z výpisu `dumpsys`; null, pokud balík není. */
    fun installed(dumpsys: String): Installed? {
        val lines = dumpsys.lines()
        val head = lines.indexOfFirst { PKG_LINE.containsMatchIn(it) }
        if (head < 0) return null // balík není
        val indent = lines[head].length - lines[head].trimStart().length
        var code: Long? = null
        var name: String? = null
        // blok končí prvním neprázdným řádkem s nižším nebo stejným odsazením (další balík)
        for (line in lines.drop(head + 1)) {
            // Blank lines do not end the block. Only the first versionCode and versionName inside
            // it count.
            if (line.isNotBlank() && (line.length - line.trimStart().length) <= indent) break
            // Twelve digits at most, so toLong cannot overflow.
            if (code == null) code = Regex("""\bversionCode=([0-9]{1,12})\b""")
                .find(line)?.groupValues?.get(1)?.toLong()
            if (name == null) name = Regex("""\bversionName=([0-9A-Za-z._\-]{1,40})""")
                .find(line)?.groupValues?.get(1)
        }
        // balík bez versionCode je chyba
        val v = code ?: throw AtvException(AtvError.UNKNOWN_VERSION)
        return Installed(v, name)
    }

    /** Další krok podle nainstalované a vlastní verze. */
    fun decide(installed: Long?, own: Long): AtvAction = when {
        // A newer installed build is only launched, never replaced by this older one.
        installed == null -> AtvAction.INSTALL
        installed < own -> AtvAction.UPDATE
        installed == own -> AtvAction.LAUNCH
        else -> AtvAction.LAUNCH_NEWER
    }

    fun installError(reason: String): AtvException {
        // Only the first INSTALL_ token counts, and it is kept as the detail. startsWith also
        // accepts longer tokens that begin with the certificates name.
        val code = Regex("""INSTALL_[A-Z_]{3,60}""").find(reason)?.value
        return AtvException(when {
            code == null -> AtvError.INSTALL
            code == "INSTALL_FAILED_UPDATE_INCOMPATIBLE" ||
                code == "INSTALL_FAILED_SHARED_USER_INCOMPATIBLE" ||
                code.startsWith("INSTALL_PARSE_FAILED_INCONSISTENT_CERTIFICATES") -> AtvError.SIGNATURE
            code == "INSTALL_FAILED_INSUFFICIENT_STORAGE" -> AtvError.STORAGE
            code == "INSTALL_FAILED_OLDER_SDK" -> AtvError.OLD_ANDROID
            code == "INSTALL_FAILED_NO_MATCHING_ABIS" -> AtvError.ABI
            code == "INSTALL_FAILED_VERSION_DOWNGRADE" -> AtvError.VERIFY
            else -> AtvError.INSTALL
        }, code)
    }

    /** Za spuštění se bere jen výstup bez chybového slova. */
    fun launched(output: String): Boolean {
        // The check ignores case, and empty output counts as launched.
        val o = output.lowercase()
        return "error" !in o && "exception" !in o &&
            "does not exist" !in o && "unable to resolve" !in o
    }

    /** Čitelné jméno stroje: bez nepovolených znaků, nejvýš 40 znaků na část
     *  a bez zdvojení výrobce, když ho MODEL už obsahuje. */
    fun model(manufacturer: String, model: String): String? {
        fun cleanOne(sRaw: String): String = sRaw
            .replace(Regex("[^\\p{L}\\p{N} ._\\-+()]"), "").trim().take(40)

        val mf = cleanOne(manufacturer)
        val md = cleanOne(model)
        return when {
            // Example: ("Abc", "abc TV-1") gives "abc TV-1". Both empty after cleaning gives null.
            md.isEmpty() -> mf.ifEmpty { null }
            mf.isEmpty() -> md
            // MODEL už začíná jménem výrobce
            md.lowercase().startsWith(mf.lowercase()) -> md
            else -> "$mf $md"
        }
    }

    /**
     * Veřejný klíč RSA ve formátu ADB jako Base64 a jméno: little-endian
     * uint32 — velikost ve slovech, n0inv, modulus, rr, exponent.
     * Jen RSA 2048.
     */
    fun adbPublicKey(modulus: BigInteger, exponent: BigInteger, name: String = "CyraNix"): String {
        require(modulus.bitLength() == 2048) { "ADB bere jen RSA 2048" }
        val b32 = BigInteger.ONE.shiftLeft(32)
        // n0inv is -1/n mod 2^32. modInverse throws for an even modulus.
        val n0inv = b32.subtract(modulus.mod(b32).modInverse(b32)).toLong()
        // rr is R² mod n, with R = 2^2048.
        val rr = BigInteger.ONE.shiftLeft(4096).mod(modulus)
        // The layout takes 4 + 4 + 256 + 256 + 4 = 524 bytes.
        val buf = ByteBuffer.allocate(524).order(ByteOrder.LITTLE_ENDIAN)
        buf.putInt(64).putInt(n0inv.toInt())            // doslova modulus_size_words a n0inv
        fun putLe(v: BigInteger) {                      // 64 slov od nejméně významného
            var x = v
            repeat(64) { buf.putInt(x.mod(b32).toInt()); x = x.shiftRight(32) }
        }
        putLe(modulus); putLe(rr)
        // Only the low 32 bits of the exponent are stored, for example 65537.
        buf.putInt(exponent.toInt())
        // The result is the Base64 text, then a space and the name.
        return Base64.getEncoder().encodeToString(buf.array()) + " $name"
    }

    data class Target(val ip: String, val port: Int)
}
