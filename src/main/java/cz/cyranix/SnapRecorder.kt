package cz.cyranix

import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import cz.cyranix.core.DiagLog
import cz.cyranix.core.Redact
import cz.cyranix.core.ScreenReads
import cz.cyranix.core.SnapBatches
import cz.cyranix.core.SnapPacer
import java.io.File

/**
 * Nahrávání snímků: JPEG snímky obrazovky, které vybere [SnapPacer], spolu s tím, co
 * v tu chvíli četla OCR, a proč se snímek pořídil.
 *
 * Smyčka se zastaví sama po 10 min, při zastavení překladu, při plném místě nebo chybě.
 */
object SnapRecorder {

    @Volatile
    var active = false
        private set

    @Volatile
    private var thread: Thread? = null

    /**
     * Generace nahrávání. Každý start ji posune; vlákno starší generace už nic
     * nezastaví ani nezapíše.
     */
    @Volatile
    private var gen = 0

    @Volatile
    var batch = 0
        private set

    @Volatile
    var count = 0
        private set

    /** Složka aktuální dávky. */
    @Volatile
    private var current: String? = null

    /**
     * Celkový stav uložených dávek: počet, snímky, bajty. Počítá se v pozadí
     * (viz [refreshSummary]).
     */
    @Volatile
    var summary: Triple<Int, Int, Long>? = null
        private set

    @Volatile
    private var summing = false

    /** Jméno právě nahrávané složky, jinak null. */
    val recording: String? get() = if (active) current else null

    fun root(c: Context) = File(c.applicationContext.filesDir, SnapBatches.DIR)

    /** Zapne nebo vypne nahrávání. Vrací false, jen když se nahrávání nepodařilo spustit. */
    fun toggle(c: Context): Boolean {
        if (active) {
            stop("tlačítkem")
            return true
        }
        return start(c)
    }

    @Synchronized
    fun start(c: Context): Boolean {
        if (active) return true
        // Recording needs a running translator. It returns false before any folder is made.
        if (!TranslatorService.running) return false
        val app = c.applicationContext
        val dir = root(app)
        dir.mkdirs()
        val now = System.currentTimeMillis()
        val n = SnapBatches.next(dir.list()?.toList() ?: emptyList())
        val cur = File(dir, SnapBatches.dirName(n, now))
        // mkdirs() also returns false if the folder already exists, so a name clash aborts the
        // start.
        if (!cur.mkdirs()) return false

        val head = buildList {
            add(
                "CyraNix verze 1.0.00 · " +
                    "${Build.MANUFACTURER} ${Build.MODEL} · Android ${Build.VERSION.RELEASE}",
            )
            add(
                "zdroj: ${if (TranslatorService.demo) "ukázka" else if (TranslatorService.xbox) "Xbox" else "PlayStation"} · " +
                    "hra: ${Prefs.gameId(app)}",
            )
        }

        // gen is raised before active is set, so a thread of an earlier recording sees my != gen
        // and stops writing.
        val my = ++gen
        batch = n
        count = 0
        current = cur.name
        active = true
        if (!Prefs.snapButton(app)) Prefs.setSnapButton(app) // zapne tlačítko snímků, pokud není
        DiagLog.add("SNAP|start ${cur.name}")
        // Pruning, secret lookup and the header run on this thread, keeping disk work off the
        // caller.
        thread = Thread({
            // Nejdřív úklid starých dávek nad limit 300 MB.
            SnapBatches.prune(dir, SnapBatches.CAP_BYTES, cur.name)
            // Tajemství, která se v záznamu začerní (viz DiagReport.secrets).
            val secrets = runCatching { DiagReport.secrets(app) }.getOrElse { emptyList() }
            // Hlavička index.txt.
            runCatching {
                File(cur, "index.txt").writeText(
                    Redact.clean(SnapBatches.header(n, now, head), secrets), Charsets.UTF_8)
            }
            loop(app, dir, cur, now, secrets, my)
        }, "tp-snimky")
            .apply { isDaemon = true; priority = Thread.MIN_PRIORITY }
            .also(Thread::start)
        TranslatorService.refreshNotification()
        return true
    }

    @Synchronized
    fun stop(why: String) {
        // A repeated stop is a no-op and logs nothing.
        if (!active) return
        active = false
        // The interrupt wakes the loop from its 250 ms sleep so it exits at once.
        thread?.interrupt()
        thread = null
        DiagLog.add("SNAP|stop ${current} · $count snímků · $why")
        TranslatorService.refreshNotification()
        // Totals change with the new batch, so the next refreshSummary recomputes them.
        summary = null
    }

    @Synchronized
    private fun stopIf(my: Int, why: String) {
        // A thread of an older recording may reach a limit after a newer start. The gen check
        // keeps it from stopping the newer one.
        if (my == gen) stop(why)
    }

    /**
     * Smaže uložené dávky kromě právě nahrávané, nebo jen dávku [n]. Vrací počet
     * smazaných dávek.
     */
    fun delete(c: Context, n: Int? = null): Int {
        val dir = root(c)
        val doomed = SnapBatches.scan(dir)
            .filter { (n == null || it.n == n) && it.name != recording }
        doomed.forEach { File(dir, it.name).deleteRecursively() }
        summary = null
        if (doomed.isNotEmpty()) {
            val tag = if (n != null) " (dávka $n po odeslání)" else ""
            EventFile.add("SNAP|smazáno dávek ${doomed.size}$tag")
        }
        return doomed.size
    }

