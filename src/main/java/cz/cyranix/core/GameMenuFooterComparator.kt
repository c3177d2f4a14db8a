/*
 * Orders MenuLine elements ascending by their left value, casting each argument.
 */
package cz.cyranix.core

class GameMenuFooterComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as MenuLine).left, (b as MenuLine).left)
}
