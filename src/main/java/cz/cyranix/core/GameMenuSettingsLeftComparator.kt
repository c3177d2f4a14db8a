/*
 * Orders MenuLine elements ascending by left, and any other element type fails the cast.
 */
package cz.cyranix.core

class GameMenuSettingsLeftComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val x1 = (a as MenuLine).left
        val x2 = (b as MenuLine).left
        return compareValues(x1, x2)
    }
}
