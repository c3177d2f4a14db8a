package cz.cyranix.core

/** Typ cílové TV; [key] je uložený klíč volby. */
enum class TvType(val key: String) {
    /**
     * Keys are stored values; changing one makes saved settings fall back in from().
     */
    ANDROID("android"), LG("lg"), SAMSUNG("samsung");

    /** Všechny typy kromě ANDROID. */
    val sends: Boolean get() = this != ANDROID

    /** Název platformy TV; ANDROID žádný nemá. */
    val platform: String? get() = when (this) {
        LG -> "webos"
        SAMSUNG -> "tizen"
        ANDROID -> null
    }

    companion object {
        /** Typ podle uloženého klíče; neznámý klíč → LG při starém nastavení
         *  posílání do TV, jinak ANDROID. */
        fun from(stored: String?, legacyTvSend: Boolean): TvType =
            values().firstOrNull { it.key == stored } ?: if (legacyTvSend) LG else ANDROID
    }
}
