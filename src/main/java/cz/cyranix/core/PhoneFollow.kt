/*
 * Moves a 2D offset smoothly toward a target. `target` accepts a new goal only when it moves past
 * the deadband. `step` halves the remaining distance, snaps within SNAP and reports whether it
 * moved, so calling it until it returns false settles the offset.
 */
package cz.cyranix.core

import kotlin.math.abs

class PhoneFollow(private val deadband: Float) {
    companion object {
        const val SNAP = 0.0008f
        const val OVER = 0.003f
        const val PANEL = 0.012f
    }

    var x = 0f
        private set
    var y = 0f
        private set
    private var tx = 0f
    private var ty = 0f

    fun target(dx: Float, dy: Float) {
        if (abs(dx - tx) >= deadband || abs(dy - ty) >= deadband ||
            abs(dx - x) >= deadband * 2 || abs(dy - y) >= deadband * 2
        ) {
            tx = dx
            ty = dy
        }
    }

    fun step(): Boolean {
        val prevX = x
        val prevY = y
        x += (tx - x) * 0.5f
        y += (ty - y) * 0.5f
        // From 0 toward 0.01 the steps go 0.005, 0.0075 and so on, until the offset lies within
        // 0.0008 and snaps to the target.
        if (abs(tx - x) < SNAP) x = tx
        if (abs(ty - y) < SNAP) y = ty
        return abs(x - prevX) >= SNAP * 0.5f || abs(y - prevY) >= SNAP * 0.5f
    }

    fun rebase(dx: Float, dy: Float) {
        x += dx; y += dy
        // After the shift, the target stays at the new position if it lies inside the deadband;
        // otherwise it returns to the origin.
        tx = if (abs(x) < deadband && abs(y) < deadband) x else 0f
        ty = if (abs(x) < deadband && abs(y) < deadband) y else 0f
    }

    fun reset() {
        x = 0f; y = 0f; tx = 0f; ty = 0f
    }
}
