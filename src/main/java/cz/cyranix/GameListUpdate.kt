/*
 * Keeps the game-profile catalog current. load applies a saved JSON copy if it is newer than the
 * built-in catalog. maybeAuto throttles by time and connectivity before calling check, which
 * fetches on a background thread, saves and applies an updated catalog, and asks a running
 * TranslatorService to reload. state and lastTry are @Volatile because the fetch thread writes
 * them while callers read them.
 */
package cz.cyranix

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.util.Log
import cz.cyranix.core.DiagLog
import cz.cyranix.core.GameListFetch
import cz.cyranix.core.GameListJson
import cz.cyranix.core.GameProfiles
import cz.cyranix.core.Hosts
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

object GameListUpdate {

    enum class State {
        IDLE, CHECKING, UPDATED, CURRENT, FAILED
    }

    @Volatile
    var state: State = State.IDLE
        private set

    private const val NEEDED_EVERY_MS = 2 * 60_000L
    private const val AUTO_EVERY_MS = 6 * 60 * 60 * 1000L
    private const val FILE = "hry-profily.json"

    @Volatile
    private var lastTry = 0L

    private fun log(msg: String) {
        Log.i("TP_TEST", "GAMES|$msg")
        DiagLog.add("GAMES|$msg")
        EventFile.add("GAMES|$msg")
    }

    private fun file(c: Context) = File(c.filesDir, FILE)

    fun load(c: Context) {
        try {
            val f = file(c)
            // Files over 6,000,000 bytes are skipped without parsing.
            if (!f.exists() || f.length() > 6_000_000L) return
            val r = GameListJson.parse(f.readText(Charsets.UTF_8), 285)
            val cat = r.catalog
            // Uložený seznam se použije, jen je-li novější než vestavěný.
            if (cat != null && cat.version > GameProfiles.BUILTIN.version) {
                GameProfiles.use(cat)
            } else log("ulozeny nepouzit: ${r.problem ?: "verze ${r.version}"}")
        } catch (e: Throwable) {
            log("load ${e::class.java.simpleName}")
        }
    }

    /** Bez staženého seznamu zkouší nejdřív 2 minuty po posledním pokusu, jinak jednou za 6 h. */
    fun maybeAuto(c: Context, done: (Boolean) -> Unit) {
        if (state == State.CHECKING) return
        val now = System.currentTimeMillis()
        // Without a downloaded catalog, the span is measured from lastTry, which lives only in
        // memory and starts at 0, so the first call in a process is not throttled. Otherwise it is
        // measured from the persisted check time.
        val span = if (!GameProfiles.catalog.downloaded) now - lastTry
        else now - Prefs.gamesChecked(c)
        // A negative span, as after the clock moves back, does not block. Example: a downloaded
        // catalog checked 3 h ago gives 10,800,000 ms, which is under 21,600,000, so the method
        // returns.
        if (span in 0 until (if (!GameProfiles.catalog.downloaded) NEEDED_EVERY_MS else AUTO_EVERY_MS)) return
        if (!online(c)) return
        check(c, done)
    }

    fun check(c: Context, done: (Boolean) -> Unit) {
        if (state == State.CHECKING) return
        state = State.CHECKING
        val app = c.applicationContext
        // Set before the thread starts, so failed attempts also count toward the 2-minute wait.
        lastTry = System.currentTimeMillis()
        Thread({
            var updated = false
            try {
                // Stored before fetching, so a failed fetch still postpones the next automatic
                // check by 6 h.
                Prefs.setGamesChecked(app, System.currentTimeMillis())
                val r = GameListFetch.run(GameProfiles.catalog.version, 285, GameListUpdate::get)
                log(r.detail)
                when (r.outcome) {
                    GameListFetch.Outcome.UPDATED -> {
                        // A null text here throws and lands in the catch below as FAILED.
                        val json = r.text!!
                        save(app, json)
                        GameProfiles.use(r.catalog)
                        updated = true
                        state = State.UPDATED
                    }
                    GameListFetch.Outcome.CURRENT -> state = State.CURRENT
                    GameListFetch.Outcome.FAILED -> state = State.FAILED
                }
            } catch (e: Throwable) {
                updated = false
                state = State.FAILED
                log("chyba ${e::class.java.simpleName}")
            }
            // Běžící překladač si po stažení nového seznamu znovu načte profily.
            if (updated && TranslatorService.running) {
                runCatching {
                    app.startService(Intent(app, TranslatorService::class.java).setAction("cz.cyranix.RELOAD"))
                }
            }
            // done runs on the fetch thread after the reload request, and any exception it throws
            // is ignored.
            runCatching { done(updated) }
        }, "seznam-her").start()
    }

    private fun save(c: Context, json: String) {
        val dest = file(c)
        // The download is written to a side file and then renamed, so a partly written download
        // never replaces the saved copy. The IOException reaches check's catch as FAILED.
        val tmp = File(c.filesDir, "$FILE.part")
        tmp.writeText(json, Charsets.UTF_8)
        if (!tmp.renameTo(dest)) {
            dest.delete()
            if (!tmp.renameTo(dest)) throw IOException("rename")
        }
    }

    private fun get(url: String, max: Int): String? {
        val c = (URL(Hosts.url(url)).openConnection() as HttpURLConnection).apply {
            connectTimeout = 5_000
            readTimeout = 10_000
            useCaches = false
            setRequestProperty("Cache-Control", "no-cache")
        }
        return try {
            if (c.responseCode != 200) return null
            c.inputStream.bufferedReader().use { r ->
                val out = StringBuilder()
                val buf = CharArray(8192)
                while (true) {
                    val n = r.read(buf)
                    if (n < 0) break
                    out.append(buf, 0, n)
                    // A body longer than max characters is rejected as soon as the limit is
                    // passed, without reading the rest. The early returns still close the reader
                    // and disconnect.
                    if (out.length > max) return null
                }
                out.toString()
            }
        } finally {
            c.disconnect()
        }
    }

    /**
     * If the connectivity query throws, the device is treated as online, so the fetch is still
     * attempted.
     */
    private fun online(c: Context): Boolean = runCatching {
        val cm = c.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        @Suppress("DEPRECATION")
        cm.activeNetworkInfo?.isConnected == true
    }.getOrDefault(true)
}
