package cz.cyranix.core

import java.io.File

/** Vzdálený záznam z TV: řádky diagnostiky poslané z TV se ukládají do souboru [file]. */
object TvLog {
    /**
     * While this is null, add writes nothing and read returns an empty string.
     */
    @Volatile var file: File? = null
    const val MAX_LINES_PER_MESSAGE = 100
    const val MAX_LINE = 300
    const val MAX_CHARS = 60_000
    const val FILE = "tv-zaznam.txt"

    /** Řádky ze zprávy `{"typ":"zaznam","radky":[...]}` – ořezané a bez ovládacích znaků; null pro cizí zprávu. */
    fun parse(msg: String): List<String>? {
        val obj = MiniJson.obj(msg) ?: return null
        if (obj["typ"] != "zaznam") return null
        // A "zaznam" message without a "radky" list yields an empty list rather than null, so it
        // still counts as a log message.
        val lines = obj["radky"] as? List<*> ?: return emptyList()
        // The 100-line cap applies before cleaning, so lines that clean down to empty still count
        // toward it.
        return lines.take(MAX_LINES_PER_MESSAGE)
            .mapNotNull { (it as? String)?.let(::cleanLine) }
            .filter { it.isNotEmpty() }
    }

    fun cleanLine(s: String) =
        s.replace(Regex("[\\p{C}]+"), " ").trim().take(MAX_LINE)

    /** Připojí řádky a hlídá strop [max]: nad ním ponechá jen posledních [max] znaků
     *  a zahodí začátek useknutého prvního řádku. */
    fun merge(old: String?, lines: List<String>, max: Int = MAX_CHARS): String {
        val text = (old ?: "") + lines.joinToString("") { it + "\n" }
        if (text.length <= max) return text
        val cut = text.takeLast(max)
        // Example: a cut of "gh\nij\n" becomes "ij\n". A cut whose only newline is its last
        // character is kept whole.
        val i = cut.indexOf('\n')
        // je-li jediný konec řádku až na konci, ponechá se ořez celý
        return if (i in 0 until cut.length - 1) cut.substring(i + 1) else cut
    }

    /** Posledních [n] neprázdných řádků. */
    fun tail(all: String?, n: Int): String =
        (all ?: "").lines().filter { it.isNotBlank() }.takeLast(n).joinToString("\n")

    /** Připojí řádky do souboru; zápis drží synchronizace. */
    @Synchronized fun add(lines: List<String>) {
        val f = file ?: return
        if (lines.isEmpty()) return
        try {
            // The whole file is read and rewritten on each add, so the size cap applies to the
            // file as a whole.
            f.writeText(merge(if (f.exists()) f.readText() else "", lines))
        } catch (_: Exception) { /* chyba zápisu záznamu se ignoruje */ }
    }

    /** Celý záznam pro zobrazení; bez souboru nebo při chybě prázdný řetězec. */
    @Synchronized fun read(): String =
        try { file?.let { if (it.exists()) it.readText() else "" } ?: "" } catch (_: Exception) { "" }
}
