/*
 * Supplies the TV receiver package for LG or Samsung as a pair of manifest text and package bytes.
 * It prefers a copy downloaded into filesDir/tv/<lg|samsung> over the one bundled in assets, but
 * only when TvUpdate.useDownloaded accepts its version and the package decodes; otherwise
 * downloaded returns null and callers fall back to assets. refresh starts at most one background
 * check at a time, guarded by the running flag and a last-attempt timestamp in shared preferences.
 * check reads the channel versions, downloads and validates the package, stores it via .part files
 * and renames, and then rereads it through downloaded.
 */
package cz.cyranix

import android.content.Context
import android.util.Log
import cz.cyranix.core.DiagLog
import cz.cyranix.core.Hosts
import cz.cyranix.core.LgInstall
import cz.cyranix.core.MiniJson
import cz.cyranix.core.SamsungInstall
import cz.cyranix.core.TvType
import cz.cyranix.core.TvUpdate
import cz.cyranix.core.UpdateCheck
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Balíčky receiveru pro televize (LG .ipk / Samsung .wgt): zabudované
 * v assets appky a případně stažené novější verze ve filesDir.
 *
 * Zda se použije stažený balíček místo zabudovaného, rozhoduje
 * TvUpdate.useDownloaded podle verzí z manifestů.
 */
object TvPackages {

    /**
     * Shared-preferences file that holds the last attempt time under the key "zkouseno".
     */
    private const val PREFS = "tv_balicky"
    private const val MANIFEST = "receiver-manifest.json"

    /**
     * ANDROID has no receiver package, so null here makes dir, assetVersion and load stop early.
     */
    private fun assetDir(type: TvType): String? = when (type) {
        TvType.LG -> "lg"
        TvType.SAMSUNG -> "samsung"
        TvType.ANDROID -> null
    }

    /**
     * Every type other than LG gets the .wgt name; ANDROID never gets this far because dir returns
     * null first.
     */
    private fun dataName(type: TvType) =
        if (type == TvType.LG) "receiver.ipk" else "receiver.wgt"

    /**
     * For example, LG maps to filesDir/tv/lg.
     */
    private fun dir(c: Context, type: TvType): File? =
        assetDir(type)?.let { File(File(c.filesDir, "tv"), it) }

    /** Zápis do logcatu ("TP_TEST") i do diagnostického logu. */
    private fun log(msg: String) {
        val line = "TVB|$msg"
        Log.i("TP_TEST", line)
        DiagLog.add(line)
    }

    /** Verze receiveru zabalená v této appce (assets). */
    private fun assetVersion(c: Context, type: TvType): String? {
        val sub = assetDir(type) ?: return null
        // A missing asset, unparsable JSON or a non-string version all yield null.
        return try {
            c.assets.open("$sub/$MANIFEST").use {
                MiniJson.obj(it.readBytes().toString(Charsets.UTF_8))
            }?.get("version") as? String
        } catch (_: Exception) {
            null
        }
    }

    private fun versionOf(manifest: String): String? =
        MiniJson.obj(manifest)?.get("version") as? String

    /** Stažený balíček, pokud existuje, projde kontrolou a má se použít
        místo zabudovaného. Jinak null (= vzít zabudovaný). */
    private fun downloaded(c: Context, type: TvType): Pair<String, ByteArray>? = try {
        val d = dir(c, type) ?: return null
        val manifest = File(d, MANIFEST)
        val data = File(d, dataName(type))
        // File length is checked before reading, so an oversized file is rejected without loading
        // it into memory.
        if (!manifest.isFile || !data.isFile || data.length() > TvUpdate.MAX_SIZE) null
        else {
            val manText = manifest.readText(Charsets.UTF_8)
            // The bundled version is passed first and the downloaded manifest's version second; a
            // null from either side is left to TvUpdate to judge.
            if (!TvUpdate.useDownloaded(assetVersion(c, type), versionOf(manText))) null
            else {
                val bytes = data.readBytes()
                // nepoškozený = projde plné dekódování/ověření
                val ok = when (type) {
                    // LG decoding reports failure by throwing, while Samsung's returns null, hence
                    // runCatching in one branch and a null test in the other.
                    TvType.LG -> runCatching { LgInstall.bundle(manText, bytes) }.isSuccess
                    TvType.SAMSUNG -> SamsungInstall.bundle(manText, bytes) != null
                    TvType.ANDROID -> false
                }
                if (ok) manText to bytes else null
            }
        }
    } catch (_: Exception) {
        // Read errors also fall back to the bundled package.
        null
    }

