package cz.cyranix.core

/**
 * Display queue for caption changes, kept free of Android so it's unit-testable.
 *
 *  - [minMs] minimum visibility: a new line replaces the old one no sooner than after [minMs].
 *  - [maxWaiting] caps the number of waiting changes; the oldest are dropped.
 *  - [replaces]: a newer version of the last waiting line takes its slot; with nothing waiting,
 *    a correction of the shown line replaces it at once.
 *  - [maxLagMs]: stale changes at the head of the queue are dropped, always keeping the last one.
 *  - [minMs]=0 = no queuing (every change applies immediately).
 */
class ShowQueue<T>(
    /** Min visible time [ms]; 0 = no queuing. Changeable live. */
    @Volatile var minMs: Long,
    /** how many changes wait for their slot; all parked corrections of one line
     * share a slot, so this only caps the number of distinct waiting lines */
    private val maxWaiting: Int = 3,
    /** discard pending changes that old */
    private val maxLagMs: Long = 5000,
    /** whether [newer] is a correction of the same line as [older] */
    private val replaces: ((older: T, newer: T) -> Boolean)? = null,
) {
    sealed class Action<out T> {
        data class Show<T>(val value: T) : Action<T>()
        object Hide : Action<Nothing>()
        object None : Action<Nothing>()
    }

    // A waiting value and when it arrived.
    private class Item<T>(val value: T, val arrived: Long)

    private var current: T? = null
    private var shownAt: Long = 0
    private var shown = false
    private val waiting = ArrayDeque<Item<T>>()
    private var hideAt: Long = 0 // 0 = no hide requested

    @Synchronized fun isShown() = shown
    val waitingCount: Int @Synchronized get() = waiting.size
    /** whether the minimum visibility has elapsed */
    @Synchronized fun minElapsed(now: Long): Boolean = !shown || now - shownAt >= minMs

    /** A value arrived. Guard minMs=0 = no queuing, change applies immediately. */
    @Synchronized fun submit(value: T, now: Long): Action<T> {
        hideAt = 0 // new content cancels a pending clear
        if (minMs <= 0) return showNow(value, now)
        // Something is waiting or the minimum visibility hasn't elapsed — hold the line.
        val mustWait = waiting.isNotEmpty() || !minElapsed(now)
        if (mustWait) {
            // A correction of the last waiting line takes its slot, keeping its arrival time.
            val pending = waiting.lastOrNull()
            val cur = current
            val fixes = replaces
            if (pending != null && fixes != null && fixes(pending.value, value)) {
                // Keeping the first arrival time means maxLagMs counts from the first version, and
                // a correction never adds a slot.
                waiting.removeLast(); waiting.addLast(Item(value, pending.arrived))
                return Action.None
            }
            // A correction of the shown line applies at once. shownAt is not reset, so the minimum
            // visibility still runs from the original line.
            if (pending == null && shown && cur != null && fixes?.invoke(cur, value) == true) {
                current = value
                return Action.Show(value)
            }
            waiting.addLast(Item(value, now))
            // With maxWaiting 3, a fourth distinct line drops the oldest waiting one.
            while (waiting.size > maxWaiting) waiting.removeFirst()
            return Action.None
        }
        return showNow(value, now)
    }

    /** Requested hide: happens once the minimum visibility has elapsed and nothing is waiting. */
    @Synchronized fun requestHide(at: Long) { // at = desired disappearance time [ms]; 0 = now
        // 0 already means "no hide", so an immediate hide is stored as 1, which any real clock
        // value has passed.
        hideAt = if (at <= 0) 1 else at // 1 = "hide, time has come" (ASAP)
    }
    @Synchronized fun cancelHide() { hideAt = 0 }

    /** Called on a timer — what should this tick do? */
    @Synchronized fun poll(now: Long): Action<T> {
        if (!minElapsed(now)) return Action.None // minimum visibility not elapsed
        // Drop stale changes at the head, always keeping the last one.
        while (waiting.size > 1 && now - waiting.first().arrived > maxLagMs) waiting.removeFirst()
        // A waiting change is shown before a requested hide.
        val hold = waiting.removeFirstOrNull()
        if (hold != null) {
            // Apply, but keep a scheduled disappearance.
            val held = hideAt
            // showNow clears hideAt, so the earlier value is restored afterwards and a requested
            // hide still happens after the waiting line.
            val a = showNow(hold.value, now)
            hideAt = held
            return a
        }
        // This is reached only when nothing is waiting, so a hide never skips a queued line.
        if (shown && hideAt > 0 && now >= hideAt) {
            shown = false; hideAt = 0; current = null
            return Action.Hide
        }
        return Action.None
    }

    /** [ms] until the nearest thing to do (for the service to schedule the next tick). */
    @Synchronized fun dueIn(now: Long): Long {
        // -1 means there is nothing to schedule.
        if (!shown) return -1
        val untilFree = (shownAt + minMs - now).coerceAtLeast(0)
        return when {
            waiting.isNotEmpty() -> untilFree                  // apply a waiting change
            // With shownAt 1000, minMs 2000, hideAt 1500 and now 1200, the result is max(1800,
            // 300) = 1800.
            hideAt > 0 -> maxOf(untilFree, hideAt - now).coerceAtLeast(0)
            else -> -1
        }
    }

    /** Deactivation/stop — drop everything. */
    @Synchronized fun clear() { waiting.clear(); shown = false; shownAt = 0; hideAt = 0; current = null }

    /**
     * Every show resets hideAt, so a hide must be requested again after new content.
     */
    private fun showNow(value: T, now: Long) = run {
        shown = true; shownAt = now; hideAt = 0; current = value; Action.Show(value)
    }
}