    /**
     * Spočítá [summary] na pozadí, pokud ještě spočítaný není a nepočítá se; pak
     * zavolá [done] na hlavním vlákně.
     */
    fun refreshSummary(c: Context, done: () -> Unit) {
        // When a summary exists or is being computed, it returns without calling done.
        if (summary != null || summing) return
        summing = true
        val dir = root(c)
        val ui = Handler(Looper.getMainLooper())
        Thread({
            // A failed scan yields a summary of zeros instead of an error.
            val all = runCatching { SnapBatches.scan(dir) }.getOrElse { emptyList() }
            summary = Triple(all.size, all.sumOf { it.snaps }, all.sumOf { it.bytes })
            summing = false
            ui.post(done)
        }, "tp-snimky-souhrn").apply { isDaemon = true }.start()
    }

    /** Smyčka nahrávání: snímky do [dir], záznamy do index.txt. Při výjimce nahrávání zastaví. */
    private fun loop(ctx: Context, root: File, dir: File, t0: Long, secrets: Collection<String>, my: Int) = runCatching {
        val pacer = SnapPacer()
        // Elapsed time uses uptimeMillis, so a wall-clock change cannot stretch or cut the 600_000
        // ms (10 min) limit.
        val t0Mono = SystemClock.uptimeMillis()
        var diagMark = DiagLog.mark()
        // With t0 - 1, reads stamped exactly at the start time still pass the > filter.
        var ocrMark = t0 - 1 // jen čtení, které přišlo až po startu nahrávání
        val index = File(dir, "index.txt")
        while (active && my == gen) {
            try {
                Thread.sleep(SnapBatches.POLL_MS)
            } catch (e: InterruptedException) {
                break // stop vlákno přerušuje
            }
            // stop() may have run during the sleep.
            if (!active || my != gen) break
            val monoNow = SystemClock.uptimeMillis()
            val elapsedMs = monoNow - t0Mono
            if (elapsedMs > SnapBatches.MAX_MS) { stopIf(my, "10 min"); return@runCatching }
            if (!TranslatorService.running) { stopIf(my, "překlad zastaven"); return@runCatching }
            val reader = TranslatorService.frameReader ?: continue
            val hash = reader.thumb() ?: continue
            // null means the pacer did not pick this frame, so nothing is captured.
            val change = pacer.offer(hash, monoNow) ?: continue
            // barevný snímek, jinak obyčejný
            val frame = reader.colorStill(SnapBatches.MAX_W, 600L)
                ?: reader.still(SnapBatches.MAX_W) ?: continue
            if (my != gen) { frame.recycle(); break } // mezitím začalo jiné nahrávání
            // count rises only after a successful rename, so a failed write uses no number and the
            // next attempt reuses the same name.
            val snaps = count + 1
            val id = SnapBatches.snapName(snaps)
            val w = frame.width
            val h = frame.height
            // zápis přes .tmp a přejmenování
            val tmp = File(dir, "$id.tmp")
            val ok = try {
                tmp.outputStream().buffered(8 * 1024).use {
                    frame.compress(Bitmap.CompressFormat.JPEG, SnapBatches.JPEG_QUALITY, it)
                }
                // Because of the rename, no half-written JPEG ever carries the final name.
                tmp.renameTo(File(dir, id))
            } catch (e: Throwable) {
                frame.recycle()
                continue
            }
            if (!ok) {
                tmp.delete()
                frame.recycle()
                continue
            }
            frame.recycle()
            count = snaps
            val now = System.currentTimeMillis()
            // Diagnostic lines since the previous snap, without those containing "ZAZNAM|".
            val events = DiagLog.since(diagMark).filter { "ZAZNAM|" !in it }
            diagMark = DiagLog.mark()
            val ocr = ScreenReads.all()
                .filter { it.time > ocrMark }
                .map { "${it.raw}${if (it.count > 1) " (${it.count}×)" else ""}" to it.verdict }
            // Each read falls into at most one entry, since later entries only take newer times.
            ocrMark = now
            // An index write failure is ignored, and the snap stays counted.
            runCatching {
                index.appendText(
                    Redact.clean(
                        SnapBatches.entry(
                            snaps, now, elapsedMs, id, w, h,
                            SnapBatches.whyText(change, snaps == 1), events, ocr,
                        ), secrets,
                    ),
                    Charsets.UTF_8,
                )
            }
            // každý 20. snímek úklid a kontrola limitu 300 MB
            if (snaps % 20 == 0) {
                // Runs on snaps 20, 40, 60 and so on. 314_572_800 bytes = 300 × 1024 × 1024.
                SnapBatches.prune(root, SnapBatches.CAP_BYTES, dir.name)
                // If the total is still over the limit after pruning, recording stops.
                if (SnapBatches.scan(root).sumOf { it.bytes } > SnapBatches.CAP_BYTES) {
                    stopIf(my, "plné místo"); return@runCatching
                }
            }
        }
    }.onFailure { stopIf(my, "chyba") }
}