    /** Balíček k nahrání: stažený je-li použitelný, jinak zabudovaný. */
    fun load(c: Context, type: TvType): Pair<String, ByteArray> {
        downloaded(c, type)?.let { return it }
        // Throws IOException for ANDROID; a missing asset also throws from open, so load has no
        // null result.
        val sub = assetDir(type) ?: throw IOException("android")
        val manifest = c.assets.open("$sub/$MANIFEST").use {
            it.readBytes().toString(Charsets.UTF_8)
        }
        val data = c.assets.open("$sub/${dataName(type)}").use { it.readBytes() }
        return manifest to data
    }

    /** Verze receiveru k zobrazení (stažený je-li použitelný, jinak
        zabudovaný). */
    fun version(c: Context, type: TvType): String? =
        downloaded(c, type)?.let { versionOf(it.first) } ?: assetVersion(c, type)

    private fun prefs(c: Context) =
        c.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Síťová kontrola novějšího balíčku na pozadí; zda je na čase,
     * rozhoduje TvUpdate.shouldCheck. Když se stáhne novější balíček,
     * po uložení zavolá `onNew` na pozadním vlákně.
     */
    fun refresh(c: Context, type: TvType, page: Boolean, onNew: () -> Unit = {}) {
        // Returns without doing anything for types that do not send, or while a check thread is
        // already running.
        if (!type.sends || running) return
        val app = c.applicationContext
        val ted = System.currentTimeMillis()
        val p = prefs(app)
        // A stored value of 0 means no attempt has been recorded yet.
        if (!TvUpdate.shouldCheck(p.getLong("zkouseno", 0L), ted, page)) return
        running = true
        // čas pokusu se uloží hned, ještě před samotnou kontrolou
        p.edit().putLong("zkouseno", ted).apply()
        Thread(
            {
                try {
                    // onNew runs only after a newer package was stored and reread successfully;
                    // any throwable is logged by class name only.
                    if (check(app, type)) {
                        // zapomenout dřív vybraný balíček
                        TvChoice.forgetBundled()
                        onNew()
                    }
                } catch (e: Throwable) {
                    log("chyba ${e.javaClass.simpleName}")
                } finally {
                    // Resetting in finally lets a later refresh start even after a failure.
                    running = false
                }
            },
            "tp-tv-balicek",
        ).start()
    }

    /**
     * Volatile so the reset made on the background thread is visible to callers of refresh.
     */
    @Volatile
    private var running = false

