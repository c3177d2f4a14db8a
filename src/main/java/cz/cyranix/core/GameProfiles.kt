package cz.cyranix.core

/**
 * Aktivní katalog profilů; dokud není nastaven, platí prázdný [BUILTIN].
 */
object GameProfiles {

    /** Minimální verze appky. */
    const val MIN_APP = 156

    val BUILTIN = GameCatalog(emptyList(), emptyList(), 0)

    /** Katalog platný pro proces; nastavuje se přes [use]. */
    @Volatile
    var catalog: GameCatalog = BUILTIN
        private set
    /** Přepne katalog; null = [BUILTIN]. */
    fun use(c: GameCatalog?) { catalog = c ?: BUILTIN }
    // Fasády nad aktuálním katalogem.
    val GAMES get() = catalog.games
    /**
     * These getters read the current catalog on every access, so they follow later use() calls.
     */
    val AMBIGUOUS get() = catalog.ambiguous
    val UNIVERSAL get() = catalog.universal
    val ALL get() = catalog.all
    val dict get() = catalog.dict

    fun of(id: String) = catalog.of(id)

    /** Další profil v cyklu přes [ALL]. */
    fun next(id: String): GameProfile { val list = ALL; return list[(list.indexOf(of(id)) + 1) % list.size] }
}
