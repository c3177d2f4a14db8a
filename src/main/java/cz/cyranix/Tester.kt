package cz.cyranix

import android.content.Context
import android.content.SharedPreferences

/**
 * Tester mode: on the testing build channel, an installation automatically counts as a tester.
 * The mode is stored as a flag, so it can be switched later. Off on any other channel.
 */
object Tester {
    @Volatile private var channel: String? = null

    /** "zkusebni" on the testing channel, otherwise "latest" - from the manifest meta-data. */
    fun apkChannel(c: Context): String {
        // Cached after the first read. A concurrent first call just reads the same meta-data
        // twice.
        channel?.let { return it }
        val ch = try {
            val ai = c.packageManager.getApplicationInfo(c.packageName, android.content.pm.PackageManager.GET_META_DATA)
            ai.metaData?.getString("cyranix.kanal") ?: "latest"
        } catch (_: Throwable) {
            "latest" // in a weird environment, the safer production variant
        }
        channel = ch
        return ch
    }

    private const val FILE = "tester"

    private fun prefs(c: Context): SharedPreferences =
        c.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /**
     * Turns tester mode on in the testing build, once per stored code; a later manual
     * switch-off is respected. On any other channel a no-op.
     */
    fun refresh(c: Context) {
        // Other channels leave the stored flag untouched, and active() still reads it.
        if (apkChannel(c) != "zkusebni") return
        val p = prefs(c)
        // Forces tester on only while the stored code differs from 285. After that, a manual
        // switch-off through set() persists.
        if (p.getInt("kod", 0) != 285) p.edit().putBoolean("tester", true).putInt("kod", 285).apply()
    }

    fun active(c: Context): Boolean = prefs(c).getBoolean("tester", false)

    /** User toggles manually. */
    fun set(c: Context, on: Boolean) {
        prefs(c).edit().putBoolean("tester", on).apply()
    }
}
