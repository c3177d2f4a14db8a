/*
 * Checks that Hindi has every key and, for each key, the same sorted placeholders, such as %s,
 * %1$s or %2, and the same markup tags as English.
 */
package cz.cyranix.core

import org.junit.Assert.assertEquals
import org.junit.Test

class I18nTest {

    @Test
    fun hindiHasEveryKeyWithTheEnglishPlaceholdersAndTags() {
        assertEquals(emptySet<String>(), I18n.keys - I18n.ownKeys(Lang.HI))
        val marks = Regex("%(\\d+\\$[a-zA-Z]|\\d+|[a-zA-Z])?|<[^>]+>")
        fun marksOf(lang: Lang, key: String) = marks.findAll(I18n.t(lang, key)).map { it.value }.sorted().toList()
        for (key in I18n.keys) assertEquals(key, marksOf(Lang.EN, key), marksOf(Lang.HI, key))
    }
}
