/*
 * Checks and renews an LG TV's developer-mode session by calling two LG developer-site endpoints
 * with the session token stored in LgVault for the last known host. refresh runs one background
 * session check and caches the parsed remaining time for that host. renew runs only when enabled
 * in Prefs and the TV type is LG; it resets the session, then checks it again to update the cache.
 * Both record attempt times in the vault, which LgDevTime's shouldRefresh and shouldRenew read to
 * limit how often requests go out. Each saves a result only if the host's token is still the one
 * it used.
 */
package cz.cyranix

import android.content.Context
import cz.cyranix.core.DiagLog
import cz.cyranix.core.Hosts
import cz.cyranix.core.LgDevTime
import cz.cyranix.core.TvType
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean

/** Back-end LG DevMode: check session, reset time and copy expiry. */
object LgDevMode {
    @Volatile var failed = false
        private set
    /** Poslední obnova LG DevModu selhala. */
    @Volatile var renewFailed = false
        private set
    /**
     * Each flag lets at most one thread of its kind run: compareAndSet claims it and the thread's
     * finally block releases it.
     */
    private val busy = AtomicBoolean(false)
    private val renewing = AtomicBoolean(false)

    /**
     * Returns the cached time only while LgDevTime.fresh accepts it at the current clock,
     * otherwise null; also null when no host is stored.
     */
    fun known(context: Context): LgDevTime? {
        val vault = LgVault(context)
        val host = vault.lastIp
        if (host.isEmpty()) return null
        return vault.devTime(host)?.takeIf { it.fresh(System.currentTimeMillis()) }
    }

    /** Máme k TV session token? */
    fun hasSession(context: Context): Boolean {
        val vault = LgVault(context)
        return vault.lastIp.isNotEmpty() && vault.token(vault.lastIp) != null
    }

    fun refresh(context: Context, manual: Boolean, done: () -> Unit) {
        val app = context.applicationContext
        val vault = LgVault(app)
        val host = vault.lastIp
        if (host.isEmpty()) return
        val now = System.currentTimeMillis()
        if (!LgDevTime.shouldRefresh(vault.lastTry(host), now, manual)) return
        val token = vault.token(host) ?: return
        // The attempt time is written only after the busy flag is claimed, so a call rejected here
        // does not move the stored last-try time.
        if (!busy.compareAndSet(false, true)) return
        vault.setLastTry(host, now)
        Thread({
            try {
                val time = LgDevTime.parse(fetch(token), System.currentTimeMillis())
                // If the token changed while the request ran, the result belongs to an older
                // session and is dropped.
                if (vault.token(host) == token) vault.saveDevTime(host, time)
                failed = false
            } catch (_: Exception) {
                failed = true
            } finally {
                busy.set(false)
                // Runs on the worker thread after both success and failure, once busy is cleared,
                // so the callback can start another refresh.
                done()
            }
        }, "tp-lg-devmode").apply {
            isDaemon = true
            start()
        }
    }

    fun renew(context: Context, done: (() -> Unit)? = null) {
        val app = context.applicationContext
        if (!Prefs.lgDevRenew(app) || Prefs.tvType(app) != TvType.LG) return
        val vault = LgVault(app)
        val host = vault.lastIp
        if (host.isEmpty()) return
        val now = System.currentTimeMillis()
        if (!LgDevTime.shouldRenew(vault.renewTry(host), now, vault.devTime(host))) return
        if (!renewing.compareAndSet(false, true)) return
        Thread({
            // done se volá jen tehdy, když byl k dispozici token
            var notify = false
            try {
                // Without a token, a failed attempt time from LgDevTime.failedTry is stored so
                // shouldRenew holds back retries, and done is not called.
                val token = vault.token(host) ?: run {
                    vault.setRenewTry(host, LgDevTime.failedTry(now))
                    return@Thread
                }
                notify = true
                // The attempt is recorded before the request; if anything below throws, the catch
                // overwrites it with failedTry(now).
                vault.setRenewTry(host, now)
                // Any exception from the reset request or from LgDevTime.renewed reaches the outer
                // catch and sets renewFailed.
                LgDevTime.renewed(
                    fetch(
                        "https://developer.lge.com/secure/ResetDevModeSession.dev?sessionToken=",
                        token,
                    )
                )
                renewFailed = false
                log("LGDEV|renew|ok")
                // A failure in this follow-up check is swallowed, so the renewal still counts as
                // successful and failed keeps its previous value.
                try {
                    val time = LgDevTime.parse(
                        fetch("https://developer.lge.com/secure/CheckDevModeSession.dev?sessionToken=", token),
                        System.currentTimeMillis(),
                    )
                    if (vault.token(host) == token) {
                        vault.saveDevTime(host, time)
                        // Also updates the refresh attempt time.
                        vault.setLastTry(host, System.currentTimeMillis())
                    }
                    failed = false
                } catch (_: Exception) {}
            } catch (e: Exception) {
                renewFailed = true
                vault.setRenewTry(host, LgDevTime.failedTry(now))
                // A non-200 reply logs "LGDEV|renew|chyba LG: http 403", while a read timeout logs
                // only "SocketTimeoutException".
                val msg = if (e is IllegalArgumentException || e is IllegalStateException) e.message ?: "" else e.javaClass.simpleName
                log("LGDEV|renew|chyba $msg")
            } finally {
                renewing.set(false)
                if (notify) done?.invoke()
            }
        }, "tp-lg-renew").apply {
            isDaemon = true
            start()
        }
    }

    /**
     * Exceptions from either log sink are ignored.
     */
    private fun log(msg: String) {
        try {
            EventFile.add(msg)
            DiagLog.add(msg)
        } catch (_: Throwable) {}
    }

    private fun fetch(token: String): String =
        fetch("https://developer.lge.com/secure/CheckDevModeSession.dev?sessionToken=", token)

    private fun fetch(base: String, token: String): String {
        // The token must be 8 to 256 ASCII letters or digits before it is appended to the URL;
        // otherwise an IllegalArgumentException with this message is thrown.
        require(token.matches(Regex("[A-Za-z0-9]{8,256}"))) { "LG: tvar klíče relace" }
        val connection = URL(Hosts.url(base + token)).openConnection() as HttpURLConnection
        try {
            // Redirects are not followed, so a 3xx reply fails the status check below.
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.connectTimeout = 8000
            connection.readTimeout = 8000
            val code = connection.responseCode
            // Any status other than 200 throws an IllegalStateException carrying the code.
            if (code != 200) error("LG: http $code")
            val output = ByteArrayOutputStream()
            connection.inputStream.use { stream ->
                val buffer = ByteArray(2048)
                while (true) {
                    val read = stream.read(buffer)
                    if (read < 0) break
                    // The body is capped at 16,384 bytes: with 15,000 bytes already held, a
                    // further 2,048-byte read fails this require.
                    require(output.size() + read <= 16_384)
                    output.write(buffer, 0, read)
                }
            }
            return output.toString("UTF-8")
        } finally {
            connection.disconnect()
        }
    }
}
