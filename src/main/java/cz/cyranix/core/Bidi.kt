package cz.cyranix.core

/**
 * Zjistí, zda text obsahuje znak z rozsahů RTL písem (hebrejština, arabština…).
 */
object Bidi {

    fun hasRtl(s: CharSequence?): Boolean {
        if (s == null) return false
        for (c in s) if (isRtl(c)) return true
        return false
    }

    fun isRtl(c: Char): Boolean =
        c in '\u0590'..'\u08FF' ||     // Hebrew, Arabic, Syriac, Thaana, N'Ko… + suplementy
        c in '\uFB1D'..'\uFDFF' ||     // hebrejské/arabské prezentační formy A
        c in '\uFE70'..'\uFEFC'        // arabské prezentační formy B
}
