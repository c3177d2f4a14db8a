/*
 * Orders Pair elements ascending by the top value of their MenuLine second component.
 */
package cz.cyranix.core

class GameMenuPhotoPairComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val y1 = (a as Pair<*, MenuLine>).second.top
        val y2 = (b as Pair<*, MenuLine>).second.top
        return compareValues(y1, y2)
    }
}
