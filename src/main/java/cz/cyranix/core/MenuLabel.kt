/*
 * Immutable description of one menu label; the optional fields default to left-aligned,
 * unselected, no background, icon or parts.
 */
package cz.cyranix.core

data class MenuLabel(
    val text: String,
    val box: FloatArray,
    val px: Int,
    val right: Boolean = false,
    val selected: Boolean = false,
    val bg: Int = 0,
    val icon: String? = null,
    val parts: List<Pair<String, String?>> = emptyList(),
)
