package cz.cyranix.core

/**
 * The remaining LG developer-mode time: [seconds] left at the moment of reading,
 * [checkedAt] is the stamp of that reading.
 */
data class LgDevTime(val seconds: Long, val checkedAt: Long) {
    /** Remaining time counted from the [checkedAt] stamp, clamped at 0. */
    fun remaining(now: Long) = (seconds - (now - checkedAt).coerceAtLeast(0) / 1000).coerceAtLeast(0)
    /**
     * Integer division truncates, so 86 399 s left counts as 0 days.
     */
    fun days(now: Long) = remaining(now) / 86_400
    fun hours(now: Long) = remaining(now) / 3_600
    /** A reading from the future or older than [RENEW_MS] is not trusted. */
    fun fresh(now: Long) = now >= checkedAt && now - checkedAt <= RENEW_MS
    /** True when less than [WARN_SECONDS] remain. */
    fun warn(now: Long) = remaining(now) < WARN_SECONDS

    companion object {
        /** Length of a full window in seconds. */
        const val FULL_SECONDS = 3_600_000L
        /** Minimum interval between automatic re-reads. */
        const val REFRESH_MS = 60 * 60 * 1000L
        /** Freshness of a reading and minimum interval between renewal attempts. */
        const val RENEW_MS = 24 * 60 * 60 * 1000L
        /** Warning threshold: 72 hours. */
        const val WARN_SECONDS = 72 * 3_600L
        /** Retry delay after a failed renewal. */
        const val RENEW_RETRY_MS = 3 * 60 * 60 * 1000L

        /**
         * Should the remaining time be renewed now? At most once per [RENEW_MS], and only when
         * there is no fresh reading or at least a day of the full window has been used.
         */
        fun shouldRenew(lastTry: Long, now: Long, known: LgDevTime?): Boolean {
            // A lastTry of 0 or less means never tried. A lastTry in the future, after the clock
            // was set back, does not block renewal.
            if (lastTry > 0 && now >= lastTry && now - lastTry < RENEW_MS) return false
            // 3 600 000 − 86 400 = 3 513 600 s. Renew once remaining drops to that or below.
            return known == null || !known.fresh(now) || known.remaining(now) <= FULL_SECONDS - RENEW_MS / 1000
        }

        /**
         * Parses the JSON reply: on success, `errorMsg` holds the remaining time as `h:mm:ss`.
         */
        fun parse(text: String, now: Long): LgDevTime {
            val json = MiniJson.obj(text) ?: throw IllegalArgumentException("LG: není JSON")
            require(json["result"] == "success") { "LG: relace neplatí" }
            // A missing or non-string errorMsg becomes an empty string, which fails the match.
            val m = Regex("([0-9]{1,5}):([0-5][0-9]):([0-5][0-9])").matchEntire(((json["errorMsg"] as? String) ?: "").trim())
                ?: throw IllegalArgumentException("LG: neznámý tvar času")
            val hh = m.groupValues[1].toLong(); val mm = m.groupValues[2].toLong(); val ss = m.groupValues[3].toLong()
            // Caps hours at 87 600 (3650 days) and requires a positive stamp, so checkedAt is
            // never 0.
            require(hh <= 87_600 && now > 0)
            return LgDevTime(hh * 3600 + mm * 60 + ss, now)
        }

        /**
         * Checks the reply to a renewal request; throws when the renewal was refused.
         */
        fun renewed(text: String) {
            val json = MiniJson.obj(text) ?: throw IllegalArgumentException("LG: není JSON")
            require(json["result"] == "success") { "LG: prodloužení odmítnuto" }
            val code = json["errorCode"]
            // Accepts 200 either as a string or as a Long, or no code at all.
            require(code == null || code == "200" || code == 200L) { "LG: kód odpovědi" }
        }

        /**
         * A last-try stamp after a failure, so that [shouldRenew] retries after [RENEW_RETRY_MS].
         */
        fun failedTry(now: Long): Long = now - (RENEW_MS - RENEW_RETRY_MS)

        /**
         * Is a re-read due? Always when [manual], otherwise when there is no usable last try
         * or at least [REFRESH_MS] has passed since it.
         */
        fun shouldRefresh(lastTry: Long, now: Long, manual: Boolean): Boolean {
            // A lastTry after now is ignored, so a clock set back still allows a re-read.
            if (!manual && lastTry > 0 && now >= lastTry && now - lastTry < REFRESH_MS) return false
            return true
        }
    }
}
