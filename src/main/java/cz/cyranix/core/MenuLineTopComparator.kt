package cz.cyranix.core

/** Sorts menu lines from top to bottom. */
class MenuLineTopComparator : Comparator<MenuLine> {

    /**
     * Equal tops give 0, so a stable sort keeps those lines in input order.
     */
    override fun compare(first: MenuLine, second: MenuLine) =
            compareValues(first.top, second.top)
}
