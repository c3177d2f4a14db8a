package cz.cyranix

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import cz.cyranix.core.DiagLog
import cz.cyranix.core.TvSender

/**
 * Drží spojení s TV, když neběží překlad, a zastavuje ho s odkladem.
 */
object TvIdle {
    private const val GRACE_MS = 10 * 60 * 1000L
    @Volatile var sender: TvSender? = null
        private set
    private val stopTimer = Handler(Looper.getMainLooper())
    /**
     * Rechecked when the timer fires: a visible UI or a running translation cancels the delayed
     * stop.
     */
    private val stopTask = Runnable {
        if (!UiState.visible && !TranslatorService.running) stop()
    }

    /** Počet připojených TV, nebo null, když spojení neběží. */
    val connected: Int? get() =
        sender?.takeIf { it.running }?.connected

    /** Spustí spojení, pokud neběží překlad a vysílání je zapnuté; jinak ho zastaví. */
    @Synchronized fun ensure(c: Context) {
        // A pending delayed stop is cancelled first so it cannot close the connection kept here.
        stopTimer.removeCallbacks(stopTask)
        if (TranslatorService.running || !Prefs.tvSend(c)) {
            stop()
            return
        }
        sender?.takeIf { it.running } ?: TvSender { msg ->
            Log.i("TP_TEST", "TV|$msg")
            DiagLog.add("TV|$msg")
        }.let {
            val ctx = c.applicationContext
            // Změny vzhledu z TV se zapisují na hlavním vlákně.
            it.onChange = { ch ->
                Handler(Looper.getMainLooper()).post { TvLookPrefs.apply(ctx, ch); ensure(ctx) }
            }
            it.onAnnounce = { a -> TvProfile.onAnnounce(ctx, a) }
            // A failed start leaves no sender, so status and settings are not sent.
            sender = if (it.start()) it else null
        }
        if (sender != null) Ps5Probe.poke(c)
        sender?.sendStatus(TvStatus.message(c))
        sender?.sendSettings(TvLookPrefs.message(c))
    }

    @Synchronized fun stop() {
        stopTimer.removeCallbacks(stopTask)
        sender?.stop(); sender = null
    }

    /** Zastaví spojení s odkladem [GRACE_MS]. */
    fun stopLater() {
        stopTimer.removeCallbacks(stopTask)
        stopTimer.postDelayed(stopTask, GRACE_MS)
    }

    /** Převezme běžící spojení a dál ho drží; nelze-li, zastaví ho. */
    @Synchronized fun adopt(c: Context, s: TvSender) {
        if (!s.running || TranslatorService.running || !Prefs.tvSend(c)) {
            s.stop(); return
        }
        // A different previously held sender is stopped; the same instance is kept.
        sender?.takeIf { it !== s }?.stop()
        val ctx = c.applicationContext
        s.onChange = { ch ->
            Handler(Looper.getMainLooper()).post { TvLookPrefs.apply(ctx, ch); ensure(ctx) }
        }
        s.onAnnounce = { a -> TvProfile.onAnnounce(ctx, a) }
        sender = s
        s.sendStatus(TvStatus.message(c))
    }

    /** Předá běžící spojení volajícímu a přestane ho držet. */
    @Synchronized fun take(): TvSender? = sender
        ?.takeIf { it.running }
        .also { sender = null }
}
