package cz.cyranix.core

/**
 * Offline demo game: a hand-written scene of subtitle lines played in a loop.
 */
object DemoGame {
    /** How long a subtitle line stays on screen. */
    const val SHOWN_MS = 6_000L

    /** Pause (an empty line) between two subtitles. */
    const val GAP_MS = 1_500L

    /** Lines of the demo scene; empty strings are the pauses between subtitles. */
    val lines = listOf(
        "Marek: We need money, Jonas.",
        "",
        "Jonas: I reckon we won't find anything in Greyford.",
        "",
        "Get on your horse, we ride at dawn.",
        "",
        "Silas: If we keep going like this,\nthe marshals will find us.",
        "",
        "MIRA: Are you sure this is the right way?",
        "",
        "Tobin: no idea, but we can't stay here",
        "",
        "WE HAVE TO GET OUT OF HERE!",
        "",
        "Wait",
        "",
        "[Old Kessler] You two were never supposed to meet.",
        "",
        "Mira: I'll take the left door.\nTobin: Then I'm going right.",
        "",
        "Lena: Keep your voice down, they can hear us.",
        "",
        "I don't think anyone has been here for years.",
        "",
        "Davor: Hand me the lantern and stay close.",
        "",
        "Lena: The bridge is out, we have to swim.",
        "",
        "Davor: Run for the gate!",
        "",
        "Kessler: So, what will it be?\n1. I'll take the job.\n2. Tell me more about the pay.\n3. Not interested.",
        ""
    )

    /**
     * Without the MULTILINE option ^ matches only at the very start of the string, so a multi-line
     * subtitle must be checked line by line; "10. " does not match.
     */
    private val CHOICE_LINE = Regex("^\\d\\. ")

    /** True if the line starts with a numbered dialogue choice such as "1. ". */
    fun isChoiceLine(line: String): Boolean = CHOICE_LINE.containsMatchIn(line)

    /** Hand-tuned look of a demo subtitle: relative text size and whether it is busy. */
    data class Style(val size: Float, val busy: Boolean)

    /** Style of the given demo subtitle, picked by how it begins. */
    fun style(subtitle: String): Style {
        // Checks run in order on prefixes; "[Old Kessler]" starts with "[" and so gets the
        // default, not the Kessler style.
        if (subtitle.startsWith("Lena: Keep")) return Style(size = 0.024f, busy = false)
        if (subtitle.startsWith("I don't think")) return Style(size = 0.020f, busy = false)
        if (subtitle.startsWith("Davor: Hand")) return Style(size = 0.016f, busy = false)
        if (subtitle.startsWith("Lena: The bridge")) return Style(size = 0.026f, busy = true)
        if (subtitle.startsWith("Davor: Run")) return Style(size = 0.060f, busy = false)
        if (subtitle.startsWith("Kessler:")) return Style(size = 0.028f, busy = false)
        return Style(size = 0.032f, busy = false)      // default style
    }

    /** Length of one full loop over all lines and pauses, in milliseconds. */
    val cycleMs: Long = lines.sumOf { if (it.isEmpty()) GAP_MS else SHOWN_MS }

    /**
     * Index of the line shown at the given moment. The lines loop: each stays for [SHOWN_MS],
     * each pause for [GAP_MS].
     */
    fun indexAt(ms: Long): Int {
        // With 16 lines and 16 pauses the loop is 96000 + 24000 = 120000 ms. The double modulo
        // maps ms = -1000 to 119000, the last pause. lines must not be empty, otherwise cycleMs is
        // 0 and % throws ArithmeticException.
        var t = ((ms % cycleMs) + cycleMs) % cycleMs    // position in the loop (also for a negative ms)
        lines.forEachIndexed { i, line ->
            val span = if (line.isEmpty()) GAP_MS else SHOWN_MS
            if (t < span) return i
            t -= span
        }
        return 0
    }

    /** The line shown at the given moment; an empty string is a pause. */
    fun subtitleAt(ms: Long): String = lines[indexAt(ms)]

    /** How long the line shown at the given moment has already been on screen. */
    fun shownFor(ms: Long): Long {
        // Same walk as indexAt, but returns the offset into the current span: ms = 7000 gives
        // 1000.
        var t = ((ms % cycleMs) + cycleMs) % cycleMs
        for (line in lines) {
            val span = if (line.isEmpty()) GAP_MS else SHOWN_MS
            if (t < span) return t
            t -= span
        }
        return 0
    }
}
