package cz.cyranix.core

/**
 * Capture settings derived from the device's total RAM.
 * The capture height follows from the width at 16:9.
 */
data class Perf(val captureWidth: Int, val intervalMs: Long, val eco: Boolean) {
    /**
     * The height uses integer division: 1280 gives 720 and 1920 gives 1080.
     */
    val captureHeight get() = captureWidth * 9 / 16

    companion object {
        fun forDevice(totalRamMb: Long, lowRamFlag: Boolean): Perf =
            if (lowRamFlag || totalRamMb in 1..1600) {
                Perf(1280, 200, true)
            } else if (totalRamMb in 1601..2600) {
                Perf(1280, 100, true)
            } else {
                Perf(1920, 50, false)
            }
    }

    /** Overrides the capture width for the "std" and "high" quality choices. */
    fun withQuality(choice: String?): Perf = when (choice) {
        "std" -> copy(captureWidth = 1280)
        "high" -> copy(captureWidth = 1920)
        else -> this
    }
}
