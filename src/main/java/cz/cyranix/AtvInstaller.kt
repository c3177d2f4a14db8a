/*
 * Installs or launches this app on an Android TV over ADB, moving through the phases package,
 * connect, confirm, check, install or launch, verify and launch. run works on the calling thread
 * and reports each phase through the progress callback. It returns a Result or throws an
 * AtvException. cancel() and an internal watchdog timer work from other threads: they set volatile
 * flags and close the shared connection, so a blocking ADB call fails. Those flags then decide the
 * error reported. The flags are never cleared, so after a cancel or timeout every later run on the
 * same instance fails at its first step.
 */
package cz.cyranix

import android.content.Context
import android.os.Build
import cz.cyranix.core.AtvAction
import cz.cyranix.core.AtvError
import cz.cyranix.core.AtvException
import cz.cyranix.core.AtvInstall
import cz.cyranix.core.AtvPhase
import dadb.AdbAuthException
import dadb.AdbKeyPair
import dadb.Dadb
import dadb.InstallResult
import java.io.File
import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.util.Timer
import java.util.TimerTask
import okio.Buffer
import okio.ForwardingSource
import okio.source
import kotlin.io.use

/**
 * Inštalátor tejto aplikácie na Android TV cez ADB; po inštalácii ju na TV spustí.
 */
class AtvInstaller(private val context: Context) {
    /** Kľúč telefónu, ktorý sa pri spustení odovzdá aplikácii na TV. */
    var phoneKey: String? = null

    /**
     * Holds the ADB key and, for each TV IP, whether it is allowed, its model and its installed
     * version, plus the last IP used.
     */
    private val vault = AtvVault(context)
    /**
     * The last phase entered through step; classify reads it to choose an error for an unexpected
     * exception.
     */
    private var phase: AtvPhase = AtvPhase.PACKAGE

    @Volatile private var cancelled = false
    @Volatile private var timedOut = false
    /**
     * Kept in a field only so that cancel() and the watchdog can close the live connection from
     * their own threads.
     */
    @Volatile private var adb: Dadb? = null

    /** Okamžité zastavenie, aj keď práve prebieha čakanie na TV. */
    fun cancel() {
        cancelled = true
        // Zatvorenie spojenia z iného vlákna preruší prebiehajúce čakanie.
        Thread { runCatching { adb?.close() } }.apply { isDaemon = true }.start()
    }

    /**
     * Runs at every step and on every read of the upload stream, so a cancel or timeout takes
     * effect between chunks.
     */
    private fun check() {
        if (cancelled) throw AtvException(AtvError.CANCELLED)
        if (timedOut) throw AtvException(AtvError.TIMEOUT)
    }

