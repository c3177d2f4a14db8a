package cz.cyranix

import android.content.Context
import android.os.SystemClock
import cz.cyranix.core.Console
import cz.cyranix.core.Ps5

/**
 * Zjištění, jestli je spárovaná PS5 zapnutá nebo v klidu — najde ji stejným jednorázovým
 * LAN vyhledáváním jako párování ([Ps5Pairing.discover]), nejvýš jednou za [EVERY_MS].
 * Nic nedělá, když běží [TranslatorService] nebo není vybrána PlayStation.
 *
 * [busy] brání souběhu dvou zjišťovacích vláken.
 */
object Ps5Probe {

    enum class State { UNKNOWN, ON, REST }

    private const val EVERY_MS = 20_000L

    /** Poslední zjištěný stav; UNKNOWN, když konzole neodpověděla nebo není spárovaná. */
    @Volatile
    var state: State = State.UNKNOWN
        private set

    @Volatile private var busy = false
    @Volatile private var lastAt = 0L

    /** Spustí zjištění stavu na pozadí, jen když je čas a žádné jiné neběží. */
    fun poke(c: Context) {
        if (busy || TranslatorService.running || Prefs.console(c) != Console.PLAYSTATION) return
        val host = Prefs.ps5Host(c)
        if (host == null) { state = State.UNKNOWN; return }
        val now = SystemClock.elapsedRealtime()
        // lastAt of 0 means not probed yet, so the first call, or the first after reset, runs at
        // once.
        if (lastAt != 0L && now - lastAt < EVERY_MS) return
        // Set before the thread starts, so the 20 s throttle counts from when the probe began.
        lastAt = now
        busy = true
        Thread({
            try {
                val hex = Ps5.hex(host.mac)
                val probe = Ps5Pairing.discover(1500, quiet = true)
                // Match by stored IP, or by MAC hex against the discovery id so a console with a
                // new address is still found. An empty hex is skipped so it cannot match replies
                // that carry no id.
                val found = probe.firstOrNull { it.ip == host.ip ||
                    (hex.isNotEmpty() && it.id.equals(hex, ignoreCase = true)) }
                state = when {
                    found == null -> State.UNKNOWN
                    found.standby -> State.REST
                    else -> State.ON
                }
            } catch (_: Throwable) { state = State.UNKNOWN }
            // Reached after the catch too, so a failed probe never leaves busy set.
            busy = false
        }, "ps5-stav").apply { isDaemon = true; start() }
    }

    /** Zapomene poslední výsledek a dovolí nové zjištění hned. */
    fun reset() { lastAt = 0L; state = State.UNKNOWN }
}
