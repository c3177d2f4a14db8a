package cz.cyranix.core

/**
 * Extract the server address and passphrase from OCR'd lines of the TV's
 * screen.
 *
 * Pure logic (no Android deps). OCR confuses some digits with letters
 * (0↔O/o, 1↔I/l/|), so the IP is read under that substitution and the
 * passphrase is canonicalized where the alphabet allows it:
 *   - a read whose other letters are all hex (A–F) gets O→0 and I→1
 *     (`passFixed` when that changed anything);
 *   - a read with O/I/0/1 next to non-hex letters is returned as seen,
 *     with `passUnsure=true`;
 *   - `pass=null` when no read survives the checks, or when several
 *     different reads do.
 */
object LgScan {

    private const val PASS_LEN = 6

    // IPv4 where the digit-like OCR confusions (O, o, I, l, |) may stand in
    // for digits; they are mapped to digits by [digits]. Not part of a longer
    // dotted number.
    private val IP_CANDIDATE = Regex(
        """(?<![0-9.])([0-9OoIl|]{1,3})\s*[.,]\s*([0-9OoIl|]{1,3})\s*[.,]\s*([0-9OoIl|]{1,3})\s*[.,]\s*([0-9OoIl|]{1,3})(?![0-9.])""",
    )

    // Letters a hex passphrase may contain.
    private const val HEX_LETTERS = "ABCDEF"

    // Tokens that look like passphrase candidates but are screen words.
    private val WORDS = setOf("SERVER", "STATUS", "REMAIN", "DEVICE", "LOGOUT", "SIGNIN", "EXTEND", "ENABLE")

    fun parse(lines: List<String>): LgScanResult {
        // Java regex \s does not match U+00A0, so it becomes a plain space before the spaced-octet
        // pattern sees it.
        val clean = lines.map { it.replace('\u00A0', ' ').trim() }.filter { it.isNotEmpty() }
        val ip = findIp(clean)
        val pass = findPass(clean)
        return LgScanResult(ip, pass?.first, pass?.second ?: false, pass?.third ?: false)
    }

    fun parse(text: String): LgScanResult = parse(text.lines())

    // ---- IP -------------------------------------------------------------

    /** The server address, if one can be read unambiguously. */
    private fun findIp(lines: List<String>): String? {
        // address → labelled by its own line or the line directly above
        // (the value wrapped to a second line under the label).
        val found = LinkedHashMap<String, Boolean>()
        for ((i, line) in lines.withIndex()) {
            for (m in IP_CANDIDATE.findAll(line)) {
                val octets = m.groupValues.drop(1).map(::digits)
                if (octets.any { it == null }) continue
                val ip = octets.joinToString(".") { it!!.toInt().toString() }
                // Zero-padded octets are not taken as an address.
                if (octets.any { it!!.length > 1 && it.startsWith("0") }) continue
                // Any exception from LgInstall.address drops the candidate.
                if (runCatching { LgInstall.address(ip) }.isFailure) continue
                val sameLine = line.substring(0, m.range.first)
                val labelled = hasIpLabel(sameLine) ||
                        (i > 0 && hasIpLabel(lines[i - 1]) && lines[i - 1].length <= 12)
                // The same address seen several times stays labelled once any sighting was.
                found[ip] = found[ip] == true || labelled
            }
        }
        // A single distinct address wins even without a label.
        if (found.size == 1) return found.keys.first()
        // Several valid candidates: a labelled one wins, anything else is ambiguous.
        val labelled = found.filterValues { it }.keys
        return if (labelled.size == 1) labelled.first() else null
    }

    // A standalone "IP" label, not part of a longer word.
    private fun hasIpLabel(line: String) = Regex("""(?i)(^|[^a-z])ip([^a-z]|$)""").containsMatchIn(line)

    // Digits only, confusion-mapped; null if anything else remains.
    private fun digits(group: String): String? {
        val s = group.map {
            when (it) {
                'O', 'o' -> '0'
                'I', 'l', '|' -> '1'
                else -> it
            }
        }.joinToString("")
        return if (s.all(Char::isDigit)) s else null
    }

    // ---- passphrase -------------------------------------------------------

