/*
 * Orders pairs top to bottom by the top of their second element, an OcrLine; the first is ignored.
 */
package cz.cyranix.core

import kotlin.comparisons.compareValues

class AssemblePairComparator : Comparator<Any?> {
    override fun compare(o1: Any?, o2: Any?): Int {
        return compareValues((o1 as Pair<*, OcrLine>).second.top, (o2 as Pair<*, OcrLine>).second.top)
    }
}
