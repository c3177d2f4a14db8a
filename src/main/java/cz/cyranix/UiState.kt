package cz.cyranix

import android.os.SystemClock

// Stav viditelnosti našich obrazovek.
object UiState {
    // Kolik našich oken je právě na obrazovce.
    @Volatile private var screens = 0

    @Volatile private var hiddenAt = 0L

    /**
     * A counter, so a screen shown before the previous one is hidden keeps the app visible.
     */
    fun shown() { synchronized(this) { screens++ } }
    fun hidden() = synchronized(this) {
        screens = maxOf(0, screens - 1)
        // visible stays true for 900 ms after the last screen hides.
        if (screens == 0) hiddenAt = SystemClock.uptimeMillis()
    }

    // Je některá naše obrazovka vidět, nebo byla skryta před méně než 900 ms?
    val visible: Boolean get() = screens > 0 || SystemClock.uptimeMillis() - hiddenAt < 900

    // Přeje si uživatel náhled?
    @Volatile var previewWanted = false

    // Je zapnutá zkušební karta?
    @Volatile var testCard = false
}
