/*
 * Keeps one process-wide map of clips and one set of cs-only entries, both parsed by VideoSteps
 * from the same JSON text. load fills them from SharedPreferences on its first call. After that,
 * if the last network attempt is older than EVERY_MS, it fetches the text on a daemon thread. When
 * the parsed result differs, it replaces both fields, stores the text and calls onNew.
 */
package cz.cyranix

import android.content.Context
import android.content.SharedPreferences
import cz.cyranix.core.Hosts
import cz.cyranix.core.VideoSteps
import java.net.HttpURLConnection
import java.net.URL

/**
 * Sdílený seznam kroků k videím. Z úložiště se načte jednou, ze sítě se
 * obnovuje nejvýš jednou za 6 hodin.
 */
object VideoStepList {
    private const val EVERY_MS = 21_600_000L

    @Volatile
    private var fetchedAt = 0L

    @Volatile
    private var loaded = false

    @Volatile
    var clips: Map<String, String> = emptyMap()
        private set

    @Volatile
    var csOnly: Set<String> = emptySet()
        private set

    private fun prefs(c: Context): SharedPreferences =
        c.applicationContext.getSharedPreferences("videa", Context.MODE_PRIVATE)

    fun load(c: Context, onNew: () -> Unit) {
        if (!loaded) {
            loaded = true
            val saved = prefs(c).getString("kroky", null)
            clips = VideoSteps.parse(saved)
            csOnly = VideoSteps.parseCsOnly(saved)
        }
        val now = System.currentTimeMillis()
        // fetchedAt is set before the request starts, so a failed or unchanged fetch also blocks
        // another attempt for the whole interval. While fetchedAt is still 0, the first call
        // always fetches.
        if (now - fetchedAt < EVERY_MS) return
        fetchedAt = now
        val app = c.applicationContext
        Thread(
            {
                runCatching {
                    val conn = URL(Hosts.url("https://video-steps.example/videa/kroky.json")).openConnection() as HttpURLConnection
                    conn.connectTimeout = 4000
                    conn.readTimeout = 4000
                    conn.setRequestProperty("Cache-Control", "no-cache")
                    // Nepřijatelně velká odpověď se zahodí.
                    val s = try {
                        if (conn.responseCode == 200) {
                            // A body over 65536 bytes becomes null, the same as a non-200
                            // response.
                            conn.inputStream.use { it.readBytes() }
                                .takeIf { it.size <= 65536 }
                                ?.let { String(it, Charsets.UTF_8) }
                        } else {
                            null
                        }
                    } finally {
                        conn.disconnect()
                    }
                    val map = VideoSteps.parse(s)
                    val set = VideoSteps.parseCsOnly(s)
                    // The s != null check keeps a failed or oversized response from wiping the
                    // lists loaded from storage. onNew runs on this background thread, not on the
                    // UI thread.
                    if (s != null && (map != clips || set != csOnly)) {
                        clips = map
                        csOnly = set
                        prefs(app).edit().putString("kroky", s).apply()
                        onNew()
                    }
                }
            },
            "tp-videa-kroky",
        ).apply {
            isDaemon = true
            start()
        }
    }
}
