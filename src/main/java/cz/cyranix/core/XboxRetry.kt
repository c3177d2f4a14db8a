package cz.cyranix.core

import kotlin.math.max

/**
 * Decides what state to show and when to try again after an Xbox failure.
 * Tracks consecutive failures and when the last connection was made.
 */
class XboxRetry {
    data class Decision(val state: Ps5.Link, val retryInMs: Long?)

    var failures = 0
        private set
    private var connectedAt = 0L

    fun connected(now: Long) {
        connectedAt = now
    }

    /** Maps a failure to the state to show and the delay before the next attempt, if any. */
    fun failed(f: XboxFail, now: Long): Decision {
        // Clearing connectedAt means only the first failure after a connection gets the reset
        // check and the 15-second floor below.
        val just = connectedAt
        connectedAt = 0L
        // A connection that held for at least STABLE_MS earns a fresh failure budget.
        if (just > 0 && now - just >= STABLE_MS) failures = 0
        return when (f) {
            // Retrying these would give the same answer.
            XboxFail.AUTH, XboxFail.PROFILE, XboxFail.NOT_FOUND -> Decision(Ps5.Link.FAILED, null)
            // Offline does not count against the failure budget.
            XboxFail.OFFLINE -> Decision(Ps5.Link.WAITING, OFFLINE_CHECK_MS)
            else -> {
                // After a dropped connection the delay is at least 15 s, so a first failure waits
                // 15 s instead of 5 s.
                failures++
                if (failures >= GIVE_UP_AFTER) Decision(Ps5.Link.FAILED, null)
                else Decision(Ps5.Link.WAITING, max(delayMs(failures), if (just > 0) 15_000L else 0L))
            }
        }
    }

    companion object {
        /**
         * The fifth counted failure gives up, after waits of 5, 15, 30 and 60 seconds.
         */
        const val GIVE_UP_AFTER = 5
        const val AFTER_WAKE_MS = 6_000L
        /** Retry interval while offline. */
        const val OFFLINE_CHECK_MS = 20_000L
        /** How long a connection must last before the failure count is reset. */
        const val STABLE_MS = 60_000L

        fun delayMs(failures: Int): Long = when {
            failures <= 1 -> 5_000L
            failures == 2 -> 15_000L
            failures == 3 -> 30_000L
            else -> 60_000L
        }
    }
}
