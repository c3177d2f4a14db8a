package cz.cyranix.core

import kotlin.math.abs
import kotlin.math.ceil

/**
 * Porovnávání řádků titulků po slovech: tolerance překlepů, shoda řádků,
 * nahrazení starší verze textu novější a počítání tvarových vad.
 */
object StableLines {

    /**
     * A word is a run of letters or digits, optionally followed by an apostrophe and letters, so
     * "don't" stays one word.
     */
    private val WORD = Regex("[\\p{L}\\p{Nd}\\p{Nl}\\p{No}]+(?:['’][\\p{L}]+)?")

    /** Slova v malých písmenech. */
    fun words(s: String): List<String> = WORD.findAll(s.lowercase()).map { it.value }.toList()

    /** Jedno slovo = jedno slovo dvou přepisů: buď stejné, nebo překlep (Levenshtein 1). */
    fun sameWord(a: String, b: String): Boolean =
        a == b || (a.length >= 4 && b.length >= 4 && abs(a.length - b.length) <= 1 &&
            TextLogic.levenshtein(a, b) <= 1)

    /** Malé písmeno následované velkým ("aB"). */
    private val CASE_FLIP = Regex("\\p{Ll}\\p{Lu}")

    /** Dvě velká písmena na začátku a za nimi malé. */
    private val CAPS_THEN_LOWER = Regex("^\\p{Lu}{2}\\p{Ll}")

    /** Písmeno a číslice hned vedle sebe. */
    private val DIGIT_IN_WORD = Regex("\\p{L}\\d|\\d\\p{L}")

    /** Řádek začínající mluvčím psaným malým písmenem. */
    private val LOWER_SPEAKER = Regex("^\\p{Ll}\\p{L}*:")

    /** Povolené střídání velikosti ("McDonald", "MacBook", "iPhone"). */
    private val OK_FLIP = Regex("^(?:Mc|Mac|i)\\p{Lu}\\p{Ll}+(?:'s)?$")

    /** ...množné číslo zkratky ("GIFs"). */
    private val OK_PLURAL = Regex("^\\p{Lu}{2,}s$")

    /** ...ani číselné označení ("1st", "90s"). */
    private val OK_NUMBER = Regex("^\\d+(?:st|nd|rd|th|s)$")

    /**
     * Počet tvarových vad textu: mluvčí psaný malým písmenem a slova s podezřelým
     * střídáním velkých a malých písmen nebo s číslicí uvnitř.
     */
    fun noise(text: String): Int {
        // A lowercase speaker counts at most once, and only at the start of the trimmed text.
        var n = if (LOWER_SPEAKER.containsMatchIn(text.trim())) 1 else 0
        for (raw in text.split(' ', '\n')) {
            // Strips surrounding punctuation, e.g. "(iPhone)," becomes "iPhone". Single characters
            // are skipped.
            val t = raw.trim { !it.isLetterOrDigit() }
            if (t.length < 2) continue
            // The else-if chain counts each word at most once, even if it has several defects.
            if (CASE_FLIP.containsMatchIn(t) && !OK_FLIP.matches(t)) n++
            else if (CAPS_THEN_LOWER.containsMatchIn(t) && !t.matches(OK_PLURAL)) n++
            else if (DIGIT_IN_WORD.containsMatchIn(t) && !t.matches(OK_NUMBER)) n++
        }
        return n
    }

    /**
     * Jsou zjednodušené podoby obou jmen podobné? Prázdné podoby se neshodují.
     */
    fun variant(a: String, b: String): Boolean {
        val ka = TextLogic.simplify(a)
        val kb = TextLogic.simplify(b)
        // Empty forms never match, not even each other.
        if (ka.isEmpty() || kb.isEmpty()) return false
        return TextLogic.similar(ka, kb)
    }

    /**
     * Stejný řádek? Krátký řádek (do dvou slov) musí sedět celý, jinak aspoň podíl
     * `ratio` slov kratšího řádku; slova se smějí lišit překlepem.
     */
    fun sameLine(a: String, b: String, ratio: Float = 0.6f): Boolean {
        val wa = words(a)
        val wb = words(b)
        if (wa.isEmpty() || wb.isEmpty()) return false
        // Short is the line with fewer words. On a tie it is a.
        val (short, long) = if (wa.size <= wb.size) wa to wb else wb to wa
        val taken = BooleanArray(long.size)
        var hit = 0
        for (w in short) {
            // Greedy matching: each word of the long line is used at most once, and short words
            // without a match are skipped.
            val i = long.indices.firstOrNull { !taken[it] && sameWord(w, long[it]) } ?: continue
            taken[i] = true
            hit++
        }
        // Example: 4 short words at 0.6 need ceil(2.4) = 3 hits. One or two words must all match.
        val need = if (short.size <= 2) short.size else ceil(ratio * short.size).toInt()
        return hit >= need
    }

    /** Nahrazuje nový text starý? Každý starý řádek musí mít v novém odpovídající řádek ve stejném pořadí. */
    fun supersedes(old: String, new: String): Boolean {
        val o = TextLogic.segments(old).map(::line)
        val n = TextLogic.segments(new).map(::line)
        // A new text with fewer lines cannot cover every old line.
        if (o.isEmpty() || n.isEmpty() || n.size < o.size) return false
        var i = 0
        // Old lines are matched in order. Extra new lines may sit between them, and each new line
        // answers only one old line.
        o.forEach { line ->
            while (i < n.size && !sameLine(line, n[i])) i++
            if (i == n.size) return false
            i++
        }
        return true
    }

    /** Plná podoba řádku (mluvčí + text) pro porovnání napříč verzemi. */
    fun line(s: Segment): String = (s.speaker?.let { "$it: " } ?: "") + s.body
}
