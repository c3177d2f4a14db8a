package cz.cyranix.core

/**
 * Text rules shared by the trackers and the translation path: comparison keys and tolerant
 * equality of OCR readings, splitting a subtitle into [Segment]s and back, and tidying text
 * before and after translation.
 */
object TextLogic {

    /** A speaker label at the start of a line: one to four words, then ":" and a space or the end. */
    private val SPEAKER = Regex(
        "^\\s*(\\p{L}[\\p{L}\\p{M}'’.\\-]*(?:\\s+(?:\\p{Lu}[\\p{L}\\p{M}'’.\\-]*|\\d+)){0,3})\\s*:(?:\\s+|$)"
    )

    /** A numbered dialogue choice ("1. Not interested."), optionally behind a selection cursor. */
    private val CHOICE = Regex("^(?:([>›»▶►])\\s*)?\\d\\.\\s+(.*)$")

    /** A bracketed part leading the line. */
    private val LEADING_BRACKET = Regex("^\\[([^\\[\\]]*)]")

    /** Sentence-final punctuation, optionally followed by closing quotes or brackets. */
    private val TERMINAL = Regex("[.!?…][\"'”’»)\\]]*$")

    /** A letter that opens a sentence: at the start or after ". ", "! ", "? ", "… ". */
    private val SENTENCE_START = Regex("(^|[.!?…]\\s+)(\\p{Ll})")

    /** English "i" standing alone or before a contraction ("i'm", "i'll"). */
    private val LONE_I = Regex("(?<![\\p{L}'])i(?=$|[^\\p{L}])")

    private val SPACES = Regex("[\\s\\u00A0]+")
    private val INVISIBLE = Regex("[\\u200B-\\u200D\\uFEFF\\p{Cc}&&[^\\n\\t]]")

    /** Speaker names longer than this are not names. */
    private const val MAX_SPEAKER = 40

    /**
     * Comparison key: lower case, apostrophes dropped, other punctuation turned into spaces,
     * single spaces, trimmed. "Hi,  THERE!" gives "hi there"; text without letters or digits gives "".
     */
    fun simplify(s: String): String {
        val sb = StringBuilder(s.length)
        for (c in s.lowercase()) {
            when {
                c.isLetterOrDigit() -> sb.append(c)
                c == '\'' || c == '’' || c == '‘' -> {}
                else -> sb.append(' ')
            }
        }
        return SPACES.replace(sb, " ").trim()
    }

    /** Edit distance (insert, delete, replace one character). */
    fun levenshtein(a: String, b: String): Int {
        val row = IntArray(b.length + 1) { it }
        for (i in 1..a.length) {
            var prev = row[0]
            row[0] = i
            for (j in 1..b.length) {
                val above = row[j]
                row[j] = minOf(above + 1, minOf(row[j - 1] + 1, prev + if (a[i - 1] == b[j - 1]) 0 else 1))
                prev = above
            }
        }
        return row[b.length]
    }

    /**
     * Two readings of the same text: their [simplify] keys are equal or differ by at most one
     * edit per six characters of the longer key (none below four). Two blank texts are similar,
     * a blank and a non-blank one are not.
     */
    fun similar(a: String, b: String): Boolean {
        if (a.isBlank() || b.isBlank()) return a.isBlank() && b.isBlank()
        val x = simplify(a)
        val y = simplify(b)
        if (x == y) return true
        val n = maxOf(x.length, y.length)
        val slack = if (n < 4) 0 else maxOf(1, n / 6)
        if (kotlin.math.abs(x.length - y.length) > slack) return false
        return levenshtein(x, y) <= slack
    }

    /**
     * Splits a "Name: body" line. The speaker is the name exactly as written in [line] (so it can
     * be found in it again); a line without a name gives a null speaker and the whole line.
     */
    fun splitSpeaker(line: String): Segment {
        val m = SPEAKER.find(line)
        val name = m?.groupValues?.get(1)?.trim()
        if (m == null || name.isNullOrEmpty() || name.length > MAX_SPEAKER) return Segment(null, line.trim())
        return Segment(name, line.substring(m.range.last + 1).trim())
    }

    /**
     * The subtitle [text] as segments, one per line: a "Name: body" line gives a speaker, a
     * numbered line a [Segment.choice] (a cursor before the number marks it [Segment.selected]),
     * a bracketed sentence-case caption leading a line its own [Segment.caption] segment. A line
     * without a name continues the previous segment when that one does not end a sentence.
     * [joinSegments] writes the segments back so that this gives them again.
     */
    fun segments(text: String): List<Segment> {
        val out = ArrayList<Segment>()
        for (raw in text.split('\n')) {
            var line = raw.trim()
            val caption = LEADING_BRACKET.find(line)?.takeIf { isCaption(it.groupValues[1]) }
            if (caption != null) {
                out.add(Segment(null, caption.value, caption = true))
                line = line.substring(caption.range.last + 1).trim()
            }
            if (line.isEmpty()) continue
            val choice = CHOICE.find(line)
            if (choice != null) {
                out.add(Segment(null, choice.groupValues[2].trim(), choice = true, selected = choice.groupValues[1].isNotEmpty()))
                continue
            }
            val seg = splitSpeaker(line)
            val prev = out.lastOrNull()
            if (seg.speaker == null && prev != null && !prev.choice && !prev.caption && !TERMINAL.containsMatchIn(prev.body)) {
                out[out.size - 1] = prev.copy(body = (prev.body + " " + seg.body).trim())
                continue
            }
            out.add(seg)
        }
        return out.filter { it.body.isNotBlank() }
    }