    /** true, když se stáhl a uložil novější použitelný balíček. */
    private fun check(c: Context, type: TvType): Boolean {
        val zabudovany = assetVersion(c, type)
        val slozka = dir(c, type) ?: return false
        // nepoužitelný stažený balíček smazat
        val stazena = downloaded(c, type)?.first?.let { versionOf(it) }
        // A folder with no usable package is removed so leftover or partial files cannot linger.
        if (stazena == null && slozka.exists()) slozka.deleteRecursively()
        val stabilni = fetchText(UpdateCheck.url(UpdateCheck.Channel.STABLE, "tv-verze.txt"))
        val test = if (Tester.active(c))
            fetchText(UpdateCheck.url(UpdateCheck.Channel.TEST, "tv-verze.txt")) else null
        // The package is fetched from TEST only when the test version is newer than the stable
        // one.
        val kanal = if (TvUpdate.newer(test, stabilni)) UpdateCheck.Channel.TEST
            else UpdateCheck.Channel.STABLE
        val verze = TvUpdate.best(stabilni, test)
        log("${type.key} kanál=${verze ?: "?"} apk=${zabudovany ?: "?"} stažená=${stazena ?: "-"}")
        // Stops when neither channel gave a version or TvUpdate.shouldDownload rejects it compared
        // with the bundled and stored versions.
        if (verze == null || !TvUpdate.shouldDownload(verze, zabudovany, stazena)) return false
        val jmeno = if (type == TvType.LG) "CyraNix-LG.ipk" else "CyraNix-Samsung.wgt"
        val balicek = fetchBytes(UpdateCheck.url(kanal, jmeno))
        if (balicek == null) { log("stažení selhalo"); return false }
        // Returns the manifest text for a package matching verze, or null.
        val manifest = if (type == TvType.LG) TvUpdate.checkLg(balicek, verze)
            else TvUpdate.checkSamsung(balicek, verze)
        if (manifest == null) {
            log("balíček nesedí s verzí $verze (${balicek.size} B)")
            return false
        }
        slozka.mkdirs()
        val cil = File(slozka, MANIFEST)
        val cilData = File(slozka, dataName(type))
        val docasnyM = File(slozka, "$MANIFEST.part")
        val docasnyD = File(slozka, "${dataName(type)}.part")
        // Both files are written as .part first, so a crash during writing leaves the old pair
        // untouched.
        docasnyD.writeBytes(balicek)
        docasnyM.writeText(manifest, Charsets.UTF_8)
        // nejdřív odstranit starou dvojici; neúplnou dvojici downloaded()
        // nepřijme
        cil.delete()
        cilData.delete()
        // Data is renamed before the manifest, so downloaded sees a complete pair only after both
        // renames succeed.
        return if (docasnyD.renameTo(cilData) && docasnyM.renameTo(cil)) {
            log("stažena ${type.key} $verze z ${kanal.tag}")
            // uložený balíček musí projít stejnou cestou jako při načítání
            downloaded(c, type) != null
        } else {
            // After a failed rename the whole folder goes, so load falls back to assets.
            slozka.deleteRecursively()
            log("zápis selhal")
            false
        }
    }

    private fun fetchText(url: String): String? = try {
        val con = URL(Hosts.url(url)).openConnection() as HttpURLConnection
        try {
            con.connectTimeout = 5_000
            con.readTimeout = 5_000
            // bez cache, vždy aktuální odpověď
            con.useCaches = false
            con.setRequestProperty("Cache-Control", "no-cache")
            if (con.responseCode != 200) null
            else {
                // Only the first 100 characters are passed to TvUpdate.parse.
                val text = con.inputStream.bufferedReader().use { it.readText().take(100) }
                TvUpdate.parse(text)
            }
        } finally {
            con.disconnect()
        }
    } catch (_: Exception) {
        null
    }

    private fun fetchBytes(url: String): ByteArray? = try {
        val con = URL(Hosts.url(url)).openConnection() as HttpURLConnection
        try {
            con.connectTimeout = 10_000
            con.readTimeout = 20_000
            // contentLengthLong is -1 when the server omits the length, which passes this test and
            // leaves the limit to the read loop.
            if (con.responseCode != 200 || con.contentLengthLong > TvUpdate.MAX_SIZE) null
            else con.inputStream.use { input ->
                val out = ByteArrayOutputStream()
                val buf = ByteArray(32 * 1024)
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    out.write(buf, 0, n)
                    // The limit is checked after each chunk; the exception is caught below and
                    // turns into null.
                    if (out.size() > TvUpdate.MAX_SIZE) throw IOException("moc velké")
                }
                out.toByteArray()
            }
        } finally {
            con.disconnect()
        }
    } catch (_: Exception) {
        null
    }
}
