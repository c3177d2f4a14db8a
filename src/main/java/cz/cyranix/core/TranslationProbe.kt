package cz.cyranix.core

/** English subtitle lines for the translation self test. */
object TranslationProbe {
    val LINES: List<String> = listOf(
        "We need to get out of here before the cops show up.",
        "MARCUS: I told you, I'm not doing this anymore.",
        "ELENA: Are you ready? We leave at midnight.",
        "Stay close and keep your head down.",
        "DANNY: You were right about him. He sold us out.",
        "I was tired, so I went home early.",
        "Meet me at the docks in an hour.",
    )
}