    /** A caption is sentence case: its first letter is lower case, it has three letters or more and no capitalised word. */
    private fun isCaption(inner: String): Boolean {
        val t = inner.trim()
        val first = t.firstOrNull { it.isLetter() } ?: return false
        if (!first.isLowerCase() || t.count { it.isLetter() } < 3) return false
        return t.split(' ').none { w -> w.firstOrNull()?.isUpperCase() == true }
    }

    /** Marks as [Segment.prompt] a segment without a speaker that announces the choices right below it. */
    fun markPrompt(segs: List<Segment>): List<Segment> = segs.mapIndexed { i, s ->
        if (s.speaker == null && !s.choice && !s.caption && segs.getOrNull(i + 1)?.choice == true) s.copy(prompt = true)
        else s
    }

    /**
     * The segments as text, one line each: "Name: body", choices numbered from 1 within each run
     * (behind "> " when selected), other segments as their body. Null when there is nothing to write.
     */
    fun joinSegments(segs: List<Segment>): String? {
        val lines = ArrayList<String>()
        var number = 0
        for (s in segs) {
            if (s.body.isBlank()) continue
            number = if (s.choice) number + 1 else 0
            lines += when {
                s.choice -> (if (s.selected) "> " else "") + "$number. " + s.body.trim()
                s.speaker != null -> s.speaker + ": " + s.body.trim()
                else -> s.body.trim()
            }
        }
        return if (lines.isEmpty()) null else lines.joinToString("\n")
    }

    /**
     * Speaker name for display: single spaces, and words written all in capitals or all in
     * lower case get a capital first letter only ("OLD KESSLER" gives "Old Kessler").
     */
    fun normalizeName(name: String): String =
        SPACES.replace(name.trim(), " ").split(' ').joinToString(" ") { w ->
            if (w.any { it.isUpperCase() } && w.any { it.isLowerCase() }) w
            else {
                val sb = StringBuilder(w.lowercase())
                for (i in sb.indices) {
                    if (sb[i].isLetter() && (i == 0 || sb[i - 1] == '-' || sb[i - 1] == '.')) sb.setCharAt(i, sb[i].uppercaseChar())
                }
                sb.toString()
            }
        }

    /**
     * Case of a segment body before translation: a body written in capitals becomes sentence case,
     * and a lower-case first letter is raised. For an [english] source a lone "i" becomes "I".
     */
    fun normalizeCase(body: String, english: Boolean): String {
        var s = body
        val letters = s.count { it.isLetter() }
        if (letters > 3 && s.none { it.isLowerCase() }) {
            s = SENTENCE_START.replace(s.lowercase()) { it.groupValues[1] + it.groupValues[2].uppercase() }
        } else if (s.firstOrNull()?.isLowerCase() == true) {
            s = s[0].uppercaseChar() + s.substring(1)
        }
        if (english) s = LONE_I.replace(s, "I")
        return s
    }

    /** Text as sent to a translator: one line, single spaces. */
    fun forTranslator(text: String): String = SPACES.replace(text, " ").trim()

    /**
     * Brings a translation in line with its [source]: the translator's closing period is dropped
     * when the source has none, a missing "?", "!" or ellipsis of the source is added, and the
     * first letter takes the case of the source's first letter.
     */
    fun finishTranslation(source: String, translated: String): String {
        var t = translated.trim()
        if (t.isEmpty()) return t
        val src = source.trim()
        val end = src.lastOrNull()
        if (end != null && end.isLetterOrDigit() && t.endsWith('.') && !t.endsWith("..")) {
            t = t.dropLast(1).trimEnd()
        } else if (end != null && t.last().isLetterOrDigit()) {
            when {
                src.endsWith("...") -> t += "..."
                end == '?' || end == '!' || end == '…' -> t += end
            }
        }
        val sf = src.firstOrNull()
        val tf = t.firstOrNull()
        if (sf != null && tf != null && sf.isLetter() && tf.isLetter()) {
            if (sf.isLowerCase() && tf.isUpperCase()) t = tf.lowercaseChar() + t.substring(1)
            else if (sf.isUpperCase() && tf.isLowerCase()) t = tf.uppercaseChar() + t.substring(1)
        }
        return t
    }

    /** OCR text tidied: invisible characters dropped, single spaces, lines trimmed, empty lines dropped. */
    fun clean(text: String): String =
        INVISIBLE.replace(text, "").split('\n')
            .map { SPACES.replace(it, " ").trim() }
            .filter { it.isNotEmpty() }
            .joinToString("\n")

    /**
     * [part] reads as a partial reading of [whole]: every word of [part] is found in [whole] in
     * the same order, allowing a typo per word ([StableLines.sameWord]). A reading without words is not.
     */
    fun isSubsetRead(part: String, whole: String): Boolean {
        val p = StableLines.words(part)
        val w = StableLines.words(whole)
        if (p.isEmpty() || p.size > w.size) return false
        var i = 0
        for (word in p) {
            while (i < w.size && !StableLines.sameWord(word, w[i])) i++
            if (i == w.size) return false
            i++
        }
        return true
    }

    /** The text ends a sentence (".", "!", "?", "…", possibly inside closing quotes). */
    fun looksComplete(text: String): Boolean = TERMINAL.containsMatchIn(text.trim())

    /** Font size of an OCR line in pixels: the median height of its words, or its height per row. */
    fun fontSizeOf(line: OcrLine): Int {
        val h = line.words.map { it.height }.filter { it > 0 }.sorted()
        return if (h.isNotEmpty()) h[h.size / 2] else line.height / maxOf(1, line.rows)
    }
}
