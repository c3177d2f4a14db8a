/*
 * Drives one install-or-launch attempt against an LG TV over a single SSH session, turning an IP
 * text and optional passphrase into a Result while reporting phases through a callback. run() owns
 * the flow and sets a shared deadline. Each step() checks for cancellation and the deadline before
 * recording the phase, and the catch block maps that phase to an error code. The socket and
 * session fields are shared with cancel() and the watchdog timer, which close them from other
 * threads so that blocking reads fail. luna() and readFile() open extra channels on the live
 * session, so they work only between connect and the finally block's teardown.
 */
package cz.cyranix

import android.content.Context
import com.jcraft.jsch.ChannelExec
import com.jcraft.jsch.ChannelSftp
import com.jcraft.jsch.HostKey
import com.jcraft.jsch.HostKeyRepository
import com.jcraft.jsch.JSch
import com.jcraft.jsch.KeyPair
import com.jcraft.jsch.Session
import com.jcraft.jsch.SftpException
import com.jcraft.jsch.UserInfo
import cz.cyranix.core.LgAction
import cz.cyranix.core.LgBundle
import cz.cyranix.core.LgError
import cz.cyranix.core.LgException
import cz.cyranix.core.LgInstall
import cz.cyranix.core.LgPhase
import cz.cyranix.core.MiniJson
import cz.cyranix.core.TvType
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.security.MessageDigest
import java.util.Base64
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import kotlin.concurrent.thread

/**
 * The LG install flow: unlock the key server's RSA private key in JSch
 * memory, check the SSH host key against the stored pin, copy the bundled IPK
 * to the TV's temp directory via SFTP, install it through luna, verify by
 * reading appinfo back from the TV, launch. Every successful connect also
 * refreshes the stored session token.
 */
class LgInstaller(private val context: Context) {
    /**
     * Only cancel() sets this and run() does not clear it, so after one cancel every later run on
     * this instance stops at its first check.
     */
    @Volatile private var cancelled = false
    /**
     * Holds the key-server socket while fetchKey runs, so cancel() and the watchdog can close it
     * from another thread.
     */
    @Volatile private var socket: Socket? = null
    /**
     * The live SSH session; luna() reads it with !!, so it must be set before install or launch.
     */
    @Volatile private var session: Session? = null
    private val vault = LgVault(context)
    /**
     * An absolute System.nanoTime value set at the start of run().
     */
    private var deadline = 0L
    /**
     * The last phase passed to step(); when a non-LgException escapes run(), this picks the error
     * code.
     */
    private var phase: LgPhase = LgPhase.PACKAGE

    /**
     * The flag is set before closing, so the run thread's catch reports CANCELLED rather than the
     * I/O error the close causes; closing on a daemon thread keeps the caller from blocking.
     */
    fun cancel() {
        cancelled = true
        thread(isDaemon = true) {
            runCatching { socket?.close() }
            runCatching { session?.disconnect() }
        }
    }

    /**
     * Called at every step, before each stream read in limited() and on each poll in luna(), so a
     * cancel or timeout surfaces between reads.
     */
    private fun check() {
        if (cancelled) throw LgException(LgError.CANCELLED)
        if (System.nanoTime() > deadline) throw LgException(LgError.TIMEOUT)
    }

