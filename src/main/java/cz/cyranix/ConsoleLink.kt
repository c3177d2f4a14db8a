package cz.cyranix

/**
 * Connection to a console (PS5 or Xbox) that feeds video to the reader; see [Ps5Link], [XboxLink].
 */
interface ConsoleLink {
    fun start()
    fun stop()
    /** Drops the current session and connects again; [why] goes to the log. */
    fun restart(why: String)
    /** How long the current session has been connected, in ms; 0 when not connected. */
    val connectedForMs: Long
}
