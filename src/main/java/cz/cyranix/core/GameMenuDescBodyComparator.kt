/*
 * Orders MenuLine elements ascending by their top value, casting each argument.
 */
package cz.cyranix.core

class GameMenuDescBodyComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as MenuLine).top, (b as MenuLine).top)
}
