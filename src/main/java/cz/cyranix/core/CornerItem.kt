package cz.cyranix.core

/** One text fragment with its box and display flags. */
data class CornerItem(
    val text: String,   // rendered string
    val suffix: String, // appended after the text
    val dim: Boolean,   // shown dimmed
    val known: Boolean, // false = the text was not found in the dictionary
    // box of the source line
    val left: Float, val top: Float, val right: Float, val bottom: Float,
    val icon: String? = null,  // optional icon key
) {
    val center: Float get() = (top + bottom) / 2f

    override fun toString(): String =
        "CornerItem(text=" + text + ", suffix=" + suffix + "" + dim + ", known=" + known + ", left=" + left +
            ", top=" + top + ", right=" + right + ", bottom=" + bottom + ", icon=" + icon + ")"
}
