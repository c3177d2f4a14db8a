package cz.cyranix.core

object Ps5CodeScan {

    // Eight digits in a row, or four digits alone on a line.
    private val EIGHT = Regex("(?<!\\d)\\d{8}(?!\\d)")
    /**
     * This is matched against the trimmed line as read, not the joined one.
     */
    private val FOUR  = Regex("^\\d{4}$")

    /**
     * The 8-digit PS5 code. Accepted are contiguous digits (spaces, no-break
     * spaces and dashes between digits are dropped first) and 4+4 split across
     * adjacent lines. Only one unique value in the frame is accepted; otherwise
     * null.
     */
    fun parse(lines: List<String>): String? {
        val seen = LinkedHashSet<String>()
        val cleaned = lines.map { it.trim() }
        cleaned.forEachIndexed { i, line ->
            val joined = line.replace(Regex("(?<=\\d)[ \\u00A0\\-](?=\\d)"), "")
            EIGHT.findAll(joined).forEach { seen.add(it.value) }
            if (FOUR.matches(line) && i + 1 < cleaned.size && FOUR.matches(cleaned[i + 1]))
                // Every adjacent pair adds a candidate, so three such lines give two values and
                // the result is null.
                seen.add(line + cleaned[i + 1])
        }
        // Repeats of one value count once. Two different codes give null.
        return seen.singleOrNull()
    }

    // ── home IP ── a dotted quad in a private range, preferably next to a label.

    private val IP = Regex("(?<![\\d.])(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})(?![\\d.])")

    // Labels that plainly say the number is an IP address.
    private val IPV4_LABEL = Regex("(?i)ipv4|ip\\s*(address|adresa)|adresa\\s*ip")

    /**
     * The console's address. Every private address on screen is a candidate;
     * one is labelled when a label stands before it on its line, or on the line
     * above when that line holds no address itself. A single labelled address
     * wins; several labelled ones give null. Without a label, the only
     * candidate that does not end in `.1` or `.254` is taken.
     */
    fun ip(lines: List<String>): String? {
        val seen = LinkedHashSet<String>()
        val promoted = LinkedHashSet<String>()
        val cleaned = lines.map { it.trim() }
        for ((i, line) in cleaned.withIndex()) for (hit in IP.findAll(line)) {
            val part = hit.groupValues.drop(1)
            val quad = part.map { it.toInt() }
            if (quad.any { it > 255 }) continue                 // not an address
            // Parts with leading zeros, such as "010", are rejected.
            if (part.any { it.length > 1 && it.startsWith("0") }) continue
            val v = quad.joinToString(".")
            if (!home(quad)) continue
            val before = line.substring(0, hit.range.first)
            val labelled = IPV4_LABEL.containsMatchIn(before) ||
                (i > 0 && IPV4_LABEL.containsMatchIn(cleaned[i - 1]) && IP.find(cleaned[i - 1]) == null)
            // promoted holds every candidate, labelled or not.
            if (labelled) { seen.add(v); promoted.add(v) } else promoted.add(v)
        }
        seen.singleOrNull()?.let { return it }
        if (seen.size > 1) return null
        // No labelled address: take the only candidate that is not a .1 or .254.
        val fallback = promoted.filter { !it.endsWith(".1") && !it.endsWith(".254") }
        return fallback.singleOrNull()
    }

    /** A private range, with a last part neither 0 nor 255. */
    private fun home(p: List<Int>): Boolean {
        val private = when {
            p[0] == 10 -> true
            p[0] == 172 && p[1] in 16..31 -> true
            p[0] == 192 && p[1] == 168 -> true
            else -> false
        }
        return private && p[3] in 1..254
    }
}
