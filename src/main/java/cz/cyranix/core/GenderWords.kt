package cz.cyranix.core

/**
 * Slovníková fakta o rodu pro daný jazyk (skupiny slov pro detekci rodu).
 */
class GenderWords(
    val aux1: Set<String>,
    val aux2: Set<String>,
    val link3: Set<String>,
    val fillers: Set<String>,
    val aux12Extra: Set<String>,
    val fillers3Extra: Set<String>,
    val clause: Set<String>,
    val subord: Set<String>,
    val male: Set<String>,
    val notPart: Set<String>,
    val short: Map<String, String>,
    val been: Set<String>,
    val imperative: Set<String>,
    val alone: Set<String>,
    val isWord: String = "je",
    val aux2Doubtful: Set<String> = emptySet(),
    val notAux12: Set<String> = emptySet(),
)
