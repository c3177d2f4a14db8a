package cz.cyranix

import android.graphics.Color

/** Design colors - dark theme. */
object Theme {
    /**
     * Color.rgb gives fully opaque colors.
     */
    val BG = Color.rgb(14, 16, 20)           // main background
    val SIDEBAR = Color.rgb(20, 23, 29)      // navigation
    val CARD = Color.rgb(27, 31, 39)         // block
    val FOCUS = Color.rgb(74, 64, 34)        // focus background
    val ACCENT_FOCUS = Color.rgb(255, 227, 143) // text at focus (lighter)

    val TEXT = Color.rgb(242, 242, 242)
    val MUTED = Color.rgb(154, 164, 174)

    val ACCENT = Color.rgb(242, 193, 78)      // warm
    /**
     * Dark text for contrast on ACCENT, because light TEXT would be hard to read there.
     */
    val ACCENT_DARK = Color.rgb(26, 20, 5)    // text on a warm background

    val OK = Color.rgb(74, 222, 128)
    val WARN = Color.rgb(245, 158, 11)
    val BAD = Color.rgb(239, 68, 68)
}
