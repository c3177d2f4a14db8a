package cz.cyranix.core

/** 菜单的可显示快照：列表项、选中项、标题/说明及各区域的框与行距。 */
data class MenuView(
    val kind: String,
    val items: List<String>,
    val selected: Int,                    // 选中项
    val title: String? = null,            // 标题
    val description: String? = null,      // 说明
    val tops: List<Int> = emptyList(),
    val box: Pair<Float, Float>? = null,
    val step: Float = 0f,                 // 行间距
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
    /** 列表部分与说明部分拼成的键。 */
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
    val listKey2: String
        get() = list.joinToString("|")
}
