package cz.cyranix.core

/**
 * One system notification as OCR saw it: who sent it, what it said, and where
 * the banner sat on screen.
 */
data class Notice(
    val app: String,
    val text: String,
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
    /** Came in through the SMS path rather than the notification listener. */
    val sms: Boolean = false,
)
