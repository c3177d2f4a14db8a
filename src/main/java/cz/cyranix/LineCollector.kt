/*
 * Keeps an in-memory LineBank of recorded lines, loaded lazily from a TSV file in app storage,
 * saved back when changed, and uploads pending entries as a ZIP to a report server. Public calls
 * do only quick checks on the caller's thread and hand all disk and network work to one daemon
 * worker thread, so loading, saving and uploading run in the order they were queued. The loaded,
 * lastSave, lastTry and sending flags are volatile and shared between callers and the worker,
 * while every access to the bank itself is made under a lock on the bank. An upload snapshots the
 * pending entries, fetches the server config, posts the ZIP and only after a successful answer
 * marks those entries sent and saves.
 */
package cz.cyranix

import android.content.Context
import android.os.Handler
import android.os.Looper
import cz.cyranix.core.DiagLog
import cz.cyranix.core.Hosts
import cz.cyranix.core.LineBank
import cz.cyranix.core.MiniJson
import cz.cyranix.core.ReportUpload
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Sbírá repliky do banky [LineBank], průběžně je ukládá do souboru
 * a neposlané odesílá jako ZIP na server hlášení.
 * Načítání, ukládání i odesílání běží na vlastním vlákně.
 */
object LineCollector {

    /**
     * Minimum gap between saves triggered from add; flush ignores it.
     */
    private const val SAVE_EVERY_MS = 30_000L

    private val bank = LineBank()

    /**
     * Set once the bank holds the file contents or has been cleared by turnOff; until then add and
     * summary defer to the worker and flush does nothing.
     */
    @Volatile private var loaded = false

    @Volatile private var lastSave = 0L

    /**
     * Time of the last upload attempt, passed to LineBank.due next to the time of the last
     * successful send.
     */
    @Volatile private var lastTry = 0L

    /**
     * True from the moment an upload is queued until upload's finally block clears it, so add does
     * not queue a second upload while one is pending.
     */
    @Volatile private var sending = false

    /**
     * Poslední výsledek odeslání: `""` při úspěchu, jinak klíč chyby.
     */
    @Volatile
    var lastResult: String? = null
        private set

    // jedno vlákno na pozadí pro práci s diskem a sítí
    private val worker = Executors.newSingleThreadExecutor { r ->
        Thread(r, "tp-repliky").apply { isDaemon = true }
    }

    /**
     * A single bank file in a subfolder of the app's private files directory.
     */
    private fun file(c: Context) = File(File(c.filesDir, "repliky"), "repliky.tsv")

    private fun ensureLoaded(c: Context) {
        if (loaded) return
        // A missing file and a read error both leave text null, which is passed to bank.load as it
        // is.
        val text = try {
            file(c).takeIf { it.isFile }?.readText()
        } catch (_: Throwable) {
            null
        }
        // Checked again under the lock so that two threads that both saw loaded as false load the
        // bank only once.
        synchronized(bank) { if (!loaded) { bank.load(text); loaded = true } }
    }

    /**
     * (počet replik, počet neposlaných) nebo `null`, dokud se banka nenačte;
     * po načtení se zavolá [onReady].
     */
    fun summary(c: Context, onReady: (() -> Unit)? = null): Pair<Int, Int>? {
        if (loaded) return synchronized(bank) { bank.size to bank.pendingCount }
        val appCtx = c.applicationContext
        // onReady runs on the worker thread, not the caller's, once loading has finished.
        worker.execute { ensureLoaded(appCtx); onReady?.invoke() }
        return null
    }

    /** Zaznamená repliku; případně naplánuje uložení a odeslání. */
    fun add(c: Context, game: String, source: String, speaker: String?, body: String, kind: String = "replika") {
        val appCtx = c.applicationContext
        if (!loaded) {
            // After ensureLoaded, loaded is true, so the re-entered add takes the normal path
            // directly on the worker.
            worker.execute { ensureLoaded(appCtx); add(appCtx, game, source, speaker, body, kind) }
            return
        }
        val now = System.currentTimeMillis()
        val (added, pending) = synchronized(bank) {
            Pair(bank.add(game, source, speaker, body, now, kind), bank.pendingCount)
        }
        // When the bank rejects the line there is nothing new to save or send.
        if (!added) return
        // Ukládat nejvýš jednou za SAVE_EVERY_MS.
        if (now - lastSave > SAVE_EVERY_MS) { lastSave = now; worker.execute { save(appCtx) } }
        // Bez povolení serveru se odesílá nejvýš jednou denně.
        val interval = if (Prefs.linesServer(appCtx)) 0L else LineBank.DAY_MS
        // The sending flag and lastTry are set here, before the task runs, so add calls in the
        // meantime see the attempt as already under way.
        if (!sending && LineBank.due(pending, Prefs.linesSentAt(appCtx), lastTry, now, interval)) {
            sending = true
            lastTry = now
            worker.execute { upload(appCtx) }
        }
    }