    fun run(address: String, progress: (AtvPhase, Float?) -> Unit): Result {
        /** Poistka proti zavesenej inštalácii: po 8 minútach preruší spojenie. */
        val watchdog = Timer(true).apply {
            schedule(object : TimerTask() {
                override fun run() {
                    timedOut = true
                    runCatching { adb?.close() }
                }
            }, AtvInstall.TIMEOUT_MS)
        }

        // Checks before advancing the phase, so no new phase is reported after a cancel.
        fun step(report: (AtvPhase, Float?) -> Unit, next: AtvPhase, fraction: Float? = null) {
            check()
            phase = next
            report(next, fraction)
        }

        // Declared outside the try so classify can read it; it stays null if address parsing
        // throws.
        var target: AtvInstall.Target? = null
        try {
        target = AtvInstall.address(address)
        step(progress, AtvPhase.PACKAGE)
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        val version = if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()
        val label = info.versionName ?: version.toString()
        // Lists the base APK followed by any split APKs; a missing or empty file ends the run with
        // PACKAGE before any network work.
        val apks = (listOf(context.applicationInfo.sourceDir) +
            (context.applicationInfo.splitSourceDirs ?: emptyArray()))
            .map { File(it) }
        if (apks.any { !it.isFile || it.length() <= 0L }) {
            throw AtvException(AtvError.PACKAGE)
        }

        step(progress, AtvPhase.CONNECT)
        // A false result ends the run with CONNECT before the ADB handshake is attempted.
        if (!LgFinder.open(target.ip, target.port, 4000)) {
            throw AtvException(AtvError.CONNECT)
        }
        val (key, publicKey) = vault.adbKey()
        // Verejný kľúč sa odovzdáva ako ASCII reťazec ukončený nulou.
        val keyPair = AdbKeyPair(key, publicKey.toByteArray(Charsets.US_ASCII) + 0.toByte())
        val localAdb = Dadb.create(target.ip, target.port, keyPair, 8000, AtvInstall.ANSWER_MS)
        // Assigned right after creation so that cancel() can interrupt the handshake and
        // everything that follows.
        adb = localAdb
        // Nepovolená TV si vyžiada potvrdenie ADB kľúča.
        if (!vault.allowed(target.ip)) step(progress, AtvPhase.CONFIRM)

        // The echo round trip proves that the shell works; only after it succeeds is the IP stored
        // as allowed.
        if (!localAdb.shell("echo cyranix").output.contains("cyranix")) {
            throw AtvException(AtvError.CONNECT)
        }
        vault.setAllowed(target.ip, true)
        vault.setLastIp(target.ip)
        // A failed model query is ignored, and the Result then carries a null model.
        val model = runCatching {
            AtvInstall.model(
                localAdb.shell("getprop ro.product.manufacturer").output,
                localAdb.shell("getprop ro.product.model").output
            )
        }.getOrNull()
        if (model != null) vault.setModel(target.ip, model)

        step(progress, AtvPhase.CHECK)
        val dumpsys = localAdb.shell("dumpsys package cz.cyranix").output
        val installed = AtvInstall.installed(dumpsys)
        // The installed version code (null when the package is absent) is compared against the
        // version code of the running app.
        val action = AtvInstall.decide(installed?.code, version)
        if (installed != null) vault.setTvVersion(target.ip, installed.name ?: installed.code.toString(), installed.code)

        val launched = if (action == AtvAction.LAUNCH || action == AtvAction.LAUNCH_NEWER) {
            step(progress, AtvPhase.LAUNCH)
            Result(action, installed!!.name ?: installed.code.toString(), launch(localAdb), model)
        } else {
            step(progress, AtvPhase.INSTALL, 0f)
            // A single APK is streamed so its progress can be reported; split APKs go through
            // installMultiple without per-byte progress.
            val result = if (apks.size == 1) {
                val total = apks[0].length()
                var sent = 0L
                var lastPct = -1
                val source = object : ForwardingSource(apks[0].source()) {
                    override fun read(sink: Buffer, byteCount: Long): Long {
                        check()
                        val n = super.read(sink, byteCount)
                        if (n > 0) {
                            sent += n
                            // For total 10,000,000 and sent 1,000,000, pct is 1,000,000 × 50 /
                            // 10,000,000 = 5; progress is reported only when pct changes, so at
                            // most 51 reports are made.
                            val pct = (sent * 50 / total).toInt() // najviac 50 hlásení priebehu
                            if (pct != lastPct) {
                                lastPct = pct
                                progress(AtvPhase.INSTALL, (sent.toFloat() / total).coerceAtMost(1f))
                            }
                        }
                        return n
                    }
                }
                source.use { localAdb.install(it, total, "-r") }
            } else {
                localAdb.installMultiple(apks, "-r") // rozdelené APK (split_config)
            }
            // Catches a cancel that arrived while installMultiple, which has no per-read check,
            // was running.
            check()
            if (result is InstallResult.Failure) throw AtvInstall.installError(result.reason)

            step(progress, AtvPhase.VERIFY)
            val after = AtvInstall.installed(localAdb.shell("dumpsys package cz.cyranix").output)
            // Overuje sa podľa kódu verzie.
            if (after == null || after.code != version) throw AtvException(AtvError.VERIFY)
            vault.setTvVersion(target.ip, after.name ?: label, after.code)
            step(progress, AtvPhase.LAUNCH)
            Result(action, label, launch(localAdb), model)
        }
        return launched
        } catch (e: Exception) {
            // Closing the connection from another thread causes arbitrary IO errors, so the flags
            // take precedence over the caught exception.
            if (cancelled) throw AtvException(AtvError.CANCELLED)
            if (timedOut) throw AtvException(AtvError.TIMEOUT)
            throw if (e is AtvException) e else AtvException(classify(e, target))
        } finally {
            // Runs on every exit path, so the timer never fires after run returns and the
            // connection is always released.
            watchdog.cancel()
            runCatching { adb?.close() }
            adb = null
        }
    }

    /**
     * Priradí výnimke chybu podľa reťazca príčin a fázy, v ktorej nastala.
     */
    private fun classify(e: Exception, t: AtvInstall.Target?): AtvError {
        // Walks at most 8 links of the cause chain.
        val chain = generateSequence(e as Throwable) { it.cause }.take(8).toList()
        val timeout = chain.any { it is SocketTimeoutException }
        val connectPhase = phase == AtvPhase.CONNECT || phase == AtvPhase.CONFIRM
        if (chain.any { it is AdbAuthException }) return AtvError.REFUSED
        if (chain.any { it is ConnectException || it is NoRouteToHostException }) return AtvError.CONNECT
        // During connect or confirm, a socket timeout in CONFIRM means NO_ANSWER; otherwise a port
        // other than ADB_PORT means WIRELESS.
        if (connectPhase) return when {
            timeout && phase == AtvPhase.CONFIRM -> AtvError.NO_ANSWER
            timeout -> AtvError.CONNECT
            t != null && t.port != AtvInstall.ADB_PORT -> AtvError.WIRELESS
            phase == AtvPhase.CONFIRM -> AtvError.REFUSED
            else -> AtvError.CONNECT
        }
        if (timeout) return AtvError.TIMEOUT
        return when (phase) {
            AtvPhase.PACKAGE -> AtvError.PACKAGE
            AtvPhase.INSTALL -> AtvError.INSTALL
            else -> if (e is IOException) AtvError.CONNECT else AtvError.VERIFY
        }
    }

    /** Spustí aplikáciu na TV; úspech sa posudzuje podľa výstupu Activity Managera. */
    private fun launch(localAdb: Dadb): Boolean {
        // Kľúč je v apostrofoch, aby ho shell na TV nevykonal ako príkaz.
        val extra = phoneKey?.let { " --es klic_telefonu '" + it.replace("'", "'\\''") + "'" }.orEmpty()
        // A failure of the shell command counts as not launched rather than throwing.
        return runCatching {
            AtvInstall.launched(localAdb.shell("am start -n cz.cyranix/.MainActivity$extra").allOutput)
        }.getOrDefault(false)
    }

    /**
     * version holds the TV's installed version name when the app is only launched, and the local
     * label after an install.
     */
    class Result(val action: AtvAction, val version: String, val launched: Boolean, val model: String?)
}
