/*
 * Schedules a periodic job that runs every three hours on any network, and during a check posts a
 * notification about a newer version at most once per version code. `check` returns early while
 * `Updater.busy` is set or `UiState.visible` holds, when no offer comes back, or when the stored
 * code is already at least the remote one. Otherwise it stores the code before notifying and
 * logging the event.
 */
package cz.cyranix

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent

import cz.cyranix.core.UpdateCheck

// Ohlašuje novou verzi upozorněním; pravidelnou kontrolu plánuje přes JobScheduler.
object UpdateNotifier {

    private const val JOB_ID = 7302

    /**
     * 3 × 60 × 60 × 1000 = 10,800,000 ms.
     */
    private const val JOB_EVERY_MS = 3 * 60 * 60 * 1000L

    fun schedule(c: Context) {
        try {
            val js = c.getSystemService(JobScheduler::class.java) ?: return
            // An already pending job keeps its original schedule instead of having its period
            // restarted.
            if (js.getPendingJob(JOB_ID) != null) return
            js.schedule(
                JobInfo.Builder(JOB_ID, ComponentName(c, UpdateJob::class.java))
                    .setPeriodic(JOB_EVERY_MS)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .build()
            )
        } catch (_: Throwable) { }
    }

    fun check(c: Context) {
        val app = c.applicationContext
        // Neohlašovat při běžící aktualizaci ani když je aplikace vidět.
        if (Updater.busy || UiState.visible) return
        val offer: UpdateCheck.Offer = runCatching { Updater.offer(Prefs.testChannel(app)) }.getOrNull() ?: return
        val prefs = app.getSharedPreferences("aktualizace", Context.MODE_PRIVATE)
        // Stored 41 and remote 42 lead to a notification and 42 being saved, so a later run with
        // 42 returns here. Because the code is saved before `notify`, a notification that fails is
        // not tried again for that code.
        if (prefs.getInt(KEY_NOTIFIED, 0) >= offer.remote.code) return
        prefs.edit().putInt(KEY_NOTIFIED, offer.remote.code).apply()
        notify(app, offer.remote.name)
        EventFile.add("UPD|ohlášena nová verze ${offer.remote.name}")
    }

    private fun notify(c: Context, name: String) {
        try {
            val nm = c.getSystemService(NotificationManager::class.java) ?: return
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL, tx(c, "un_channel"), NotificationManager.IMPORTANCE_DEFAULT)
            )
            // `FLAG_UPDATE_CURRENT` replaces extras on an existing intent with this request code.
            // `CLEAR_TOP` brings an existing `MainActivity` forward and closes whatever is above
            // it.
            val open = PendingIntent.getActivity(
                c, NOTIFY_ID + 2,
                Intent(c, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            nm.notify(
                NOTIFY_ID,
                Notification.Builder(c, CHANNEL)
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setContentTitle(tx(c, "un_title").replace("%s", name))
                    .setContentText(tx(c, "un_text"))
                    .setContentIntent(open)
                    .setAutoCancel(true)
                    .build()
            )
        } catch (_: Throwable) { }
    }

    private const val CHANNEL = "nove_verze"

    private const val NOTIFY_ID = 7301

    private const val KEY_NOTIFIED = "upd_ohlaseno"

    /** Jak často hledá novou verzi služba. */
    const val SERVICE_EVERY_MS = 30 * 60 * 1000L
}