    /** Uloží neuložené změny banky na pozadí. */
    fun flush(c: Context) {
        // Before loading there are no changes to write.
        if (!loaded) return
        val appCtx = c.applicationContext
        worker.execute { save(appCtx) }
    }

    /**
     * Pošle neposlané repliky hned; [done] dostane na hlavním vlákně
     * `null` při úspěchu, jinak klíč chyby.
     */
    fun sendNow(c: Context, done: (String?) -> Unit) {
        val appCtx = c.applicationContext
        val main = Handler(Looper.getMainLooper())
        // The busy result is also posted through the main-thread handler, so done runs on the main
        // thread in both cases.
        if (sending) { main.post { done("snd_e_busy") }; return }
        sending = true
        lastTry = System.currentTimeMillis()
        // ensureLoaded is needed here because sendNow, unlike add, queues the upload without
        // waiting for loading.
        worker.execute { ensureLoaded(appCtx); val e = upload(appCtx); main.post { done(e) } }
    }

    /** Vypne sběr replik a smaže banku i soubor. */
    fun turnOff(c: Context) {
        // The preference is switched off at once, so an upload that runs afterwards returns early
        // at its collectLines check.
        Prefs.setCollectLines(c, false)
        val appCtx = c.applicationContext
        worker.execute {
            // With dirty cleared, a later save with no new lines finds nothing to write and does
            // not recreate the deleted file.
            synchronized(bank) { bank.clear(); bank.dirty = false }
            // Marking the bank loaded keeps ensureLoaded from reading the old file back in if this
            // task runs before loading.
            loaded = true
            try { file(appCtx).delete() } catch (_: Throwable) {}
            DiagLog.add("LINES|vypnuto, smazáno")
        }
    }

    private fun save(c: Context) {
        val text = synchronized(bank) {
            // Because synchronized is inline, this return leaves save itself; the text is
            // serialized under the lock and written outside it.
            if (!bank.dirty) return
            bank.dirty = false
            bank.save()
        }
        try {
            val target = file(c)
            target.parentFile?.mkdirs()
            // Zápis přes .part a přejmenování, ať nezůstane napůl zapsaný soubor
            val tmp = File(target.parentFile, target.name + ".part")
            tmp.writeText(text)
            // If renaming over an existing target fails, the target is deleted and the rename is
            // tried once more.
            if (!tmp.renameTo(target)) { target.delete(); tmp.renameTo(target) }
        } catch (_: Throwable) {
            synchronized(bank) { bank.dirty = true } // zkusit znovu
        }
    }

    /**
     * Odešle neposlané repliky. Vrací `null` při úspěchu (nebo když není co
     * posílat), jinak klíč chyby.
     */
    private fun upload(c: Context): String? {
        try {
            // Returning here still passes through finally, which clears sending.
            if (!Prefs.collectLines(c)) return null
            // Entries and their read counts are snapshotted together, and these same counts are
            // later handed to markSent.
            val (entries, counts) = synchronized(bank) {
                val e = bank.pendingEntries()
                e to e.map { it.count }
            }
            if (entries.isNotEmpty()) {
                val tsv = synchronized(bank) { LineBank.upload(entries) }
                // Without a config nothing is posted and nothing is marked sent.
                val cfg = ReportUpload.config(get("https://reports-host.example/hlaseni.json"))
                    ?: return fail("snd_off")
                // Stav serveru je nepovinný; chyba sítě ho jen přeskočí
                try { stav(cfg)?.let { Prefs.setLinesServer(c, it) } } catch (_: IOException) {}
                // Example: entries from games a, a and b with counts 2, 1 and 4 give the game list
                // "a,b", 3 lines and 7 readings.
                val info = info(entries.map { it.game }.distinct().joinToString(","),
                    entries.size, counts.sum())
                val result = post(cfg, zip(tsv, info))
                // After a failed post the entries stay pending for the next attempt.
                if (!result.ok) return fail(result.error ?: "snd_e_fail")
                synchronized(bank) { bank.markSent(entries, counts) }
                Prefs.setLinesSentAt(c, System.currentTimeMillis())
                // Saving right away writes the sent marks to the file if markSent left the bank
                // dirty.
                save(c)
                DiagLog.add("LINES|odeslano ${entries.size} replik (${counts.sum()} čtení) · ${result.code}")
            }
            // lastResult marks success with an empty string, while the return value uses null,
            // which also covers the case of nothing to send.
            lastResult = ""
            return null
        } catch (_: IOException) {
            // Network errors get their own key; any other failure, including a non-IO exception
            // from stav, gets the generic key.
            return fail("snd_e_net")
        } catch (_: Throwable) {
            return fail("snd_e_fail")
        } finally {
            sending = false
        }
    }