    /**
     * [passphrase] empty = reconnect with the stored key (paired path);
     * [repair] skips the stored host pin and re-pins on first contact.
     */
    fun run(
        ipText: String,
        passphrase: String,
        repair: Boolean,
        progress: (LgPhase) -> Unit,
    ): Result {
        // 120 s from now; the catch compares against this to turn any late failure into TIMEOUT.
        deadline = System.nanoTime() + OVERALL_TIMEOUT_NS
        // A daemon timer that fires once at the same 120 s and closes the socket and session, so a
        // read stuck inside JSch or socket code throws and run() can report TIMEOUT.
        val watchdog = Timer(true).also {
            it.schedule(object : TimerTask() {
                override fun run() {
                    runCatching { socket?.close() }
                    runCatching { session?.disconnect() }
                }
            }, OVERALL_TIMEOUT_MS)
        }
        val jsch = JSch()
        // Declared outside the try so the finally block can zero the key whichever path produced
        // it.
        var keyBytes: ByteArray? = null
        try {
            val ip = LgInstall.address(ipText)
            val words = LgInstall.passphrase(passphrase)
            // Repair without a passphrase is refused, so re-pinning a host always goes with a key
            // freshly fetched from the key server.
            if (repair && words.isEmpty()) throw LgException(LgError.PASSPHRASE)

            step(progress, LgPhase.PACKAGE)
            val bundle = loadBundle()

            step(progress, LgPhase.KEY)
            if (words.isEmpty()) {
                // Both the paired flag and a stored key are required; missing either gives
                // NOT_PAIRED.
                if (!vault.paired(ip)) throw LgException(LgError.NOT_PAIRED)
                keyBytes = vault.sshKey(ip) ?: throw LgException(LgError.NOT_PAIRED)
            } else {
                val encrypted = fetchKey(ip)
                keyBytes = try {
                    unlock(jsch, encrypted, words)
                } finally {
                    // The encrypted download is zeroed whether unlock succeeds or throws.
                    encrypted.fill(0)
                }
            }
            // Null public key and passphrase are passed because the bytes already hold a decrypted
            // private key.
            jsch.addIdentity("cyranix-lg", keyBytes, null, null)

            step(progress, LgPhase.CONNECT)
            // With repair the pin is null, and whether a fingerprint then passes is decided by
            // LgInstall.hostKeyOk.
            val pin = if (repair) null else vault.hostKey(ip)
            val hostKeys = HostKeys(pin)
            jsch.hostKeyRepository = hostKeys
            val ssh = jsch.getSession("prisoner", ip, LgInstall.SSH_PORT)
            session = ssh
            // Keep the default algorithms preferred, but allow ssh-rsa as a fallback.
            val allowSshRsa = listOf("server_host_key", "PubkeyAcceptedAlgorithms")
            for (key in allowSshRsa) {
                // JSch.getConfig gives a comma-separated list, so "x,y" becomes "x,y,ssh-rsa",
                // last in preference.
                ssh.setConfig(key, JSch.getConfig(key) + ",ssh-rsa")
            }
            ssh.setConfig("PreferredAuthentications", "publickey")
            // With strict checking, a CHANGED answer from HostKeys makes connect fail instead of
            // prompting.
            ssh.setConfig("StrictHostKeyChecking", "yes")
            ssh.timeout = 10000
            try {
                ssh.connect(10000)
            } catch (e: Exception) {
                // The changed flag separates a pin mismatch from other connect failures, which are
                // rethrown and later mapped to SSH.
                if (hostKeys.changed) throw LgException(LgError.HOST_CHANGED)
                throw e
            }
            // A null fingerprint means the host-key check never ran; that counts as an SSH
            // failure.
            val fp = hostKeys.seen ?: throw LgException(LgError.SSH)
            // The pairing is saved only after an authenticated connect, so the stored fingerprint
            // and key are ones that worked.
            vault.savePairing(ip, fp, keyBytes)
            vault.setLastIp(ip)

            // Refresh the stored session token; an unreadable preferences file is ignored.
            val prefs = runCatching { readFile(ssh, DEVMODE_PREFS, 1024) }.getOrNull()
            if (prefs != null) {
                LgInstall.sessionToken(prefs.toString(Charsets.US_ASCII))?.let {
                    vault.saveToken(ip, it)
                }
            }

            step(progress, LgPhase.CHECK)
            val installed = installedVersion(ssh)
            val action = LgInstall.decide(installed, bundle.version)
            installed?.let { vault.setTvVersion(ip, it) }
            // If installed were null here, the !! would throw and the catch would map it to
            // VERIFY, since the phase is then LAUNCH.
            if (action == LgAction.LAUNCH || action == LgAction.LAUNCH_NEWER) {
                step(progress, LgPhase.LAUNCH)
                // A failed launch only sets launched to false; it does not fail run().
                return Result(action, installed!!, launch())
            }

            // Install's own phases go through step(), so they update phase and run check() as
            // well.
            install(ssh, bundle) { step(progress, it) }
            vault.setTvVersion(ip, bundle.version)
            step(progress, LgPhase.LAUNCH)
            return Result(action, bundle.version, launch())
        } catch (e: Exception) {
            // Cancellation is tested first because cancel() closes the socket and session, and the
            // resulting I/O errors would otherwise be reported by phase.
            if (cancelled) throw LgException(LgError.CANCELLED)
            if (e is LgException) throw e
            // Errors caused by the watchdog's close arrive after the deadline, so they also become
            // TIMEOUT.
            if (e is SocketTimeoutException || System.nanoTime() > deadline)
                throw LgException(LgError.TIMEOUT)
            // For example, an SftpException during the UPLOAD phase becomes TRANSFER, and a
            // failure while reading appinfo during CHECK becomes VERIFY.
            val code = when (phase) {
                LgPhase.PACKAGE -> LgError.PACKAGE
                LgPhase.KEY -> LgError.KEY_SERVER
                LgPhase.CONNECT -> LgError.SSH
                LgPhase.CHECK -> LgError.VERIFY
                LgPhase.UPLOAD -> LgError.TRANSFER
                LgPhase.INSTALL -> LgError.INSTALL
                LgPhase.VERIFY -> LgError.VERIFY
                LgPhase.LAUNCH -> LgError.VERIFY
            }
            throw LgException(code)
        } finally {
            // The watchdog is cancelled first, so it cannot fire later against fields reused by
            // another run.
            watchdog.cancel()
            keyBytes?.fill(0)
            runCatching { jsch.removeAllIdentity() }
            runCatching { socket?.close() }
            // Fields are cleared so that a later cancel() or watchdog does not act on closed
            // objects.
            socket = null
            session?.disconnect()
            session = null
        }
    }

