/*
 * Orders GameMenu.Tab elements ascending by their left value, casting each argument first.
 */
package cz.cyranix.core

class GameMenuSettingsTabComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val x1 = (a as GameMenu.Tab).left
        val x2 = (b as GameMenu.Tab).left
        return compareValues(x1, x2)
    }
}
