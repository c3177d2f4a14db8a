package cz.cyranix.core

/** Console variant; XBOX uses its own I18n keys where they exist, otherwise the plain key.
 *  PLAYSTATION is the default for an unknown code. */
enum class Console(val code: String) {
    PLAYSTATION("ps5"), XBOX("xbox");

    fun key(k: String): String = if (this == XBOX && I18n.has("xb_" + k)) "xb_" + k else k

    companion object { fun of(code: String?) = values().firstOrNull { it.code == code } ?: PLAYSTATION }
}