    private fun step(progress: (LgPhase) -> Unit, next: LgPhase) {
        check()
        phase = next
        progress(next)
    }

    private fun loadBundle(): LgBundle {
        val (version, data) = TvPackages.load(context, TvType.LG)
        return LgInstall.bundle(version, data)
    }

    /**
     * The socket is published before connect, so cancel() can interrupt a hanging connect.
     * HTTP/1.0 with Connection: close makes the server end the stream, which lets limited() read
     * to EOF. The raw response, headers included, goes to keyFromHttp, and anything over 24 KiB
     * fails with KEY_SERVER.
     */
    private fun fetchKey(ip: String): ByteArray {
        val sock = Socket()
        socket = sock
        sock.use {
            // A stalled read throws SocketTimeoutException after 6 s, which run() reports as
            // TIMEOUT.
            it.soTimeout = 6000
            it.connect(InetSocketAddress(ip, KEY_PORT), 6000)
            check()
            it.getOutputStream().write(
                ("GET $KEY_PATH HTTP/1.0\r\nHost: $ip:$KEY_PORT\r\n" +
                    "Connection: close\r\n\r\n").toByteArray(Charsets.US_ASCII),
            )
            return LgInstall.keyFromHttp(limited(it.getInputStream(), 24 * 1024, LgError.KEY_SERVER))
        }
    }

    /**
     * Candidates are tried in order and the first that decrypts wins. Each probe's bytes are
     * zeroed after use, and the decrypted key is exported in JSch's private-key format. An
     * unencrypted key is rejected as KEY_SERVER, and when no candidate works the result is
     * PASSPHRASE.
     */
    private fun unlock(jsch: JSch, enc: ByteArray, candidates: List<String>): ByteArray {
        val keyPair = KeyPair.load(jsch, enc, null)
        try {
            if (!keyPair.isEncrypted) throw LgException(LgError.KEY_SERVER)
            for (passphrase in candidates) {
                val probe = passphrase.toByteArray(Charsets.UTF_8)
                val ok = try {
                    keyPair.decrypt(probe)
                } finally {
                    probe.fill(0)
                }
                if (ok) {
                    val out = ByteArrayOutputStream()
                    keyPair.writePrivateKey(out)
                    return out.toByteArray()
                }
            }
            throw LgException(LgError.PASSPHRASE)
        } finally {
            keyPair.dispose()
        }
    }

