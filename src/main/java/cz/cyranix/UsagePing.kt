/*
 * Sends an anonymous usage ping to a server in the background, with at most one ping queued or
 * running at a time. maybe() and opened() check the shared busy flag and an interval rule from
 * UsageCount, set busy, and hand send() to the single worker thread, which clears busy when it
 * finishes. send() gets the server address through get() and ReportUpload.config and keeps it for
 * CONFIG_MS. It then posts a JSON body built from preferences and a stored random device id. Each
 * outcome is logged, and failures are caught and not retried.
 */
package cz.cyranix

import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.util.Log
import cz.cyranix.core.DiagLog
import cz.cyranix.core.GameOptions
import cz.cyranix.core.Hosts
import cz.cyranix.core.ReportUpload
import cz.cyranix.core.TvType
import cz.cyranix.core.UsageCount
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import java.util.concurrent.Executors

/** Anonymní počítadlo použití (viz UsageCount). */
object UsagePing {

    /**
     * 21,600,000 ms is six hours.
     */
    private const val CONFIG_MS = 21_600_000L
    private const val FILE = "pocitani"
    private const val KEY_ID = "id"
    private const val KEY_OPEN = "otevreno_kdy"

    /**
     * SystemClock.elapsedRealtime() of the last maybe() attempt. It is held only in memory, so it
     * starts again at 0 in each new process.
     */
    @Volatile private var lastTry = 0L

    // Běží nanejvýš jeden ping naráz.
    @Volatile private var busy = false

    // Adresa serveru se načítá z konfigurace a drží v paměti po dobu [CONFIG_MS]. Bez ní se ping neposílá.
    @Volatile private var server: String? = null
    @Volatile private var serverAt = 0L

    // Jedno vlákno pro všechna odeslání (start i otevření appky).
    private val worker = Executors.newSingleThreadExecutor { r->
        Thread(r, "tp-pocitani").apply { this.isDaemon = true }
    }

    // Detekce emulátoru podle otisku sestavení a hardwaru.
    private val emulator by lazy {
        // Missing build values become "" so the string checks cannot fail on null.
        val fp= Build.FINGERPRINT ?: ""
        val hw = Build.HARDWARE ?: ""
        fp.startsWith("generic") || fp.contains("emulator") || hw == "goldfish" || hw == "ranchu"
    }

    /** Zavolej při startu appky. Vše v pozadí. Posílá se jen když to UsageCount.due od minulého
     *  pokusu dovolí (počítá se i selhání). */
    fun maybe(c: Context) {
        if (busy) return
        val now = SystemClock.elapsedRealtime()
        if (!UsageCount.due(lastTry, now)) return
        busy = true
        // The attempt time is recorded before sending, so a failed ping still waits out the full
        // interval.
        lastTry = now
        val app = c.applicationContext
        // If execute throws, the task's finally never runs, so the catch must clear busy or later
        // calls would be blocked for good.
        try { worker.execute { try { send(app, open = false) } finally { busy = false } } }
        catch (_: Throwable) { busy = false }
    }

    /** Zavolej při každém otevření appky. Interval si hlídá sám (UsageCount.openDue), takže se poslat
     *  nemusí. Na emulátoru se neposílá. */
    fun opened(c: Context) {
        if (busy || emulator) return
        val prefs = c.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        // Unlike maybe(), this uses wall-clock time stored in preferences, so the interval carries
        // over app restarts.
        val now = System.currentTimeMillis()
        if (!UsageCount.openDue(prefs.getLong(KEY_OPEN, 0L), now)) return
        // The timestamp is saved before sending, so a failed open ping is not repeated until the
        // next interval.
        prefs.edit().putLong(KEY_OPEN, now).apply()
        busy = true
        val app = c.applicationContext
        try { worker.execute { try { send(app, open = true) } finally { busy = false } } }
        catch (_: Throwable) { busy = false }
    }

    private fun settings(c: Context): List<String>{

        return try {
            // Only the key names of that preference file are read, never their values, and
            // UsageCount.settingKeys filters them.
            val keys = c.getSharedPreferences("test_preklad", Context.MODE_PRIVATE).all.keys
            UsageCount.settingKeys(keys)
        } catch (t: Throwable) {
            // Any read failure reports no settings rather than dropping the ping.
            emptyList()
        }
    }

    private fun log(s: String) {
        Log.i("TP_TEST", s)
        DiagLog.add(s)
    }

