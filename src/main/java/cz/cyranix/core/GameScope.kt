package cz.cyranix.core

/** Legacy volba `false` vypne, pokud uživatel sám nevybral; jinak platí [value]. */
object GameScope {
    /**
     * Only false with no user choice overrides; null behaves like true.
     */
    fun resolve(legacyTexts: Boolean?, chosen: Boolean, value: Boolean): Boolean =
        if (legacyTexts == false && !chosen) false else value
}
