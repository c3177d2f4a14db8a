package cz.cyranix

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log

import cz.cyranix.core.DiagLog
import cz.cyranix.core.Hosts
import cz.cyranix.core.Ps5
import cz.cyranix.core.UpdateCheck

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/**
 * Sebeaktualizace: stažení apk, kontrola balíku, verze a podpisu
 * a instalace přes PackageInstaller.
 */
object Updater {
    private const val FILE = "CyraNix-update.apk"
    private const val TAG = "TestPreklad"
    const val UNIVERSAL = "CyraNix.apk"

    /** Apk podle ABI zařízení: arm64, arm32, jinak univerzální. */
    fun apkFile(): String {
        // arm64-v8a is preferred when the device lists both ABIs.
        val abis = Build.SUPPORTED_ABIS?.toList() ?: emptyList()
        return when {
            "arm64-v8a" in abis -> "CyraNix-arm64.apk"
            "armeabi-v7a" in abis -> "CyraNix-arm32.apk"
            else -> "CyraNix.apk"
        }
    }

    /** Stažený version.txt kanálu, nebo null (offline / chyba). */
    fun remoteVersion(channel: UpdateCheck.Channel): UpdateCheck.Remote? {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(Hosts.url(UpdateCheck.url(channel, "version.txt"))).openConnection() as HttpURLConnection).apply {
                connectTimeout = 5000; readTimeout = 5000; useCaches = false
                setRequestProperty("Cache-Control", "no-cache")
            }
            // Any non-200 response yields null, the same result as being offline.
            if (conn.responseCode != 200) return null
            // The body is capped at 100 characters before parsing.
            val body = conn.inputStream.bufferedReader().use { it.readText() }.take(100)
            UpdateCheck.parse(body)
        } catch (_: Exception) {
            null   // offline je normální stav, ne chyba k hlášení
        } finally {
            conn?.disconnect()
        }
    }

    /** Co nabídnout — viz UpdateCheck.pick. Testovací kanál jen když test. */
    fun offer(test: Boolean): UpdateCheck.Offer? =
        UpdateCheck.pick(remoteVersion(UpdateCheck.Channel.STABLE),
            if (test) remoteVersion(UpdateCheck.Channel.TEST) else null, 285)

    /** Smaže stažené apk i rozpracovaný .part z cache. */
    fun cleanUp(ctx: Context) {
        try {
            File(ctx.cacheDir, FILE).delete()
            File(ctx.cacheDir, "$FILE.part").delete()
        } catch (_: Exception) {}
    }

    /** Klíč textu poslední chyby, nebo null. */
    @Volatile var problem: String? = null
        private set

    /** Klíče, které mají mimo TV vlastní variantu s příponou _ph. */
    private val DEVICE_KEYS = setOf("upd_inst", "upd_net", "upd_space",
        "upd_sig", "upd_cancel", "upd_fail")

    /** Text klíče; mimo TV se u klíčů z DEVICE_KEYS použije varianta _ph. */
    fun text(c: Context, key: String): String =
        tx(c, if (key in DEVICE_KEYS && !NetInfo.isTvDevice(c)) "${key}_ph" else key)

    /** @Volatile — zapisuje vlákno aktualizace, čte hlavní vlákno. */
    @Volatile var state = State.IDLE
        private set
    @Volatile var percent = -1
        private set

    enum class State { IDLE, DOWNLOADING, INSTALLING, FAILED }

    /** Id aktuální instalační session, nebo -1. Status může přijít i ze starých. */
    @Volatile private var session = -1

    // Kdy začala instalace (uptime).
    @Volatile private var since = 0L

    /** Kdy se ukázal potvrzovací dialog (uptime), 0 = neukázal. */
    @Volatile private var confirmAt = 0L

    /**
     * Po návratu do aplikace: byl-li ukázán potvrzovací dialog a do 8 s
     * nepřijde status, bere se instalace jako zrušená.
     */
    fun resumed(onChange: () -> Unit) {
        if (state != State.INSTALLING || confirmAt == 0L) return
        // A resume within 1500 ms of showing the confirmation is ignored; only a later return arms
        // the 8 s cancel timer.
        if (SystemClock.uptimeMillis() - confirmAt < 1500) return
        // The session is captured so that the timer does nothing if a newer session started or the
        // state has left INSTALLING.
        val s = session
        Handler(Looper.getMainLooper()).postDelayed({
            if (state != State.INSTALLING || session != s || confirmAt == 0L) return@postDelayed
            log("dotaz zavřen bez instalace")
            confirmAt = 0L
            fail("upd_cancel", "zavřeno bez odpovědi")
            onChange()
        }, 8000)
    }

    /**
     * INSTALLING counts as busy only for 60 s after since, so a session whose status never arrives
     * cannot block a new start indefinitely.
     */
    val busy get() = state == State.DOWNLOADING ||
        state == State.INSTALLING && SystemClock.uptimeMillis() - since < 60_000

    // Zápis do logcatu, DiagLog i EventFile.
    private fun log(msg: String) {
        Log.i("TP_TEST", "UPD|$msg")
        DiagLog.add("UPD|$msg")
        EventFile.add("UPD|$msg")
    }

    private fun fail(key: String, detail: String?) {
        state = State.FAILED
        problem = key
        log("fail ${key}${detail?.let { " $it" } ?: ""}")
    }

    /**
     * Spustí stažení a instalaci ve vlastním vlákně.
     * @param onChange vyvolá se při každé změně stavu
     */
    fun start(ctx: Context, source: String, force: Boolean, onChange: () -> Unit) {
        if (busy) return
        val c = ctx.applicationContext
        // source je buď URL, nebo lokální cesta (začíná /)
        val local = source.startsWith("/")
        state = State.DOWNLOADING
        percent = -1
        problem = null
        session = -1
        // Only the URL part after "/download/" is logged; a local source is logged as "file".
        log("start ${if (local) "file" else source.substringAfter("/download/")} allowed=${c.packageManager.canRequestPackageInstalls()}")
        Thread({ runUpdate(local, source, c, force, onChange) }, "tp-update").start()
    }

    private fun runUpdate(local: Boolean, source: String, c: Context,
                          force: Boolean, onChange: () -> Unit) {
        val apk = if (local) File(source) else File(c.cacheDir, FILE)
        try {
            if (!local) {
                val progress = { p: Int ->
                    if (p != percent) { percent = p; onChange() }
                }
                try {
                    download(source, apk, progress)
                } catch (e: IOException) {
                    // Chybí-li apk pro ABI, zkusí se univerzální.
                    if (e.message == "http 404" && source.contains("/CyraNix-arm")) {
                        log("abi apk 404 → celé")
                        download(source.substringBeforeLast('/') +
                            "/CyraNix.apk", apk, progress)
                    } else throw e
                }
                log("downloaded bytes=${apk.length()}")
            }

            val problemKey = check(c, apk, force)
            if (problemKey != null) {
                fail(problemKey, null)
            } else {
                since = SystemClock.uptimeMillis()
                state = State.INSTALLING
                onChange()
                install(c, apk)
            }
        } catch (e: Exception) {
            Log.w(TAG, "update", e)
            // I/O chyba při méně než 80 MiB volného místa v cache = nedostatek místa
            val outOfSpace = (e as? IOException)
                ?.let { c.cacheDir.usableSpace < 80L shl 20 } == true
            val key = if (outOfSpace) "upd_space"
                      else if (state == State.INSTALLING) "upd_fail" else "upd_net"
            fail(key, "${e.javaClass.simpleName} ${e.message.orEmpty()}")
        }
        // Lokální apk se nemaže, jen stažené
        if (!local) try { apk.delete() } catch (_: Exception) {}
        onChange()
    }

    /** Stahuje do .part a po úplném stažení přejmenuje na cílový soubor. */
    private fun download(url: String, to: File, progress: (Int) -> Unit) {
        val part = File(to.path + ".part")
        val conn = (URL(Hosts.url(url)).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15000; readTimeout = 30000
        }
        try {
            if (conn.responseCode != 200) throw IOException("http ${conn.responseCode}")
            val total = conn.contentLengthLong

            var done = 0L
            conn.inputStream.use { inp ->
                part.outputStream().use { out ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val n = inp.read(buf); if (n < 0) break
                        out.write(buf, 0, n); done += n
                        // průběh po dvou procentech
                        if (total > 0) { progress((done * 100 / total).toInt() / 2 * 2) }
                    }
                }
            }
            // When the server sends no length (total ≤ 0), completeness is not checked and percent
            // stays -1.
            if (total > 0 && done != total) throw IOException("neúplné $done/$total")
        } finally { conn.disconnect() }
        to.delete()
        // The target file only ever appears after a complete download, because the data goes to
        // .part first.
        if (!part.renameTo(to)) throw IOException("rename")
    }

    /**
     * Ověří balík, verzi a podpis; vrátí klíč chyby, nebo null když je vše v pořádku.
     */
    private fun check(ctx: Context, apk: File, force: Boolean): String? {
        val pm = ctx.packageManager
        @Suppress("DEPRECATION")
        val flags = (if (Build.VERSION.SDK_INT >= 28)
            PackageManager.GET_SIGNING_CERTIFICATES else 0) or PackageManager.GET_SIGNATURES
        val remote = pm.getPackageArchiveInfo(apk.path, flags)
        // Stažený soubor nemusí být platné apk tohoto balíku.
        if (remote == null || remote.packageName != ctx.packageName) {
            // An unparsable archive or one for a different package is reported with the
            // network-error key.
            log("apk invalid"); return "upd_net"
        }
        val code = remote.versionCode()
        log("apk code=$code")

        // Force skips the version and signature checks, but the package name check above still
        // applies.
        if (force) return null

        // Nesmí být starší než nainstalovaná verze.
        if (code <= 285L) return "upd_fail"

        var mine: String? = null
        try {
            val pi = pm.getPackageInfo(ctx.packageName, flags)
            mine = cert(pi)
        } catch (_: Exception) {}
        val his = cert(remote)
        // The update is refused only when both hashes are known and differ. If either certificate
        // cannot be read, the check passes.
        if (mine != null && his != null && mine != his) {
            log("signature differs")
            return "upd_sig"
        }
        return null
    }

    @Suppress("DEPRECATION")
    private fun PackageInfo.versionCode() =
        if (Build.VERSION.SDK_INT >= 28) longVersionCode else versionCode.toLong()

    /** SHA-256 prvního podpisového certifikátu v hexu, nebo null. */
    @Suppress("DEPRECATION")
    private fun cert(p: PackageInfo): String? {
        val s = (if (Build.VERSION.SDK_INT >= 28) p.signingInfo?.apkContentsSigners?.firstOrNull() else null)
            ?: p.signatures?.firstOrNull() ?: return null
        val d = MessageDigest.getInstance("SHA-256").digest(s.toByteArray())
        return Ps5.hex(d)
    }

    /**
     * Zapíše apk do nové instalační session a odešle ji; výsledek přijde
     * jako intent s ACTION_STATUS do MainActivity.
     */
    private fun install(ctx: Context, apk: File) {
        val installer = ctx.packageManager.packageInstaller
        // Any earlier sessions of this app are abandoned first, so at most one of its sessions is
        // in progress.
        try { installer.mySessions.forEach { installer.abandonSession(it.sessionId) } }
        catch (_: Exception) {}   // staré session zahodit; chyba nesmí shodit update

        val params = PackageInstaller.SessionParams(
            PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            setAppPackageName(ctx.packageName)
            setSize(apk.length())
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                // Even with this request, the status may still be PENDING_USER_ACTION, which
                // onStatus handles.
                setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
        }
        val id = installer.createSession(params)
        // session is stored before writing so that onStatus can match the status intent to this
        // session.
        session = id
        try {
            installer.openSession(id).use { s ->
                s.openWrite("CyraNix.apk", 0, apk.length()).use { out ->
                    apk.inputStream().use { it.copyTo(out, 256 * 1024) }
                    // fsync makes sure the written bytes are persisted before commit.
                    s.fsync(out)
                }
                // On API 31+ the intent must be mutable so the installer can add the status
                // extras.
                val pi = PendingIntent.getActivity(ctx, 77,
                    Intent(ctx, MainActivity::class.java).setAction(ACTION_STATUS),
                    (if (Build.VERSION.SDK_INT >= 31)
                        PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                     else PendingIntent.FLAG_UPDATE_CURRENT))
                s.commit(pi.intentSender)
            }
            log("committed session=$id")
        } catch (e: Exception) {
            // The session is abandoned and the error rethrown, so runUpdate records upd_fail.
            try { installer.abandonSession(id) } catch (_: Exception) {}
            throw e
        }
    }

    const val ACTION_STATUS = "cz.cyranix.UPDATE_STATUS"

    /**
     * Vrátí true, když intent patří aktualizaci (i se starou session).
     */
    fun onStatus(act: Activity, i: Intent?): Boolean {
        if (i == null || i.action != ACTION_STATUS) return false
        // A missing status extra is treated as failure.
        val st = i.getIntExtra(PackageInstaller.EXTRA_STATUS,
            PackageInstaller.STATUS_FAILURE)
        val msg = i.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
        val sid = i.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1)
        // A status from another session is consumed but leaves the state unchanged.
        if (sid != session) { log("status=$st old session"); return true }

        log("status=${st}${msg?.let { " $it" } ?: ""}")

        when (st) {
            PackageInstaller.STATUS_SUCCESS -> {
                state = State.IDLE
                problem = null
            }
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                @Suppress("DEPRECATION")
                val intent = if (Build.VERSION.SDK_INT >= 33)
                    i.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                else
                    i.getParcelableExtra(Intent.EXTRA_INTENT)
                try {
                    act.startActivity(intent ?: error("no intent"))
                    // confirmAt is set only after the confirmation activity actually started;
                    // resumed() relies on it.
                    confirmAt = SystemClock.uptimeMillis()
                    log("confirm shown")
                } catch (e: Exception) {
                    fail("upd_fail", e.javaClass.simpleName)
                }
            }
            else -> fail(UpdateCheck.problemKey(st), msg)
        }
        return true
    }
}
