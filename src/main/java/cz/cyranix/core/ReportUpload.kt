package cz.cyranix.core

import java.util.Locale
import kotlin.math.ceil

/**
 * Nahrávání archivů (hlášení, repliky, snímky) na server a vyhodnocení jeho odpovědi.
 */
object ReportUpload {

    /** Kde je zveřejněné nastavení: `{"format":1,"url":"https://…","maxMB":150}`. */
    const val CONFIG_URL = "https://upload-settings.example/hlaseni.json"

    /** Cesta pro nahrání archivu na serveru. */
    const val PATH = "/v1/nahrat"

    /** Hlavička: druh archivu. */
    const val HEADER_KIND = "X-CyraNix-Druh"

    /** Hlavička s verzí. */
    const val HEADER_VERSION = "X-CyraNix-Verze"

    /** Verze formátu archivu. */
    const val FORMAT = 1

    const val KIND_REPORT = "hlaseni"
    const val KIND_LINES = "repliky"
    const val KIND_SNAPS = "snimky"

    /** Jméno textové části uvnitř archivu. */
    const val ZIP_REPORT = "hlaseni.txt"

    /** Jméno metadat archivu. */
    const val ZIP_INFO = "info.json"

    /** Jméno replik uvnitř archivu. */
    const val ZIP_LINES = "repliky.tsv"

    /** Adresář obrázků uvnitř archivu. */
    const val ZIP_SNAPS = "snimky/"

    /** Nejdelší přijatý text nastavení i odpovědi serveru. */
    const val MAX_ANSWER = 4096

    /** Výchozí limit velikosti archivu v MB, když nastavení neuvádí platný. */
    const val DEFAULT_MB = 45

    /** Horní mez limitu v MB z nastavení. */
    const val MAX_MB = 200

    /** Kolik dní platnosti kódu ukázat, když ji odpověď neuvádí platně. */
    const val DEFAULT_DAYS = 30

    /** Nastavení nahrávání: adresa serveru a největší velikost archivu v bajtech. */
    data class Config(val url: String, val maxBytes: Long) { val uploadUrl: String get() = "$url$PATH" }

    /**
     * Výsledek nahrání. Buď kód, nebo důvod.
     */
    data class Answer(val code: String?, val days: Int, val error: String?) { val ok get() = code != null }

    // Kód: 6 až 16 velkých písmen nebo číslic.
    private val CODE = Regex("[A-Z0-9]{6,16}")

    /** Velká písmena bez pomlček a mezer; null, když výsledek není platný kód. */
    fun normalize(code: String): String? = code.uppercase(Locale.ROOT).filter { it != '-' && it != ' ' }.takeIf { CODE.matches(it) }

    /** Zobrazovací tvar s pomlčkou uprostřed: `JLYJ3MJV` → `JLYJ-3MJV`; neplatný kód vrátí beze změny. */
    fun display(code: String): String { val n = normalize(code) ?: return code; val h = (n.length + 1) / 2; return n.substring(0, h) + "-" + n.substring(h) }

    /** Kvalita a šířka zmenšených obrázků. */
    const val SHRINK_QUALITY = 70
    const val SHRINK_W = 960

    /**
     * Načte nastavení z JSONu; při čemkoli neplatném vrátí null.
     *
     * Adresa musí být `https://` s přísným tvarem hostitele (jen písmena, číslice, tečky, pomlčky
     * a případně port) a omezenou cestou.
     */
    fun config(text: String?): Config? {
        if (text.isNullOrBlank() || text.length > MAX_ANSWER) return null
        val doc = MiniJson.obj(text) ?: return null
        if ((doc["format"] as? Number)?.toLong() != 1L) return null
        // Trailing slashes are dropped so that uploadUrl joins PATH without a double slash.
        val url = (doc["url"] as? String)?.trim()?.trimEnd('/') ?: return null
        if (url.isEmpty() || url.length > 200 || !HOST.matches(url)) return null
        // A missing or out-of-range value falls back to the default instead of being clamped, so
        // 250 gives 45. MB are decimal, so 150 gives 150 000 000 bytes.
        val mb = (doc["maxMB"] as? Number)?.toDouble()?.takeIf { it >= 1 && it <= MAX_MB } ?: DEFAULT_MB.toDouble()
        return Config(url, (mb * 1_000_000).toLong())
    }

    /**
     * The pattern must match the whole URL, so a query, fragment, user info or any other scheme is
     * refused.
     */
    private val HOST = Regex("https://[A-Za-z0-9.-]+(:[0-9]{1,5})?(/[A-Za-z0-9._~/-]*)?")