    /** Trvalé, anonymní id zařízení: náhodně vygenerované jednou a uložené. */
    private fun deviceId(c: Context): String {
        val prefs = c.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        val existing = prefs.getString(KEY_ID, null)
        // A stored id is reused only if validId accepts it; otherwise a new one overwrites it.
        if (existing != null && UsageCount.validId(existing)) return existing
        val rnd = SecureRandom()
        // newId gets a generator that returns 0 up to bound-1 from SecureRandom.
        val fresh = UsageCount.newId { rnd.nextInt(it) }
        prefs.edit().putString(KEY_ID, fresh).apply()
        return fresh
    }

    /**
     * Either check alone is enough to report "tv".
     */
    private fun type(c: Context): String = if (Prefs.isTv(c) || NetInfo.isTvDevice(c)) "tv" else "telefon"
    private fun tvTarget(c: Context): String =
        when (Prefs.tvType(c)) {
            TvType.ANDROID -> "atv"
            TvType.LG -> "lg"
            TvType.SAMSUNG -> "samsung"
        }
    private fun hasGame(c: Context): Boolean = GameOptions.hasOptions(Prefs.gameId(c))

    // Jestli některá z herních voleb „pro pokročilé“ není na výchozí.
    private fun advancedGame(c: Context): Boolean =
        Prefs.gameMenu(c) || Prefs.cornerMenu(c) > 0 || Prefs.worldPrompts(c) || Prefs.phonePanel(c)

    /** Pošle jeden ping (volá ho vlákno [worker]). */
    private fun send(c: Context, open: Boolean) {
        var conn: HttpURLConnection? = null
        try {
            val now = SystemClock.elapsedRealtime()
            // The address is fetched again when it is missing or stale. For example, one fetched
            // at 1,000 ms is reused until now passes 21,601,000.
            if (server == null || now - serverAt > CONFIG_MS) {
                server = ReportUpload.config(get("https://ping.example/hlaseni.json"))?.url
                serverAt = now
            }
            // With no address from the configuration, nothing is sent and nothing is logged.
            val srv = server ?: return
            val body = UsageCount.body(
                deviceId(c), 285, type(c), false, tvTarget(c),
                DeeplTranslator.active(c), Prefs.lang(c).code, hasGame(c), Prefs.wizardMaxStep(c),
                Prefs.fastRead(c), advancedGame(c), open, settings(c)
            ).toByteArray(Charsets.UTF_8)
            // Redirects are not followed, and the length is fixed to the body size, so the body is
            // streamed without buffering.
            conn = (URL(Hosts.url(UsageCount.url(srv))).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                doOutput = true
                useCaches = false
                instanceFollowRedirects = false
                connectTimeout = UsageCount.TIMEOUT_MS
                readTimeout = UsageCount.TIMEOUT_MS
                setFixedLengthStreamingMode(body.size)
                setRequestProperty("Content-Type", "application/json")
            }
            conn.outputStream.use { it.write(body) }
            val code = conn.responseCode
            conn.disconnect()
            log((if (code in 200..299) "PING|ok" else "PING|chyba $code") + if (open) " otevreno" else "")
        } catch (_: Throwable) {
            // This also catches failures from get() and from building the body. These are logged
            // without a status code.
            conn?.disconnect(); log("PING|chyba")
        }
    }

    /** GET malého souboru. Odpověď delší než 4096 bajtů se zahodí. */
    private fun get(urlStr: String): String? {
        val conn = URL(Hosts.url(urlStr)).openConnection() as HttpURLConnection
        conn.connectTimeout = UsageCount.TIMEOUT_MS
        conn.readTimeout = UsageCount.TIMEOUT_MS
        conn.useCaches = false
        conn.setRequestProperty("Cache-Control", "no-cache")
        try {
            // On a non-200 status it returns null, and the finally still disconnects.
            if (conn.responseCode != 200) return null
            conn.inputStream.use { input->
                val out = ByteArrayOutputStream()
                val buf = ByteArray(1024)
                while (out.size() <= ReportUpload.MAX_ANSWER) {
                    val read = input.read(buf)
                    if (read < 0) break
                    out.write(buf, 0, read)
                }
                return if (out.size() > ReportUpload.MAX_ANSWER) null else out.toString("UTF-8")
            }
        }
        finally { conn.disconnect() }
    }
}
