/*
 * Once this app's own package has been replaced, it reopens MainActivity in a new task, first at
 * once and then again on the main looper.
 */
package cz.cyranix

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log

class UpdatedReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        if (i.action != Intent.ACTION_MY_PACKAGE_REPLACED) return
        Log.i("TP_TEST", "UPD|replaced")

        val ctx = c.applicationContext
        fun go() {
            try { ctx.startActivity(Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (_: Exception) {}
        }
        go()
        // The second launch runs 2500 ms after the first, and errors from either attempt are
        // ignored.
        Handler(Looper.getMainLooper()).postDelayed({ go() }, 2500)
    }
}
