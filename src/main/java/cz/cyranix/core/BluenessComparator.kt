package cz.cyranix.core

class BluenessComparator : Comparator<Int> {

    // orders colours by their weighted channel sum (3 R + 6 G + B)
    override fun compare(first: Int, second: Int): Int {
        // Alpha is masked off; pure red 0xFF0000 scores 765 and pure blue 255.
        fun bluenessOf(c: Int) = ((c shr 16) and 0xFF) * 3 + ((c shr 8) and 0xFF) * 6 + (c and 0xFF)

        return compareValues(bluenessOf(first), bluenessOf(second))
    }
}
