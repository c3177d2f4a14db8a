/*
 * Orders MenuLine elements ascending by top, and any other element type fails the cast.
 */
package cz.cyranix.core

class GameMenuSettingsTopComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val y1 = (a as MenuLine).top
        val y2 = (b as MenuLine).top
        return compareValues(y1, y2)
    }
}
