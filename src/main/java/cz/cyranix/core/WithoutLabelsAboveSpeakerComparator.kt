/*
 * Orders pairs by the top of the OcrLine each holds second, smaller first; the first component
 * plays no part.
 */
package cz.cyranix.core

import kotlin.comparisons.compareValues

class WithoutLabelsAboveSpeakerComparator : Comparator<Any?> {
    override fun compare(o1: Any?, o2: Any?): Int {
        val (_, firstLineA) = o1 as Pair<*, OcrLine>
        val (_, firstLineB) = o2 as Pair<*, OcrLine>
        return compareValues(firstLineA.top, firstLineB.top)
    }
}
