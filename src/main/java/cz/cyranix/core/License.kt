package cz.cyranix.core

import java.security.MessageDigest

/**
 * Licensing.
 * Policy: while [FREE] is set everything is unlocked; otherwise a trial runs,
 * and a code whose sha-256 matches unlocks.
 */
object License {
    /** Licensing is switched off. */
    const val FREE = true

    const val TRIAL_MS = 5L * 24 * 60 * 60 * 1000 // 5 days

    /** sha-256('testpreklad:<code>') — not the code itself. */
    private const val CODE_HASH =
        "7085368d3684e2b69af725accc4dab7cdb117e22cba683f462ce1aecc871a5ed"

    /** Below 2026 the clock is lying and the trial gives the benefit of the doubt. */
    const val MIN_SANE = 1_767_225_600_000L

    enum class Kind { UNLOCKED, TRIAL, EXPIRED }
    data class State(val kind: Kind, val daysLeft: Int = 0) {
        val canRun: Boolean get() = kind != Kind.EXPIRED
    }

    fun checkCode(input: String): Boolean {
        val c = input.trim().lowercase()
        if (c.isEmpty()) return false
        val md = MessageDigest.getInstance("SHA-256")
            .digest("testpreklad:$c".toByteArray(Charsets.UTF_8))
        // Lowercase two-digit hex per byte, to match the form of CODE_HASH.
        return md.joinToString("") { "%02x".format(it) } == CODE_HASH
    }

    /** Pure. [firstRun] is a timestamp (epoch ms). */
    fun state(unlocked: Boolean, firstRun: Long, now: Long, free: Boolean = FREE): State {
        if (free || unlocked) return State(Kind.UNLOCKED)
        // If either timestamp fails the check, the full 5 days are shown without computing.
        if (now < MIN_SANE || firstRun < MIN_SANE) return State(Kind.TRIAL, 5) // lying clock
        val left = firstRun + TRIAL_MS - now
        if (left <= 0) return State(Kind.EXPIRED)
        // days left, rounded up
        return State(Kind.TRIAL, ((left + 86_399_999L) / 86_400_000L).toInt().coerceIn(1, 5))
    }

    /** firstRun fix: a record from before 2026 or from the future resets to now. */
    fun firstRun(saved: Long, now: Long): Long = when {
        // With a bad clock, a valid saved value is kept. The 0 return is below MIN_SANE, so
        // state() grants a trial.
        now < MIN_SANE -> if (saved < MIN_SANE) 0L else saved
        // A future record would otherwise lengthen the trial.
        saved < MIN_SANE || saved > now -> now
        else -> saved
    }
}