    /**
     * A missing appinfo.json means the app is not installed (null); any other SFTP error
     * propagates.
     */
    private fun installedVersion(ssh: Session): String? =
        try {
            LgInstall.installedVersion(
                readFile(ssh, "$APP_DIR/appinfo.json", 16 * 1024).toString(Charsets.UTF_8),
            )
        } catch (e: SftpException) {
            if (e.id == ChannelSftp.SSH_FX_NO_SUCH_FILE) null else throw e
        }

    private fun install(ssh: Session, b: LgBundle, step: (LgPhase) -> Unit) {
        step(LgPhase.UPLOAD)
        // A UUID name per attempt keeps concurrent or leftover uploads from colliding.
        val remote = "$REMOTE_TEMP/cyranix-${UUID.randomUUID()}.ipk"
        val sftp = ssh.openChannel("sftp") as ChannelSftp
        var didInstall = false
        var didVerify = false
        try {
            sftp.connect(10000)
            // A failure here is ignored because the directory may already exist.
            runCatching { sftp.mkdir(REMOTE_TEMP) }
            val expected = b.data
            ByteArrayInputStream(expected).use { sftp.put(it, remote) }
            check()

            // The cap is one byte over the expected size. For a 1000-byte IPK the cap is 1001, so
            // a 1001-byte copy fails contentEquals and anything longer fails inside limited();
            // both give TRANSFER.
            val stored = sftp.get(remote).use { stream ->
                limited(stream, expected.size + 1, LgError.TRANSFER)
            }
            if (!stored.contentEquals(expected)) throw LgException(LgError.TRANSFER)

            step(LgPhase.INSTALL)
            // Set before the install request, so a failure during or after it keeps the uploaded
            // file.
            didInstall = true
            // Values go in without escaping; remote holds only the constant directory and a UUID.
            val payload = "{\"id\":\"$APP_ID\",\"ipkUrl\":\"$remote\",\"subscribe\":true}"
            // With subscribe the tool streams events; reading stops at the first line for which
            // installEvent returns true.
            luna("luna://com.webos.appInstallService/dev/install", payload, subscribe = true) {
                LgInstall.installEvent(it) == true
            }

            didVerify = true
            step(LgPhase.VERIFY)
            // Install success is judged by the version read back from the TV, not by the install
            // reply alone.
            if (installedVersion(ssh) != b.version) throw LgException(LgError.VERIFY)
            runCatching { sftp.rm(remote) }
        } catch (e: Throwable) {
            // The uploaded IPK is kept only when the install was requested and
            // failed before verification; otherwise it is removed.
            if (!didInstall || didVerify) runCatching { sftp.rm(remote) }
            throw e
        } finally {
            sftp.disconnect()
        }
    }

    /**
     * Any exception, including VERIFY for a false returnValue, makes this return false. An
     * unparsable line or one without returnValue keeps reading, and if the channel closes first,
     * luna throws INSTALL, which also gives false.
     */
    private fun launch(): Boolean = runCatching {
        luna(
            "luna://com.webos.applicationManager/launch",
            "{\"id\":\"$APP_ID\"}",
            subscribe = false,
        ) {
            val reply = MiniJson.obj(it) ?: return@luna false
            val ok = reply["returnValue"]
            when {
                ok == true -> true
                ok == false -> throw LgException(LgError.VERIFY)
                else -> false
            }
        }
    }.isSuccess

    /**
     * Runs luna-send-pub over an exec channel and feeds each stdout line to done until it returns
     * true. The URI and payload are wrapped in single quotes. Each byte becomes one char, so
     * multibyte UTF-8 text is split into separate chars.
     */
    private fun luna(uri: String, payload: String, subscribe: Boolean, done: (String) -> Boolean) {
        val ssh = session!!
        val channel = ssh.openChannel("exec") as ChannelExec
        val command = "/usr/bin/luna-send-pub ${if (subscribe) "-i" else "-n 1"} " +
            "'$uri' '$payload'"
        channel.setCommand(command)
        // Both streams are taken before connect, so no output produced right after start is
        // missed.
        val stdin = channel.outputStream
        val stdout = channel.inputStream
        try {
            channel.connect(10000)
            var completed = false
            val line = StringBuilder()
            var bytes = 0
            while (true) {
                check()
                // Polling available() with 40 ms sleeps keeps check() running instead of blocking
                // inside read().
                if (stdout.available() == 0) {
                    // available() is checked again after isClosed because data can arrive between
                    // the two tests.
                    if (channel.isClosed && stdout.available() == 0) {
                        // The last reply may arrive without a trailing newline.
                        val message = line.toString()
                        if (message.isNotBlank() && done(message)) completed = true
                        break
                    }
                    Thread.sleep(40)
                    continue
                }
                val value = stdout.read()
                if (value < 0) break
                // The 64 KiB cap counts all output of one command, not one line.
                if (++bytes > 64 * 1024) throw LgException(LgError.INSTALL)
                if (value == '\n'.code) {
                    val message = line.toString()
                    line.setLength(0)
                    if (message.isNotBlank() && done(message)) {
                        completed = true
                        break
                    }
                } else {
                    line.append(value.toChar())
                }
            }
            if (!completed) throw LgException(LgError.INSTALL)
        } finally {
            runCatching { stdin.close() }
            channel.disconnect()
        }
    }

