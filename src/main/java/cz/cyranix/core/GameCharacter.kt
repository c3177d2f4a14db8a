package cz.cyranix.core

/**
 * A game character: its name, gender and alternative names.
 */
data class GameCharacter(
    val name: String,
    val gender: Gender,
    /** Other names of the character, without [name] itself. */
    val aliases: List<String> = emptyList(),
) {
    /** [name] followed by the [aliases]. */
    val allNames: List<String> get() = listOf(name) + aliases
}