    /**
     * Vyhodnocení odpovědi. Úspěch je jen 200 nebo 201 s platným kódem; neznámý formát i moc
     * velká odpověď vedou k chybě.
     */
    fun answer(status: Int, body: String?): Answer {
        // Any other status counts as a failure, and its body is never read.
        if (status != 200 && status != 201) return error(
            when (status) {
                400 -> E_BAD
                413 -> E_BIG
                429 -> E_BUSY
                503 -> E_LIMIT
                else -> E_FAIL
            },
        )
        // A missing or oversized body counts as unreadable, which ends in E_FAIL even with status
        // 200.
        val doc = if (body != null && body.length <= MAX_ANSWER) MiniJson.obj(body) else null
        val normalized = (doc?.get("kod") as? String)?.let { normalize(it) }
        // Days outside 1 to 3650 fall back to DEFAULT_DAYS.
        val days = (doc?.get("platnost_dni") as? Number)?.toInt()?.takeIf { it in 1..3650 } ?: DEFAULT_DAYS
        return if (normalized != null) Answer(normalized, days, null) else error(E_FAIL)
    }

    /**
     * Error answers carry no code, so ok is false, and days are 0.
     */
    fun error(key: String): Answer = Answer(null, 0, key)

    const val E_BAD = "snd_e_bad"
    const val E_BIG = "snd_e_big"
    const val E_BUSY = "snd_e_busy"
    const val E_LIMIT = "snd_e_limit"
    const val E_FAIL = "snd_e_fail"
    const val E_NET = "snd_e_net"
    const val E_PACK = "snd_e_pack"

    const val E_OFF = "snd_off"

    /**
     * Plán obrázků: zda se zmenšují, krok výběru (1 = všechny), vybrané indexy a odhad velikosti.
     */
    data class SnapPlan(val shrink: Boolean, val step: Int, val picked: List<Int>, val bytes: Long) {
        val all get() = step == 1
    }

    /**
     * Najde nejmenší krok, s nímž se vybrané obrázky (každý `step`-tý) vejdou do místa, které zbývá
     * z limitu po rezervě a pevné části. Nevejde-li se nic, vrátí prázdný výběr s krokem o jedna
     * větším než počet obrázků.
     */
    fun plan(sizes: List<Long>, fixed: Long, limit: Long, ratio: Double?): SnapPlan {
        val shrink = ratio != null
        // The ratio is clamped so an estimate never exceeds the original and never reaches zero.
        // Without a ratio, sizes count in full.
        val r = (ratio ?: 1.0).coerceIn(0.01, 1.0)
        val room = limit - MARGIN - fixed
        // With no snapshots the plan counts as taking all of them, with step 1.
        if (sizes.isEmpty()) return SnapPlan(shrink, 1, emptyList(), fixed)
        // No room is left after the margin and the fixed part. A step one past the count means no
        // snapshot is picked, and the byte total stays at the fixed part.
        if (room <= 0) return SnapPlan(shrink, sizes.size + 1, emptyList(), fixed)
        for (step in 1..sizes.size) {
            // This picks every step-th index from 0, so with 5 snapshots step 2 picks 0, 2 and 4.
            val picked = (sizes.indices step step).toList()
            // Each snapshot's estimate is rounded up and gets the entry overhead added. Size 1000
            // at ratio 0.46 gives 460 + 160 = 620 bytes.
            val bytes = picked.sumOf { ceil(sizes[it] * r).toLong() + ENTRY_OVERHEAD }
            if (bytes <= room) return SnapPlan(shrink, step, picked, fixed + bytes)
        }
        return SnapPlan(shrink, sizes.size + 1, emptyList(), fixed)
    }

    /** Poměr zmenšené a původní velikosti všech obrázků dohromady, s přirážkou 15 %. */
    fun ratio(original: List<Long>, shrunk: List<Long>): Double? {
        val input = original.sum()
        val output = shrunk.sum()
        // Empty or non-positive totals give null, which means no shrink estimate. For example,
        // 2000 bytes shrunk to 800 gives 0.4 × 1.15 = 0.46.
        return if (original.isEmpty() || input <= 0 || output <= 0) null
        else (output.toDouble() / input * 1.15).coerceIn(0.01, 1.0)
    }

    /** Rezerva odečtená od limitu při plánování obrázků. */
    const val MARGIN = 262144L

/** Odhad režie archivu na jednu položku. */
const val ENTRY_OVERHEAD = 160L

/** JSON objekt z dvojic; řetězce se escapují, NaN a nekonečno se zapíší jako null. */
fun infoJson(fields: List<Pair<String, Any?>>): String =
    fields.joinToString(",\n  ", "{\n  ", "\n}\n") { (k, v) ->
        val value = when (v) {
            null -> "null"
            is Boolean -> v.toString()
            is Int, is Long -> v.toString()
            is Number -> v.toDouble().let { if (it.isInfinite() || it.isNaN()) "null" else it.toString() }
            else -> TvSender.json(v.toString())
        }
        "${TvSender.json(k)}: $value"
    }

    /**
     * Dávky snímků k nabídnutí: jen neprázdné a jiné než právě nahrávaná, od nejvyššího čísla.
     */
    fun offered(list: List<SnapBatches.Info>, recording: String?): List<SnapBatches.Info> =
        list.filter { it.snaps > 0 && it.name != recording }.sortedByDescending { it.n }

    /** Vejde se další položka do limitu s rezervou 64 KiB? */
    fun fits(written: Long, next: Long, limit: Long): Boolean = written + next + ENTRY_OVERHEAD <= limit - 65536L
}
