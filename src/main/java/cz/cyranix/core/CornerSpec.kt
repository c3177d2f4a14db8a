package cz.cyranix.core

/** Jazykové varianty aktivních položek + persistentní korekce hradla. */
class CornerSpec(
    val items: List<String>,
    val words: Map<String, Map<String, String>> = emptyMap(),
    val keep: List<String> = emptyList(),
) {
    internal val keys = (items + keep).associateBy { CornerPrompts.compact(it) }
        .filter { it.key.length >= 2 }

    /** Korekce OCR -> tato položka v daném jazyce, nebo null. */
    fun word(lang: Lang, item: String): String? {
        if (keep.any { it.equals(item, true) }) return item
        val map = words[lang.code] ?: return null
        return map.entries.firstOrNull { it.key.equals(item, true) }?.value
    }
}
