/*
 * Runs a dialog that fetches an upload configuration, offers snapshot batches or the report alone,
 * packs a ZIP under the server's size limit, POSTs it and shows the code the server returns.
 * Control runs start, check, then choose and confirm (or straight to send when jenPosledni), then
 * send, then done or fail. Network and packing work runs on daemon threads and comes back to the
 * UI only through on(), which drops the action once the dialog is gone. Shared state: cfg is
 * written by check and read by send, conn lets uklid cut off an upload in progress, and zruseno
 * stops workers after dismissal. Every way of dismissing the dialog runs uklid, which clears the
 * companion reference and deletes the temporary ZIP.
 */
package cz.cyranix

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast
import cz.cyranix.core.DiagLog
import cz.cyranix.core.Hosts
import cz.cyranix.core.ReportUpload
import cz.cyranix.core.SnapBatches
import cz.cyranix.core.TvSender
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.FilterOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.Deflater
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Okno „Odeslat hlášení“: sbalí hlášení (a případně dávku snímků) do ZIPu a nahraje ho na server.
 * Adresu pro nahrání a limit velikosti dává konfigurace stažená ze serveru.
 */
class ReportSender private constructor(
    private val activity: Activity,
    private val ui: Ui,
    private val reportText: String?,
    private val jenPosledni: Boolean,
    private val onClose: (() -> Unit)?,
) {
    /**
     * The nanoTime suffix keeps packages in the shared cache folder apart; zabal deletes leftovers
     * there once they are older than an hour.
     */
    private val zipFile = File(File(activity.cacheDir, "odeslani"),
        "CyraNix-balik-${System.nanoTime()}.zip")
    private var dialog: AlertDialog? = null
    private val main = Handler(Looper.getMainLooper())
    /**
     * Only uklid sets this, and nothing resets it, so a dismissed instance cannot be reused;
     * worker threads poll it between steps.
     */
    private val zruseno = AtomicBoolean(false)
    /**
     * A width of 0 dp (undefined) does not count as a phone; phones get smaller title and code
     * text.
     */
    private val phone = activity.resources.configuration.screenWidthDp in 1..599
    private val box = ui.vbox().apply {
        setBackgroundColor(Theme.BG); setPadding(ui.dp(22), ui.dp(18), ui.dp(22), ui.dp(14))
    }

    companion object {
        // Právě otevřené okno; patří vždy k jedné konkrétní aktivitě.
        @Volatile private var otevreno: ReportSender? = null

        /**
         * Returns true only when the stored window belongs to this same live activity and its
         * dialog is showing. Any other stored window is closed and forgotten, so a new one can
         * open.
         */
        private fun obsazeno(activity: Activity): Boolean {
            val o = otevreno ?: return false
            if (o.activity == activity && !o.activity.isFinishing && !o.activity.isDestroyed) {
                return o.dialog?.isShowing == true
            }
            // close() dismisses, which normally runs uklid and clears otevreno; the
            // compare-and-clear below covers the case where no dismiss listener fired.
            o.close()
            if (otevreno == o) otevreno = null
            return false
        }

        /** Aktivita odchází: okno jí nesmí přežít. Spojení a soubor uklidí jeho DismissListener. */
        fun closeFor(a: Activity) {
            val o = otevreno ?: return
            if (o.activity != a) return
            o.close()
            if (otevreno == o) otevreno = null
        }

        /** Otevře okno; bez reportText se hlášení sestaví až při balení. */
        fun open(a: Activity, ui: Ui, reportText: String? = null) {
            // A second call while the dialog is showing does nothing.
            if (obsazeno(a)) return
            ReportSender(a, ui, reportText, false, null)
                .also { otevreno = it }.start()
        }

        /** Pošle rovnou nejnovější nabízenou dávku snímků bez výběru. */
        fun sendLatest(a: Activity, ui: Ui, onClose: (() -> Unit)? = null) {
            if (obsazeno(a)) return
            ReportSender(a, ui, null, true, onClose)
                .also { otevreno = it }.start()
        }
    }

    private var batches: List<SnapBatches.Info> = emptyList()
    @Volatile private var cfg: ReportUpload.Config? = null
    @Volatile private var conn: HttpURLConnection? = null
    private fun tx(k: String): String = cz.cyranix.tx(activity, k)
    /**
     * on() checks this on the main thread, so late worker results never redraw a dismissed dialog.
     */
    private val alive get() = dialog?.isShowing == true && !activity.isFinishing && !zruseno.get()

    private fun start() {
        // If show() throws, the companion reference is cleared and check() never runs.
        dialog = try {
            AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setView(ScrollView(activity).apply { addView(box) })
                .setCancelable(true)
                .setOnDismissListener { uklid() }
                .show()
        } catch (e: Exception) { otevreno = null; return }
        check()
    }

    /** Úklid po zavření okna: zruší posílání, odpojí spojení a smaže dočasný ZIP. */
    private fun uklid() {
        zruseno.set(true)
        // disconnect() and the file delete run on their own threads, so no socket or disk work
        // happens on the main thread.
        conn?.let { Thread({ try { it.disconnect() } catch (_: Throwable) {} },
            "tp-odeslani-stop").start() }
        Thread({ try { zipFile.delete() } catch (_: Throwable) {} },
            "tp-odeslani-uklid").start()
        if (otevreno == this) otevreno = null
        // onClose is posted, and it is skipped if the activity is already finishing.
        onClose?.let { main.post { if (!activity.isFinishing) it() } }
    }

    private fun close() { try { dialog?.dismiss() } catch (_: Throwable) {} }

    // --- plátno ---

    private fun page(rows: Array<View>, buttons: List<View>, focus: View? = null) {
        // Each page rebuilds the whole content: title, rows (keeping their own LinearLayout
        // params, otherwise a 12 dp top margin), then a button line. Focus goes to the given view
        // or the first button, posted so it runs after the views are attached.
        box.removeAllViews()
        box.addView(ui.text(tx("snd_btn"), if (phone) 20f else 24f, Theme.TEXT, true))
        for (r in rows) box.addView(r, (r.layoutParams as? LinearLayout.LayoutParams)
            ?: ui.lp(top = 12))
        val line = ui.hbox()
        // -2 is WRAP_CONTENT; every button after the first gets a 12 dp gap.
        buttons.forEachIndexed { i, v -> line.addView(v, LinearLayout.LayoutParams(-2, -2).apply {
            if (i > 0) leftMargin = ui.dp(12)
        }) }
        // The button line scrolls sideways, so a long row of buttons still fits a narrow screen.
        box.addView(HorizontalScrollView(activity).apply {
            isHorizontalScrollBarEnabled = false; addView(line)
        }, ui.lp(top = 18))
        (focus ?: buttons.firstOrNull())?.let { v -> v.post { v.requestFocus() } }
    }

    private fun line(text: String, size: Float = 16f, color: Int = Theme.TEXT, top: Int = 12) =
        ui.text(text, size, color).also { it.layoutParams = ui.lp(top = top) }

    private fun bar(frac: Float?) = ui.progress(frac).also {
        (it.layoutParams as? LinearLayout.LayoutParams)?.topMargin = ui.dp(14)
    }

    private fun cancelButton() = ui.button(tx("lg_cancel")) { close() }
    private fun closeButton() = ui.button(tx("dg_close")) { close() }

    // --- kontrola serveru ---

    private fun check() {
        // err starts as "snd_off", so a non-200 reply, a config that parses to null or any non-IO
        // exception all end on the "off" message. Only an IOException gives "snd_e_net", the one
        // error here that offers a retry.
        page(arrayOf(line(tx("snd_checking")), bar(null)), listOf(cancelButton()))
        val ctx = activity.applicationContext
        Thread({
            var err: String? = "snd_off"
            try {
                val text = get("https://hlaseni.example/hlaseni.json")
                cfg = ReportUpload.config(text); if (cfg != null) err = null
            } catch (_: IOException) { err = "snd_e_net" } catch (_: Throwable) {}
            // A failed batch scan only leaves the list empty, so the report can still be sent
            // alone.
            val list = try { ReportUpload.offered(SnapBatches.scan(SnapRecorder.root(ctx)), SnapRecorder.recording) }
                       catch (_: Throwable) { emptyList<SnapBatches.Info>() }
            // Copied to a val so the posted lambda reads a fixed value.
            val error = err
            on {
                batches = list
                if (error != null) { fail(error, error == "snd_e_net") { check() }; return@on }
                // jenPosledni sends the first offered batch, or just the report when the list is
                // empty.
                if (jenPosledni) send(list.firstOrNull()) else choose()
            }
        }, "tp-odeslani-server").apply { isDaemon = true }.start()
    }

    /** GET s krátkými timeouty; tělo vrací jen při kódu 200. */
    private fun get(url: String): String? {
        val c = URL(Hosts.url(url)).openConnection() as HttpURLConnection
        c.connectTimeout = 8000; c.readTimeout = 10000; c.useCaches = false
        c.setRequestProperty("Cache-Control", "no-cache")
        return try {
            // Any code other than 200 gives null. A body longer than the limit also gives null,
            // through readSome.
            if (c.responseCode != 200) null
            else readSome(c.inputStream)
        } finally { c.disconnect() }
    }

    /** Přečte nejvýš 4 KiB textu; delší odpověď vrací jako null. */
    private fun readSome(s: InputStream?): String? = s?.use { input ->
        val bos = ByteArrayOutputStream(); val buf = ByteArray(1024)
        // The loop stops as soon as more than MAX_ANSWER bytes are buffered. If MAX_ANSWER were
        // 4096, full 1024-byte reads of a 5000-byte body would stop at 5120 bytes and return null.
        while (bos.size() <= ReportUpload.MAX_ANSWER) { val n = input.read(buf); if (n < 0) break; bos.write(buf, 0, n) }
        if (bos.size() > ReportUpload.MAX_ANSWER) null else bos.toString("UTF-8")
    }

    private fun batchLabel(b: SnapBatches.Info): String {
        // %n is the batch number, %c the snapshot count and %t the start time. The time is
        // formatted with the ROOT locale in the device's default time zone.
        val count = tx("snd_snaps").replace("%n", b.n.toString()).replace("%c", b.snaps.toString())
        val date = java.text.SimpleDateFormat("d. M. HH:mm", java.util.Locale.ROOT).format(java.util.Date(b.start))
        return count.replace("%t", date)
    }

    private fun choose() {
        // With no batches, the list is skipped and the report-only confirmation is shown.
        if (batches.isEmpty()) { confirm(null); return }
        val rows = mutableListOf<View>()
        rows += ui.settingRow(tx("snd_only"), "\u203a") { confirm(null) }
            .also { it.layoutParams = ui.lp(top = 14) }
        for (b in batches) rows += ui.settingRow(batchLabel(b), "\u203a") { confirm(b) }
            .also { it.layoutParams = ui.lp(top = 8) }
        // Focus starts on the report-only row.
        page(rows.toTypedArray(), listOf(cancelButton()), rows.first())
    }

    private fun confirm(b: SnapBatches.Info?) {
        val title = if (b == null) tx("snd_confirm")
                    else tx("snd_confirm_snaps").replace("%n", "${b.n}").replace("%c", "${b.snaps}")
        val send = ui.button(tx("snd_send"), true) { send(b) }
        page(arrayOf(line(title), line(tx("snd_private"), 14f, Theme.MUTED, top = 8)),
             listOf(send, cancelButton()), send)
    }

    // --- odeslání ---

    private fun progress(key: String, frac: Float?) {
        // A null fraction shows as 0 %.
        val pct = ((frac ?: 0f) * 100).toInt()
        page(arrayOf(line(tx(key).replace("%p", "$pct")), bar(frac)), listOf(cancelButton()))
    }

    private fun send(b: SnapBatches.Info?) {
        // cfg is set by check() before any path reaches here; without it send does nothing.
        val c = cfg ?: return
        // Resetting makes the first progressLater of this attempt redraw, even if it hits the same
        // percentage as a previous attempt.
        lastPct = -1
        // A report-only package starts with a null fraction and a batch with 0, matching progress
        // per picked snapshot.
        progress("snd_packing", if (b == null) null else 0f)
        val ctx = activity.applicationContext
        Thread({
            val bal = try { zabal(ctx, c, b) } catch (_: Throwable) { null }
            // Once the dialog is dismissed, the package is deleted and nothing is posted.
            if (zruseno.get()) { bal?.file?.delete(); return@Thread }
            if (bal == null) {
                log("chyba balíku")
                on { fail("snd_e_pack", true) { retry(b) } }
                return@Thread
            }
            // Any exception in upload becomes a network-error answer. The file size is read for
            // the log and the file is then deleted, whatever the outcome.
            val ans = try { upload(c, bal.file, bal.kind) }
                      catch (_: Throwable) { ReportUpload.error("snd_e_net") }
            val size = bal.file.length()
            try { bal.file.delete() } catch (_: Throwable) {}
            if (zruseno.get()) return@Thread
            log(if (ans.ok) "ok ${bal.kind} $size B · snímky ${bal.sent}/${bal.total}"
                else "chyba ${ans.error}")
            // Odeslaná dávka snímků se maže až po úspěšném nahrání.
            val smazano = ans.ok && bal.kind == "snimky" && b != null &&
                try { SnapRecorder.delete(ctx, b.n) } catch (_: Throwable) { 0 } > 0
            // "snd_e_limit" gets no retry button, "snd_e_big" goes back to the batch choice, and
            // any other error retries the same selection.
            on {
                when {
                    ans.ok -> done(ans, bal, smazano)
                    else -> fail(ans.error ?: "snd_e_fail", ans.error != "snd_e_limit") {
                        if (ans.error == "snd_e_big") choose() else retry(b)
                    }
                }
            }
        }, "tp-odeslani").apply { isDaemon = true }.start()
    }

    /**
     * In sendLatest mode a retry sends again at once; otherwise it goes back to the confirmation
     * page.
     */
    private fun retry(b: SnapBatches.Info?) { if (jenPosledni) send(b) else confirm(b) }

    private fun log(msg: String) = DiagLog.add("SEND|$msg")

    /**
     * -1 never equals a computed percentage, so the first progress call after a reset always
     * draws. The packing and sending phases share this value.
     */
    @Volatile private var lastPct = -1

    /** Překreslí průběh jen tehdy, když se změní celé procento. */
    private fun progressLater(key: String, frac: Float) {
        // This runs on worker threads, and lastPct is volatile. For example, frac 0.374 gives
        // 37, and further calls within 37 post nothing.
        val pct = (frac * 100).toInt()
        if (pct == lastPct) return
        lastPct = pct
        on { progress(key, frac) }
    }

    // --- Balíček ---

    private class Packed(
        val file: File, val kind: String, val sent: Int, val total: Int,
        val shrunk: Boolean, val batch: SnapBatches.Info? = null,
    )

    /** Počítá bajty zapsané do proudu. */
    private class Counting(out: java.io.OutputStream) : FilterOutputStream(out) {
        var count = 0L
        /**
         * Overriding the array write hands whole arrays to the wrapped stream in one call, so
         * count grows by len at once. count is the number of bytes the ZIP stream has emitted,
         * whether or not the buffer has reached the file yet.
         */
        override fun write(b: Int) { out.write(b); count++ }
        override fun write(b: ByteArray, off: Int, len: Int) { out.write(b, off, len); count += len }
    }

    /**
     * Sbalí hlášení, index a vybrané snímky do ZIPu, který se vejde pod limit serveru.
     * Když se všechny snímky nevejdou, odhadne z nejvýš tří vzorků poměr zmenšení a plán přepočítá.
     */
    private fun zabal(ctx: Context, c: ReportUpload.Config, b: SnapBatches.Info?): Packed? {
        // The given report text is used, or a fresh one is built on this worker thread.
        val puvodni = (reportText ?: DiagReport.build(ctx).full).toByteArray(Charsets.UTF_8)
        zipFile.parentFile?.mkdirs()
        // Smaže zbylé ZIPy starší jedné hodiny.
        val hranice = System.currentTimeMillis() - 3_600_000L
        // The current package file is never deleted here, whatever its age.
        zipFile.parentFile?.listFiles()?.forEach {
            if (it != zipFile && it.lastModified() < hranice) it.delete()
        }

        // With no batch, or a batch that is not found, dir is null and the snapshot list is empty.
        val dir = b?.let { SnapBatches.find(SnapRecorder.root(ctx), it.n) }
        val index = dir?.let { File(it, "index.txt") }?.takeIf { it.isFile }
        val files = (dir?.listFiles()?.asList() ?: emptyList())
            .filter { it.isFile && SnapBatches.isSnap(it.name) }.sortedBy { it.name }
        val sizes = files.map { it.length() }
        // Fixed overhead estimate, counted uncompressed: a 10 000-byte report and a 1 000-byte
        // index give 480 + 10 000 + 1 000 + 2 048 = 13 528.
        val fixed = 480L + (puvodni.size.toLong() + (index?.length() ?: 0L) + 2_048)
        var plan = ReportUpload.plan(sizes, fixed, c.maxBytes, null)
        // Samples the first, middle and last files. Seven files give indices 0, 3 and 6, one file
        // gives only 0, and no files give no pairs. Only samples that shrink successfully count; a
        // null ratio keeps the first plan.
        if (!plan.all) {
            val pairs = listOf(0, files.size / 2, files.size - 1).distinct()
                .filter { it in files.indices }.mapNotNull { i ->
                    shrink(files[i])?.let { sizes[i] to it.size.toLong() }
                }
            ReportUpload.ratio(pairs.map { it.first }, pairs.map { it.second })?.let {
                plan = ReportUpload.plan(sizes, fixed, c.maxBytes, it)
            }
        }
        if (zruseno.get()) return null

        var sent = 0; var shrunk = false
        // Stream stack: ZipOutputStream, then Counting, then a 64 KiB buffer, then the file.
        FileOutputStream(zipFile).use { fos ->
            val zos = Counting(fos.buffered(65_536))
            val zip = ZipOutputStream(zos)
            zip.putEntry("hlaseni.txt", puvodni, deflate = true)
            index?.let { zip.putEntry("snimky/index.txt", it.readBytes(), deflate = true) }
            plan.picked.forEachIndexed { n, i ->
                if (zruseno.get()) return null
                val f = files[i]
                val bytes = if (plan.shrink) shrink(f) else null
                // The shrunk copy is used only if it is smaller than the original. Otherwise the
                // original bytes are read, and an unreadable file gives null and is skipped.
                val data = if (bytes != null && bytes.size.toLong() < sizes[i]) {
                    shrunk = true; bytes } else try { f.readBytes() } catch (_: IOException) { null }
                zip.flush()  // aby čítač znal skutečnou dosavadní velikost ZIPu
                // A snapshot that no longer fits is skipped but the loop goes on, so a later,
                // smaller file can still be added.
                if (data != null && ReportUpload.fits(zos.count, data.size.toLong(), c.maxBytes)) {
                    zip.putEntry("snimky/${f.name}", data, deflate = false); sent++
                }
                // Progress counts picked entries, skipped ones included: the 3rd of 8 gives 0.375,
                // shown as 37 %.
                progressLater("snd_packing", (n + 1f) / plan.picked.size)
            }
            // info.json is written after the loop so it carries the real sent count; it is added
            // without a fits check, which the final size check covers.
            zip.putEntry("info.json", info(ctx, b, sent, files.size, shrunk, plan.step).toByteArray(Charsets.UTF_8),
                deflate = true)
            zip.finish()
            zip.flush()
        }
        // An oversized result is deleted and null is returned, which send shows as a packing error
        // with a retry.
        if (zipFile.length() > c.maxBytes) { zipFile.delete(); return null }
        // "snimky" is used only if at least one snapshot made it in; otherwise the package counts
        // as a report only.
        val kind = if (b != null && sent > 0) "snimky" else "hlaseni"
        return Packed(zipFile, kind, sent, files.size, shrunk, b.takeIf { kind == "snimky" })
    }

    private fun java.util.zip.ZipOutputStream.putEntry(name: String, bytes: ByteArray, deflate: Boolean) {
        // setLevel affects entries started after it, so it is set before putNextEntry.
        setLevel(if (deflate) Deflater.DEFAULT_COMPRESSION else Deflater.NO_COMPRESSION)
        putNextEntry(ZipEntry(name)); write(bytes); closeEntry()
    }

    /** Zmenší snímek na nejvýš 960 px po delší straně a uloží ho jako JPEG. */
    private fun shrink(f: File): ByteArray? = try {
        // The first decode reads only the dimensions, without allocating pixels.
        val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(f.path, o)
        val biggest = maxOf(o.outWidth, o.outHeight)
        if (biggest <= 0) null else {
            // Picks the first power of two whose doubling would bring the longer side below
            // SHRINK_W. With SHRINK_W 960 and a 4000 px side, 1 gives 2000 and 2 gives 1000, but 4
            // gives 500, so sample is 4 and decoding yields about 1000 px.
            val sample = generateSequence(1) { it * 2 }.first { biggest / (it * 2) < ReportUpload.SHRINK_W }
            val bm = BitmapFactory.decodeFile(f.path,
                BitmapFactory.Options().apply { inSampleSize = sample }) ?: return null
            val top = maxOf(bm.width, bm.height)
            // Scales by SHRINK_W / top, keeping the aspect ratio: 1000×750 becomes 960×720.
            // coerceAtLeast(1) stops a very thin image from getting a zero dimension.
            val scaled = if (top <= ReportUpload.SHRINK_W) bm else Bitmap.createScaledBitmap(bm,
                (bm.width * (ReportUpload.SHRINK_W.toFloat() / top)).toInt().coerceAtLeast(1),
                (bm.height * (ReportUpload.SHRINK_W.toFloat() / top)).toInt().coerceAtLeast(1), true)
            val out = ByteArrayOutputStream()
            scaled.compress(Bitmap.CompressFormat.JPEG, ReportUpload.SHRINK_QUALITY, out)
            val bytes = out.toByteArray()
            // scaled may be bm itself, so it is recycled only when it is a separate bitmap.
            if (scaled !== bm) scaled.recycle(); bm.recycle(); bytes
        }
    } catch (_: Throwable) { null }

    private fun info(c: Context, b: SnapBatches.Info?, sent: Int, total: Int, shrunk: Boolean, step: Int): String {
        // Without a last-seen announce, the TV platform and version fields are null.
        val announce = TvSender.lastSeen?.announce
        return ReportUpload.infoJson(listOf(
            "verze" to "verze 1.0.00".removePrefix("verze "),
            "verzeKod" to 285,
            "cas" to java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z",
                java.util.Locale.ROOT).format(java.util.Date()),
            "zarizeni" to "${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL}",
            "androidSdk" to android.os.Build.VERSION.SDK_INT,
            "jeTv" to Prefs.isTv(c), "typTv" to Prefs.tvType(c).key,
            "konzole" to Prefs.console(c).code, "hra" to Prefs.gameId(c),
            "jazykPrekladu" to Prefs.lang(c).code,
            "jazykAplikace" to Prefs.uiLang(c).code,
            "tvPlatforma" to announce?.platform,
            "tvVerze" to announce?.version,
            "davka" to b?.name,
            "snimkuPoslano" to sent, "snimkuCelkem" to total,
            "snimkyZmensene" to shrunk, "snimkyKazdyNty" to step.coerceAtMost(maxOf(1, total)),
        ))
    }

    // --- nahrání ---

    private fun upload(c: ReportUpload.Config, file: File, kind: String): ReportUpload.Answer {
        // The length is read once, before sending, and fixes the streaming length, so the body is
        // not buffered in memory.
        val bytes = file.length()
        val c2 = URL(Hosts.url(c.uploadUrl)).openConnection() as HttpURLConnection
        // Published so uklid can disconnect this upload from another thread.
        conn = c2
        try {
            c2.requestMethod = "POST"; c2.doOutput = true; c2.useCaches = false
            // Redirects are not followed; a 3xx code goes to ReportUpload.answer as is.
            c2.instanceFollowRedirects = false
            c2.connectTimeout = 15_000; c2.readTimeout = 90_000
            c2.setFixedLengthStreamingMode(bytes)
            c2.setRequestProperty("Content-Type", "application/zip")
            c2.setRequestProperty("X-CyraNix-Verze", "285")
            c2.setRequestProperty("X-CyraNix-Druh", kind)
            progressLater("snd_sending", 0f)
            c2.outputStream.use { out ->
                file.inputStream().use { input ->
                    val buf = ByteArray(65_536); var done = 0L
                    while (true) {
                        // Cancelling throws; send turns the exception into an error answer, then
                        // sees zruseno and posts nothing.
                        if (zruseno.get()) throw IOException("zrušeno")
                        val n = input.read(buf); if (n < 0) break
                        out.write(buf, 0, n); done += n
                        // An empty file reports 1 instead of dividing by zero.
                        progressLater("snd_sending", if (bytes > 0) done.toFloat() / bytes else 1f)
                    }
                }
            }
            // The response code is read only after the whole body has been written and the output
            // stream closed.
            val code = c2.responseCode
            // Tělo odpovědi se čte i u chybových kódů.
            val text = try { readSome(if (code < 400) c2.inputStream else c2.errorStream) }
                       catch (_: IOException) { null }
            // The code is passed along with whatever body could be read, or null.
            return ReportUpload.answer(code, text)
        } finally { conn = null; c2.disconnect() }
    }

    // --- výsledek ---

    private fun done(ans: ReportUpload.Answer, p: Packed, smazano: Boolean) {
        val kod = ans.code ?: return
        val shown = ReportUpload.display(kod)
        val rows = mutableListOf<View>()
        rows += line(tx("snd_done"), 16f, Theme.MUTED)
        rows += ui.text(shown, if (phone) 34f else 44f, Theme.OK, true).apply {
            letterSpacing = 0.08f; setTextIsSelectable(false)
        }.also { it.layoutParams = ui.lp(top = 6) }
        rows += line(tx("snd_valid").replace("%d", "${ans.days}"), 14f, Theme.MUTED, top = 4)
        p.batch?.let { rows += line(batchLabel(it), 14f, Theme.MUTED, top = 4) }
        // The partial-send line appears only for snapshot packages where some snapshots were left
        // out or shrunk; %a is the number sent and %b the total.
        if (p.kind == "snimky" && (p.sent < p.total || p.shrunk))
            rows += line(tx("snd_part").replace("%a", "${p.sent}").replace("%b", "${p.total}") +
                if (p.shrunk) " · " + tx("snd_small") else "", 14f, Theme.MUTED, top = 4)
        if (smazano) rows += line(tx("snd_deleted"), 14f, Theme.MUTED, top = 4)
        // Copy closes the dialog after copying, while Share leaves it open.
        val copy = ui.button(tx("zz_copy"), true) { copy(shown); close() }
        val share = ui.button(tx("zz_share")) { share(shown) }
        page(rows.toTypedArray(), listOf(copy, share, closeButton()), copy)
    }

    /**
     * The retry button appears only when retryOk; "snd_off" is shown muted and every other error
     * in the warning colour.
     */
    private fun fail(key: String, retryOk: Boolean, retry: () -> Unit) {
        val rows = mutableListOf<View>()
        if (retryOk) rows += ui.button(tx("snd_retry"), true) { retry() }
        rows += closeButton()
        page(arrayOf(line(tx(key), 17f, if (key == "snd_off") Theme.MUTED else Theme.WARN)), rows)
    }

    /**
     * Any failure with the clipboard or toast shows the "zz_noshare" message instead.
     */
    private fun copy(code: String) = try {
        (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
            .setPrimaryClip(ClipData.newPlainText("CyraNix", code))
        Toast.makeText(activity, tx("snd_copied"), Toast.LENGTH_SHORT).show()
    } catch (_: Throwable) { Toast.makeText(activity, tx("zz_noshare"), Toast.LENGTH_LONG).show() }

    private fun share(code: String) = try {
        // The chooser wraps a plain-text ACTION_SEND with the code put into the "snd_share_text"
        // template.
        activity.startActivity(android.content.Intent.createChooser(
            android.content.Intent(android.content.Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(android.content.Intent.EXTRA_TEXT, tx("snd_share_text").replace("%s", code))
            }, tx("zz_share")))
    } catch (_: Throwable) { Toast.makeText(activity, tx("zz_noshare"), Toast.LENGTH_LONG).show() }

    /**
     * Returns the result of post(); the action is skipped when the dialog is no longer alive at
     * the moment it runs.
     */
    private fun on(action: () -> Unit): Boolean = main.post { if (alive) action() }
}