    /**
     * Records the key as lastResult and in the diagnostic log before returning it.
     */
    private fun fail(key: String): String {
        lastResult = key
        DiagLog.add("LINES|neodeslano $key")
        return key
    }

    /**
     * Metadata for info.json with the kind, format, version and the counts of this upload,
     * serialized by ReportUpload.infoJson.
     */
    private fun info(games: String, lines: Int, readings: Int): String = ReportUpload.infoJson(
        listOf(
            "druh" to "repliky", "format" to 1,
            "verze" to "verze 1.0.00".removePrefix("verze "),
            "verzeKod" to 285,
            "hra" to games, "replik" to lines, "cteni" to readings,
        )
    )

    /** ZIP s tabulkou replik a metadaty. */
    private fun zip(tsv: String, info: String): ByteArray {
        val buffer = ByteArrayOutputStream()
        // use closes the ZIP stream, which writes the central directory before the buffer is read
        // out.
        ZipOutputStream(buffer).use { zip ->
            zip.putNextEntry(ZipEntry("repliky.tsv"))
            zip.write(tsv.toByteArray(Charsets.UTF_8)); zip.closeEntry()
            zip.putNextEntry(ZipEntry("info.json"))
            zip.write(info.toByteArray(Charsets.UTF_8)); zip.closeEntry()
        }
        return buffer.toByteArray()
    }

    private fun get(url: String): String? {
        val connection = URL(Hosts.url(url)).openConnection() as HttpURLConnection
        connection.connectTimeout = 8_000
        connection.readTimeout = 10_000
        connection.useCaches = false
        connection.setRequestProperty("Cache-Control", "no-cache")
        return try {
            // Any status other than 200 gives null instead of an exception; connection errors
            // still throw IOException to the caller.
            if (connection.responseCode != 200) null else read(connection.inputStream)
        } finally {
            connection.disconnect()
        }
    }

    /** Zda server přijímá repliky; `null`, když stav nejde zjistit. */
    private fun stav(cfg: ReportUpload.Config): Boolean? {
        val raw = get(cfg.url + "/v1/stav") ?: return null
        val map = MiniJson.obj(raw) ?: return null
        // Only a JSON boolean true counts as accepting; any other value or a missing key gives
        // false.
        return map["repliky"] == true
    }

    private fun post(cfg: ReportUpload.Config, body: ByteArray): ReportUpload.Answer {
        // Oversized bodies are rejected before any connection is opened.
        if (body.size > cfg.maxBytes) return ReportUpload.error("snd_e_big")
        val connection = URL(Hosts.url(cfg.uploadUrl)).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.useCaches = false
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 15_000
            connection.readTimeout = 60_000
            // Fixed-length mode sends the body with a known Content-Length instead of buffering it
            // inside the connection.
            connection.setFixedLengthStreamingMode(body.size)
            connection.setRequestProperty("Content-Type", "application/zip")
            connection.setRequestProperty("X-CyraNix-Verze", "285")
            connection.setRequestProperty("X-CyraNix-Druh", "repliky")
            connection.outputStream.use { it.write(body) }

            val code = connection.responseCode
            // Below 400 the body comes from inputStream, otherwise from errorStream; a read
            // failure leaves the answer null, so only the status code reaches ReportUpload.answer.
            val answer = try { read(if (code < 400) connection.inputStream else connection.errorStream) }
                         catch (_: IOException) { null }
            return ReportUpload.answer(code, answer)
        } finally {
            connection.disconnect()
        }
    }

    private fun read(stream: InputStream?): String? {
        // errorStream can be null when the response has no body.
        if (stream == null) return null
        return stream.use {
            val buffer = ByteArrayOutputStream()
            val chunk = ByteArray(1024)
            // Odpověď nad 4096 bajtů se zahodí.
            while (buffer.size() <= ReportUpload.MAX_ANSWER) {
                val read = it.read(chunk)
                if (read < 0) break
                buffer.write(chunk, 0, read)
            }
            if (buffer.size() > ReportUpload.MAX_ANSWER) null
            else buffer.toString("UTF-8")
        }
    }
}
