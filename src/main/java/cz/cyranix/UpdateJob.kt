/*
 * Runs the periodic update check on its own daemon thread, ignores any error, and finishes the job
 * without asking for a retry.
 */
package cz.cyranix

import android.app.job.JobParameters
import android.app.job.JobService

// Pravidelná úloha, která na pozadí zkontroluje novou verzi.
class UpdateJob : JobService() {
    override fun onStartJob(params: JobParameters): Boolean {
        Thread({
            try { UpdateNotifier.check(this) } catch (_: Throwable) {}
            jobFinished(params, false)
        }, "tp-nova-verze").apply { isDaemon = true }.start()
        return true
    }
    override fun onStopJob(params: JobParameters): Boolean = false
}
