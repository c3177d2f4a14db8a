/*
 * Orders Triple elements ascending by the entry at index 1 of their FloatArray component.
 */
package cz.cyranix.core

class GameMenuControlsComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val y1 = (a as Triple<*, FloatArray, *>).second[1]
        val y2 = (b as Triple<*, FloatArray, *>).second[1]
        return compareValues(y1, y2)
    }
}
