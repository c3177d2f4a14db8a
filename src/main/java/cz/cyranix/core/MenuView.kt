package cz.cyranix.core

/**
 * A shown snapshot of a menu: its items, the selected one, title and description, and each part's
 * boxes and line steps.
 */
data class MenuView(
    val kind: String,
    val items: List<String>,
    val selected: Int,                    // index of the selected item
    val title: String? = null,            // title
    val description: String? = null,      // description
    val tops: List<Int> = emptyList(),
    val box: Pair<Float, Float>? = null,
    val step: Float = 0f,                 // line step
    val rects: List<FloatArray> = emptyList(),
    val descBox: FloatArray? = null,
    val descLine: Float = 0f,
    val titleBox: FloatArray? = null,
    val titleLine: Float = 0f,
    val list: List<String> = emptyList(),
    val listBox: FloatArray? = null,
    val listStep: Float = 0f,
    val footer: List<Pair<String, FloatArray>> = emptyList(),
    val textBoxes: List<IntArray> = emptyList(),
    val side: List<Pair<String, FloatArray>> = emptyList(),
    val head: Pair<String, FloatArray>? = null,
    val sideSel: Int = -1,
    val controls: List<Triple<String, FloatArray, Boolean>> = emptyList(),
    val itemLine: Float = 0f,
) {
    /** The list part's key and the description part's key, joined. */
    val key: String
        get() = "$listKey#$descKey"

    /**
     * Only text and selection go into this key; boxes, steps and control flags are left out. Side
     * entries and sideSel count only when side is non-empty. Example: kind "a", no head, items
     * x,y, selected 1 gives "a||x|y#1".
     */
    val listKey: String
        get() = kind + "|" + (head?.first ?: "") + "|" + items.joinToString("|") + "#" + selected +
            (if (side.isEmpty()) "" else "#" + side.joinToString("|") { it.first } + "#" + sideSel) +
            (if (controls.isNotEmpty()) "#" + controls.joinToString("|") { it.first } else "")

    /**
     * A null title or description keys the same as an empty one.
     */
    val descKey: String
        get() = (title ?: "") + "#" + (description ?: "")

    /**
     * Built from list alone, ignoring items and selected.
     */
    val listOnlyKey: String
        get() = list.joinToString("|")
}
