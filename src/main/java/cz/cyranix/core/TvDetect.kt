package cz.cyranix.core

/**
 * Automatická volba produktu podle nalezených značek. Má-li jen jeden výrobce nálezy, vybere jeho
 * produkt; má-li je oba nebo žádný, nevybírá (uživatel potvrdí ve výběru).
 */
object TvDetect {
    /** Produkt k předvýběru, nebo null, má-li uživatel potvrdit výběr sám. */
    fun suggest(lg: List<String>, samsung: List<String>): TvType? = when {
        // If both makers have hits, or neither does, nothing is preselected and the user chooses.
        lg.isNotEmpty() && samsung.isEmpty() -> TvType.LG
        samsung.isNotEmpty() && lg.isEmpty() -> TvType.SAMSUNG
        else -> null
    }
}
