/*
 * Orders OCR lines by top coordinate, smaller first; any non-line argument makes the cast throw.
 */
package cz.cyranix.core

import kotlin.comparisons.compareValues

class AssembleLineComparator : Comparator<Any?> {
    override fun compare(o1: Any?, o2: Any?): Int =
        compareValues((o1 as OcrLine).top, (o2 as OcrLine).top)
}