    /**
     * Each call opens and closes its own SFTP channel; going over max always fails with VERIFY,
     * whatever the caller.
     */
    private fun readFile(ssh: Session, path: String, max: Int): ByteArray {
        val sftp = ssh.openChannel("sftp") as ChannelSftp
        try {
            sftp.connect(10000)
            return sftp.get(path).use { limited(it, max, LgError.VERIFY) }
        } finally {
            sftp.disconnect()
        }
    }

    /**
     * Reads in 4 KiB chunks until EOF and throws the given error once the total would pass max.
     * For example, with max 1024, reads of 1000 and then 100 bytes reach 1100 and throw.
     */
    private fun limited(input: InputStream, max: Int, error: LgError): ByteArray {
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(4096)
        while (true) {
            check()
            val read = input.read(buffer)
            if (read < 0) return out.toByteArray()
            if (out.size() + read > max) throw LgException(error)
            out.write(buffer, 0, read)
        }
    }

    /** Records the server's SHA-256 fingerprint and rejects it when it does not match the pin. */
    private class HostKeys(private val known: String?) : HostKeyRepository {
        @Volatile var changed = false
        @Volatile var seen: String? = null
        /**
         * The fingerprint is the unpadded Base64 of the SHA-256 of the raw key blob, behind a
         * "SHA256:" prefix. seen is set before the comparison.
         */
        override fun check(host: String?, key: ByteArray): Int {
            val sha = MessageDigest.getInstance("SHA-256").digest(key)
            val fingerprint = "SHA256:" + Base64.getEncoder().withoutPadding()
                .encodeToString(sha)
            seen = fingerprint
            if (!LgInstall.hostKeyOk(known, fingerprint)) {
                changed = true
                return HostKeyRepository.CHANGED
            }
            return HostKeyRepository.OK
        }
        /**
         * Nothing is stored here; run() saves the pin through vault.savePairing after a successful
         * connect.
         */
        override fun add(hostkey: HostKey?, ui: UserInfo?) = Unit
        override fun remove(host: String?, type: String?) = Unit
        override fun remove(host: String?, type: String?, key: ByteArray?) = Unit
        override fun getKnownHostsRepositoryID(): String = "CyraNix LG"
        override fun getHostKey(): Array<HostKey> = emptyArray()
        override fun getHostKey(host: String?, type: String?): Array<HostKey> = emptyArray()
    }

    /**
     * version is the installed version when only launching, otherwise the bundle version that was
     * just installed.
     */
    class Result(val action: LgAction, val version: String, val launched: Boolean)

    companion object {
        private const val REMOTE_TEMP = "/media/developer/temp"
        private const val OVERALL_TIMEOUT_MS = 120_000L
        /**
         * Must stay equal to OVERALL_TIMEOUT_MS times 1,000,000 (120 s), because the watchdog and
         * check() use separate values.
         */
        private const val OVERALL_TIMEOUT_NS = 120_000_000_000L
        private const val KEY_PORT = 9991
        private const val KEY_PATH = "/webos_rsa"
        private const val APP_ID = "cz.cyranix.tv"
        private const val APP_DIR = "/media/developer/apps/usr/palm/applications/$APP_ID"
        private const val DEVMODE_PREFS = "/var/luna/preferences/devmode_enabled"
    }
}
