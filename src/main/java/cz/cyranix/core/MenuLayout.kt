package cz.cyranix.core

/**
 * Layout values for a menu; [isEmpty] when none of them is positive.
 */
data class MenuLayout(
    val pauseLine: Float = 0f,
    val subLine: Float = 0f,
    val photoLine: Float = 0f,
    val footerRight: Float = 0f,
) {
    /**
     * Zero counts as unset, the same as any negative value.
     */
    val isEmpty: Boolean get() =
        pauseLine <= 0f && subLine <= 0f && photoLine <= 0f && footerRight <= 0f
}