    private fun findPass(lines: List<String>): Triple<String, Boolean, Boolean>? {
        // Anchor the search by the passphrase caption.
        val labels = lines.indices.filter { isPassLabel(lines[it]) }
        val runs = LinkedHashSet<String>()
        if (labels.isEmpty()) {
            // Without a visible label, search the lines just below the keyserver line.
            val i = lines.indexOfFirst(::isKeyServer)
            if (i < 0) return null
            // Up to four lines below. If the keyserver line is last, the range is empty.
            for (j in (i + 1)..minOf(i + 4, lines.lastIndex)) runs += tokens(lines[j])
        } else {
            for (li in labels) {
                // The passphrase may follow the caption on the same line.
                runs += tokens(afterLabel(lines[li]))
                // Checks runs across all captions, so once an earlier caption produced a
                // candidate, later captions don't search below.
                if (runs.isEmpty()) for (j in (li + 1)..minOf(li + 2, lines.lastIndex)) {
                    // Stop at the next caption so its value isn't taken for this one.
                    if (isPassLabel(lines[j]) || isKeyServer(lines[j])) break
                    runs += tokens(lines[j])
                    // Stop at the first line below the caption that yields a candidate.
                    if (runs.isNotEmpty()) break
                }
            }
            // Fallback: any candidate anywhere that mixes digits and letters.
            if (runs.isEmpty())
                // Only reached when captions exist but none yielded a candidate. `|` counts as
                // neither digit nor letter here.
                runs += lines.flatMap(::tokens).filter { t ->
                    t.any { it.isDigit() } && t.any { it.isLetter() }
                }
        }
        // Reads that canonicalize alike ("AOBIC2", "A0B1C2") collapse, keeping the first one's
        // flags. No read or several distinct ones give null.
        return runs.mapNotNull(::resolve).distinctBy { it.first }.singleOrNull()
    }

    // Whether the line, reduced to its letters, contains a passphrase caption.
    private fun isPassLabel(line: String) =
        line.lowercase().filter { it.isLetter() }.let {
            "passphr" in it || "phrase" in it || "passph" in it || "pasphrase" in it
        }

    /** The part of the line after the passphrase caption, or the whole line if it is not found. */
    private fun afterLabel(line: String): String {
        // Tolerates spacing and a dropped "r" in "phrase", e.g. "Pass ph ase:".
        val i = Regex("""(?i)[a-z]*ph\s*r?\s*a\s*s\s*e|passph[a-z]*""").find(line) ?: return line
        return line.substring(i.range.last + 1)
    }

    /** Whether the line, reduced to its letters, contains a keyserver caption. */
    private fun isKeyServer(line: String) =
        line.lowercase().filter { it.isLetter() }.let { "keyserver" in it || "keyserv" in it }

    /**
     * Passphrase candidates in a line: 6-character runs with no lowercase
     * letters other than the confusable `l`/`o`, excluding screen words.
     */
    private fun tokens(s: String) = Regex("""[^A-Za-z0-9|]+""").split(s)
        .filter { it.length == PASS_LEN }
        .filter { t ->
            t.count { it.isLowerCase() && it != 'l' && it != 'o' } == 0 &&
                    t.uppercase() !in WORDS
        }

    /**
     * Candidate → (canonical uppercase read, whether it was canonicalized,
     * whether the read stays unsure), or null if it can't be a passphrase.
     */
    private fun resolve(run: String): Triple<String, Boolean, Boolean>? {
        // Only lowercase l maps to I; an uppercase L stays L.
        val c = run.map {
            when (it) {
                'o' -> 'O'; 'l' -> 'I'; '|' -> 'I'
                else -> it.uppercaseChar()
            }
        }.joinToString("")
        // Non-ASCII letters survive uppercasing and are rejected here.
        if (c.any { it !in 'A'..'Z' && it !in '0'..'9' }) return null
        // A read without digits needs at least one hex letter.
        if (c.none { it.isDigit() } && c.none { it in HEX_LETTERS }) return null
        if (c.any { it in "OI01" }) {
            // Non-hex letters besides O/I: can't tell which of O/I/0/1 is meant.
            if (c.filter { it.isLetter() && it != 'O' && it != 'I' }.any { it !in HEX_LETTERS })
                return Triple(c, false, true)
            // Example: "AOBIC2" becomes "A0B1C2" with passFixed=true; "A0B1C2" stays as is with
            // passFixed=false.
            val canon = c.replace('O', '0').replace('I', '1')
            return Triple(canon, canon != c, false)
        }
        // No O/I/0/1 present, so nothing is ambiguous, e.g. "3FA9C2".
        return Triple(c, false, false)
    }
}
