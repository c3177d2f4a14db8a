// Stand-in for the app's own web hosts (*.example in the code): the download host (version.txt,
// APKs, tv-verze.txt, TV packages), the video-steps list, the upload-settings files (hlaseni.json)
// and the server they name, which stores uploads (/v1/nahrat) and answers each with a code, reports
// whether it takes lines (/v1/stav), counts usage pings (/v1/ping) and serves the game list with the
// version read from it (/v1/hry/verze, /v1/hry/profily). Files are given with serve(url, bytes), or
// in the folder named by -Dstandin.files (DIR/<host>/<path> is https://<host>/<path>, read when asked).
package standin

import cz.cyranix.core.ReportUpload
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.io.File
import java.security.MessageDigest
import java.time.LocalDate
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.ZipInputStream

object WebHostsStandIn {
    /** The upload server that the settings files of this stand-in name. */
    const val SERVER = "https://server.example"
    private val SERVER_HOST = SERVER.substringAfter("://")

    private val SETTINGS_HOSTS = listOf("hlaseni.example", "reports-host.example", "subtitle-host.example",
        "upload-settings.example", "ping.example")
    private val FILE_HOSTS = listOf("downloads.example", "video-steps.example", "guide.example")

    /** One stored upload: its kind header, the ZIP's entries and the code it was answered with. */
    class Upload(val kind: String, val entries: Map<String, ByteArray>, val code: String, val day: LocalDate)

    /** One counted ping: the fields of its JSON body. */
    class Ping(val id: String, val open: Boolean, val fields: JSONObject, val day: LocalDate)

    private val files = ConcurrentHashMap<String, ByteArray>()
    val uploads = CopyOnWriteArrayList<Upload>()
    val pings = CopyOnWriteArrayList<Ping>()

    /** Size limit in MB, named in the settings and enforced on upload (413). */
    @Volatile var maxMB = 45
    /** Uploads taken per day; past it the server answers 503. */
    @Volatile var perDay = 100
    /** Whether the server takes lines at any time (/v1/stav). */
    @Volatile var takesLines = true

    /** Serves [bytes] at [url] (e.g. `https://downloads.example/d/latest/version.txt`). */
    fun serve(url: String, bytes: ByteArray) { files[url.substringAfter("://")] = bytes }
    fun serve(url: String, text: String) = serve(url, text.toByteArray())

    /** The file served at `<host>/<path>`: a given one, else DIR/<host>/<path> of -Dstandin.files. */
    private fun read(key: String): ByteArray? = files[key] ?: System.getProperty("standin.files")?.let { File(it).canonicalFile }
        ?.let { dir -> File(dir, key).canonicalFile.takeIf { it.isFile && it.startsWith(dir) }?.readBytes() }

    /** Forgets the files, uploads and pings and restores the limits. */
    fun reset() { files.clear(); uploads.clear(); pings.clear(); maxMB = 45; perDay = 100; takesLines = true }

    /** Pings counted today from device [id]. */
    fun pingsToday(id: String) = pings.count { it.id == id && it.day == LocalDate.now() }

    fun register() {
        FILE_HOSTS.forEach { h -> StandIns.route(h) { file(h, it) } }
        SETTINGS_HOSTS.forEach { h -> StandIns.route(h) { settings(h, it) } }
        StandIns.route(SERVER_HOST) { server(it) }
    }

    private fun file(host: String, call: StandIns.Call): StandIns.Reply =
        read("$host${call.path}")?.takeIf { call.method == "GET" }?.let { StandIns.Reply(200, it, "application/octet-stream") }
            ?: StandIns.Reply(404, "not found", "text/plain")

    /** A given settings file, else the settings naming [SERVER] and [maxMB]. */
    private fun settings(host: String, call: StandIns.Call): StandIns.Reply =
        if (call.path != "/hlaseni.json" || read("$host${call.path}") != null) file(host, call)
        else StandIns.Reply(200, JSONObject().put("format", 1).put("url", SERVER).put("maxMB", maxMB).toString())

    private fun server(call: StandIns.Call): StandIns.Reply = when ("${call.method} ${call.path}") {
        "POST " + ReportUpload.PATH -> upload(call)
        "GET /v1/stav" -> StandIns.Reply(200, JSONObject().put("repliky", takesLines).toString())
        "POST /v1/ping" -> ping(call)
        "GET /v1/hry/verze" -> read("$SERVER_HOST/v1/hry/profily")
            ?.let { Regex("\"verze\"\\s*:\\s*(\\d+)").find(String(it))?.groupValues?.get(1) }
            ?.let { StandIns.Reply(200, it, "text/plain") } ?: StandIns.Reply(404, "no list", "text/plain")
        else -> file(SERVER_HOST, call)
    }

    /** Stores a ZIP of a known kind that holds its info.json and its main part; answers a code. */
    @Synchronized private fun upload(call: StandIns.Call): StandIns.Reply {
        val kind = call.headers[ReportUpload.HEADER_KIND.lowercase()].orEmpty()
        val main = mapOf(ReportUpload.KIND_REPORT to ReportUpload.ZIP_REPORT, ReportUpload.KIND_SNAPS to ReportUpload.ZIP_REPORT,
            ReportUpload.KIND_LINES to ReportUpload.ZIP_LINES)[kind] ?: return StandIns.Reply(400, "{}")
        if (call.body.size > maxMB * 1_000_000L) return StandIns.Reply(413, "{}")
        val today = LocalDate.now()
        if (uploads.count { it.day == today } >= perDay) return StandIns.Reply(503, "{}")
        val entries = LinkedHashMap<String, ByteArray>()
        runCatching { ZipInputStream(ByteArrayInputStream(call.body)).use { z ->
            generateSequence { z.nextEntry }.forEach { entries[it.name] = z.readBytes() } } }
        if (ReportUpload.ZIP_INFO !in entries || main !in entries) return StandIns.Reply(400, "{}")
        // Eight letters/digits from the upload's hash and its number, shown as XXXX-XXXX.
        val hash = MessageDigest.getInstance("SHA-256").digest(call.body + uploads.size.toByte())
        val abc = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        val code = (0 until 8).map { abc[(hash[it].toInt() and 0xff) % abc.length] }.joinToString("")
            .let { it.take(4) + "-" + it.drop(4) }
        uploads += Upload(kind, entries, code, today)
        return StandIns.Reply(201, JSONObject().put("kod", code).put("platnost_dni", 30).toString())
    }

    /** Counts a ping whose body carries a 24-character id, a type and a version code. */
    private fun ping(call: StandIns.Call): StandIns.Reply {
        val o = runCatching { JSONObject(String(call.body)) }.getOrNull() ?: return StandIns.Reply(400, "{}")
        val id = o.optString("id")
        if (!id.matches(Regex("[A-Za-z0-9]{24}")) || o.optString("typ").isEmpty() || !o.has("verzeKod"))
            return StandIns.Reply(400, "{}")
        pings += Ping(id, o.optBoolean("otevreno"), o, LocalDate.now())
        return StandIns.Reply(200, JSONObject().put("pocet", pingsToday(id)).toString())
    }
}
