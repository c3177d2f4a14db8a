package cz.cyranix.core

/**
 * Formát záznamů o pádech: sestavení záznamu, přidání do uloženého textu a jeho čtení.
 */
object CrashReport {
    /** Kolik posledních záznamů se ponechává. */
    const val KEEP = 3

    /** Kolik neprázdných řádků trasování se uloží. */
    private const val MAX_LINES = 30

    /** Odděluje záznamy v uloženém textu. */
    const val SEP = "\n=== pád ===\n"

    /**
     * Sestaví záznam: hlavička s časem, verzí a vláknem, nejvýš [MAX_LINES] neprázdných řádků
     * trasování a poslední příčina „Caused by“ z uříznuté části. Výsledek projde [Redact].
     */
    fun format(time: String, version: String, thread: String, e: Throwable): String {
        // Blank lines are removed before slicing, so MAX_LINES counts only non-blank lines.
        val raw = e.stackTraceToString().lines().filter { it.isNotBlank() }
        val head = raw.take(MAX_LINES)
        // Lines past the limit are used only to find the single "Caused by" footer.
        val cut = raw.drop(MAX_LINES)
        // Z uříznuté části se ponechá jen poslední „Caused by“.
        val foot = cut.lastOrNull { it.startsWith("Caused by") }?.let { "… $it" }
        val blob = (head + listOfNotNull(foot)).joinToString("\n")
        // Redaction covers the whole entry, including the header. The thread name is cut to 40
        // characters first.
        return Redact.clean(
            "$time · CyraNix $version · vlákno ${thread.take(40)}\n" +
                blob,
        )
    }

    /** Přidá záznam na konec a ponechá posledních [KEEP]. */
    fun append(old: String?, entry: String): String =
        (entries(old) + entry.trim()).takeLast(KEEP).joinToString(SEP, prefix = SEP)

    /** Rozdělí uložený text na jednotlivé neprázdné záznamy. */
    fun entries(all: String?): List<String> =
        (all ?: "").split(SEP).map { it.trim() }.filter { it.isNotEmpty() }

    /** Nejnovější záznam, nebo null. */
    fun last(all: String?): String? = entries(all).lastOrNull()

    /** První dva řádky záznamu. */
    fun summary(entry: String): String =
        entry.lines().take(2).joinToString("\n")
}
