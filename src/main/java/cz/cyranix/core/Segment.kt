package cz.cyranix.core

/**
 * One line of the subtitle flow. [speaker] is null for lines without a name.
 *
 * [choice] marks a player dialog option, [prompt] the line announcing the
 * options, [selected] the option that was picked, and [caption] a short
 * leading caption/chapter header; [center] a line set centred (a menu header, the picked item).
 */
data class Segment(
    val speaker: String?,
    val body: String,
    val choice: Boolean = false,
    val prompt: Boolean = false,
    val selected: Boolean = false,
    val caption: Boolean = false,
    val center: Boolean = false,
)
