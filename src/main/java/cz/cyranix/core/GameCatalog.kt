package cz.cyranix.core

/**
 * All game profiles plus a universal profile built from their union, and the set of
 * ambiguous names.
 */
class GameCatalog(
    val games: List<GameProfile>,
    extraAmbiguous: Collection<String>,
    val version: Int,
    val downloaded: Boolean = false,
    val dict: GameDictionaries = GameDictionaries.EMPTY
) {
    /** Extra ambiguous names, deduplicated. */
    val extraAmbiguous: List<String> = extraAmbiguous.distinct()

    /** Extra ambiguous names plus the common words of every profile. */
    val ambiguous: Set<String> = extraAmbiguous.toSet() + games.flatMap { it.common }

    /** "All games" = union of all non-ambiguous names, all characters, HUD and menu words. */
    val universal: GameProfile = GameProfile(
        id = "all", title = "*",
        names = games.flatMap { it.names }.distinct().filterNot { it in ambiguous },
        characters = games.flatMap { it.characters },
        hud = games.flatMap { it.hud }.distinct(),
        menu = games.flatMap { it.menu }.distinct()
    )

    /** The universal profile first, then the games. */
    val all: List<GameProfile> = listOf(universal) + games
    /**
     * associateBy keeps the last profile per id, so a game with id "all" would shadow universal
     * here.
     */
    private val byId = all.associateBy { it.id }

    /** Profile by id; an unknown id gives [universal]. */
    fun of(id: String?): GameProfile = byId[id] ?: universal
}
