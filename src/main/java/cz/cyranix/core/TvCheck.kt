package cz.cyranix.core

/** Kontrola verze TV oproti zabaleným podkladům této instalace (staví se nad [TvAnnounce]). */
enum class TvCheck {
    WAITING,     // ještě nepřišlo hello
    OTHER,       // hello z jiné platformy
    NO_VERSION,  // hello bez verze / nerozpoznatelná verze → nejde ověřit
    OLDER,       // TV má starší verzi než podklady
    SAME,        // TV = podklady
    NEWER;       // TV má novější verzi než podklady

    /** Pokračovat lze, má-li TV stejnou nebo novější verzi. */
    val ok: Boolean get() = this == SAME || this == NEWER

    companion object {
        /** [bundled] = verze v zabalených podkladech této instalace. */
        fun of(seen: TvAnnounce?, platform: String, bundled: String): TvCheck {
            if (seen == null) return WAITING
            // An announce without a platform is still accepted. Only a platform that differs from
            // the expected one gives OTHER.
            if (seen.platform != null && seen.platform != platform) return OTHER
            val version = seen.version ?: return NO_VERSION
            // A version that cannot be compared counts as NO_VERSION, so this check never throws
            // LgException.
            val compare = try {
                LgInstall.compare(version, bundled)
            } catch (e: LgException) {    // verzi nelze porovnat
                return NO_VERSION
            }
            return when {
                compare < 0 -> OLDER
                compare == 0 -> SAME
                else -> NEWER
            }
        }
    }
}
