package cz.cyranix.core

/** A paragraph assembled from recognised lines. */
class Para(
        val text: StringBuilder,
        var left: Int,
        var right: Int,
        var lines: Int,
        val divider: Boolean = false,
        val imgTop: Int = 0,
        val imgBottom: Int = 0,
        var top: Int = 0,
        var bottom: Int = 0,
        val first: String = ""
)
