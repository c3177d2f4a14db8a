package cz.cyranix

import android.app.Application
import android.content.Context
import cz.cyranix.core.CrashReport
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Záznam pádů: zachytí nezachycenou výjimku, uloží ji přes [CrashReport] a předá ji dál. */
object CrashLog {
    private const val FILE = "pady.txt"

    private fun file(c: Context) = File(c.applicationContext.filesDir, FILE)

    /** Nainstaluje obsluhu pádů; předchozí obsluha se po uložení zavolá dál. */
    fun install(app: Application) {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            runCatching {
                val version = app.packageManager.getPackageInfo(app.packageName, 0).versionName ?: "?"
                val time = SimpleDateFormat("d. M. yyyy HH:mm:ss", Locale.US).format(Date())
                val f = file(app)
                f.writeText(CrashReport.append(f.takeIf { it.exists() }?.readText(), CrashReport.format(time, version, thread.name, e)))
            }
            previous?.uncaughtException(thread, e)
        }
    }

    /** Všechny uložené záznamy, nebo null. */
    fun all(c: Context): String? = file(c).takeIf { it.exists() }?.readText()?.takeIf { CrashReport.entries(it).isNotEmpty() }

    /** Nejnovější záznam, nebo null. */
    fun last(c: Context): String? = CrashReport.last(all(c))
}
