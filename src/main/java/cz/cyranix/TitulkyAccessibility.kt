package cz.cyranix

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.AccessibilityServiceInfo
import android.content.Intent
import android.view.KeyEvent
import android.view.accessibility.AccessibilityEvent

/**
 * Accessibility service that tracks the foreground app package and, when a quick key
 * is set, filters key events for the quick look (updateKeyFilter).
 */
class TitulkyAccessibility : AccessibilityService() {

    companion object {
        /**
         * Written only by onAccessibilityEvent. It keeps the last real app after ignored windows.
         */
        @Volatile var foregroundPackage: String? = null
            private set

        /** Live instance; null if not connected. */
        @Volatile var instance: TitulkyAccessibility? = null
            private set

        // Packages that never count as the foreground app: system UI and input methods.
        private val IGNORED = listOf(
            "com.android.systemui",        // status bar, notifications, quick settings
            "inputmethod", "android.ime",   // keyboard
            "com.google.android.katniss"
        )
    }

    override fun onServiceConnected() {
        instance = this
        // key filtering only when a quick key is set, so other apps are left alone
        updateKeyFilter(Prefs.quickKey(this) != 0)
    }

    /** Turns key filtering on/off. */
    fun updateKeyFilter(on: Boolean) {
        try {
            // Before the service is connected serviceInfo can be null, and then nothing changes.
            val info = serviceInfo ?: return
            val flags = if (on) info.flags or AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS
                        else info.flags and AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS.inv()
            // setServiceInfo is called only when the filter flag actually changes.
            if (flags != info.flags) { info.flags = flags; setServiceInfo(info) }
        } catch (_: Throwable) {}
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        // Only window state changes count as a switch of the foreground app.
        if (event?.eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return
        val pkg = event.packageName?.toString() ?: return
        // Substring match, so any package containing "inputmethod" or "android.ime" is skipped.
        if (IGNORED.any { pkg.contains(it) }) return   // keep the last real app
        foregroundPackage = pkg
    }

    /** Passes keys to the quick look; errors count as not handled. */
    override fun onKeyEvent(event: KeyEvent): Boolean =
        try { QuickLook.onKey(this, event) } catch (_: Throwable) { false }

    override fun onUnbind(intent: Intent?): Boolean {
        // Key events stop after unbind, so an open quick look is closed here.
        QuickLook.close()
        instance = null
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        // Also cleared here, because onUnbind might not run before destruction.
        instance = null
        super.onDestroy()
    }

    override fun onInterrupt() {}
}
