package cz.cyranix.core

// Slovníky jedné hry. Prázdná instance je GameDictionaries.EMPTY.
class GameDictionaries(
    val idioms: List<Pair<Regex, String>> = emptyList(),
    val phrases: Map<String, Map<String, String>> = emptyMap(),
    val quick: Map<String, Map<String, String>> = emptyMap(),
    val captions: Map<String, Map<String, String>> = emptyMap(),
    // dvojice (vzor, náhrada); vzor se vkládá do regexu bez escapování
    val menuTerms: Map<String, List<Pair<String, String>>> = emptyMap(),
    val footer: Map<String, Map<String, String>> = emptyMap(),
    val names: List<String> = emptyList(),
) {
    // jména jako samostatná slova; nejdelší první, aby vyhrála nad svými předponami
    val nameRx: Regex? by lazy {
        // Longest names come first so "Anna" wins over "Ann". The lookarounds reject a letter,
        // apostrophe or hyphen before the name and a letter or hyphen after it, so "Ann's" still
        // matches.
        if (names.isEmpty()) null else names.sortedByDescending { it.length }
            .joinToString("|") { Regex.escape(it) }.let { Regex("(?<![A-Za-z'\\-])($it)(?![A-Za-z\\-])") }
    }
    // Regexy menuTerms se kompilují líně, až při prvním použití.
    val menuTermRx: Map<String, List<Pair<Regex, String>>> by lazy {
        // Each pattern must sit between word boundaries and matches case-insensitively.
        menuTerms.mapValues { it.value.map { (k, v) -> Regex("\\b$k\\b", RegexOption.IGNORE_CASE) to v } }
    }
    /**
     * True only when every dictionary and the name list are empty.
     */
    fun isEmpty() = idioms.isEmpty() && phrases.isEmpty() && quick.isEmpty() && captions.isEmpty() && menuTerms.isEmpty() && footer.isEmpty() && names.isEmpty()

    companion object {
        val EMPTY = GameDictionaries()
    }
}
