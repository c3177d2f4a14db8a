package cz.cyranix.core

/**
 * Ohlášení TV ze zprávy `{"typ":"hello",…}`: platforma aplikace v TV ("webos", "tizen"),
 * její verze, model TV, verze systému TV a rozlišení obrazovky. Chybějící údaj = null.
 */
data class TvAnnounce(
    val platform: String?,
    val version: String?,
    val model: String?,
    val system: String?,
    val screen: String?,
)
