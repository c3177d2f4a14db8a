package cz.cyranix.core

/**
 * Rozhodnutí o aktualizaci z údaje na CDN: přečíst text, porovnat číslo a až pak mlčet
 * nebo ohlásit — nic tady samo nestahuje ani neinstaluje.
 */
object UpdateCheck {

    /** Kanál vydání; [tag] je složka na CDN. */
    enum class Channel(val tag: String) {
        /** ostrý release aplikace */
        STABLE("latest"),
        /** předběžná verze */
        TEST("zkusebni")
    }

    /** Údaj ze souboru verze: číslo kódu a zobrazovaný název. */
    data class Remote(val code: Int, val name: String)

    /** Nabídka k ohlášení: která verze a z jakého kanálu. */
    data class Offer(val remote: Remote, val channel: Channel)

    /**
     * `číslo [název]` — bez názvu se ukáže číslo. Neplatné číslo = žádný údaj.
     */
    fun parse(text: String?): Remote? {
        val parts = (text ?: "").trim().split(Regex("\\s+"))
        val code = parts.getOrNull(0)?.toIntOrNull()?.takeIf { it in 1..1_000_000 } ?: return null
        val name = parts.getOrNull(1)?.take(20) ?: code.toString()
        return Remote(code, name)
    }

    /** Nová verze = kód ze serveru je vyšší než ten, co máme teď. */
    fun isNewer(remote: Remote?, currentCode: Int): Boolean = remote != null && remote.code > currentCode

    /** Novější z testovací a ostré verze, pokud je některá novější než současná; při shodě vyhrává ostrá. */
    fun pick(stable: Remote?, test: Remote?, currentCode: Int): Offer? {
        val newStable = stable?.takeIf { isNewer(it, currentCode) }
        val newTest = test?.takeIf { isNewer(it, currentCode) }
        return when {
            newTest != null && (newStable == null || newTest.code > newStable.code) -> Offer(newTest, Channel.TEST)
            newStable != null -> Offer(newStable, Channel.STABLE)
            else -> null
        }
    }

    /** Kánon URL souboru na CDN: /d/<kanál>/<jméno>. */
    fun url(channel: Channel, file: String): String = "$BASE${channel.tag}/$file"

    /** Klíč textu hlášky pro stav instalace. */
    fun problemKey(status: Int): String = when (status) {
        3 -> "upd_cancel"
        5 -> "upd_sig"
        6 -> "upd_space"
        else -> "upd_fail"
    }

    private const val BASE = "https://downloads.example/d/"
}
