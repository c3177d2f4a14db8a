/*
 * Orders OCR blocks top to bottom by their highest line; a block without lines counts as
 * Int.MAX_VALUE, sorting last.
 */
package cz.cyranix.core

import kotlin.comparisons.compareValues

class AssembleBlockComparator : Comparator<Any?> {
    override fun compare(o1: Any?, o2: Any?): Int {
        val a = (o1 as OcrBlock).lines.minOfOrNull { it.top } ?: Int.MAX_VALUE
        val b = (o2 as OcrBlock).lines.minOfOrNull { it.top } ?: Int.MAX_VALUE
        return compareValues(a, b)
    }
}
