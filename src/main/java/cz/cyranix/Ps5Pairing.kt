package cz.cyranix

import android.util.Log
import com.metallic.chiaki.lib.ChiakiLog
import com.metallic.chiaki.lib.Regist
import com.metallic.chiaki.lib.RegistEventSuccess
import com.metallic.chiaki.lib.RegistInfo
import com.metallic.chiaki.lib.Target
import cz.cyranix.core.DiagLog
import cz.cyranix.core.Ps5
import cz.cyranix.core.Ps5Host
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.SocketTimeoutException
import java.util.Collections
import java.util.LinkedHashMap
import java.util.LinkedHashSet

/**
 * Nativní párování s PS5 z aplikace.
 *
 * Dva kroky:
 *  1) [discover] — UDP vyhledávání konzolí v lokální síti (broadcast i sweep podsítí
 *     na portech 9302 a 987), rozliší PS5 podle typu v odpovědi.
 *  2) [pair] — registrace přes knihovnu Chiaki s PSN id účtu a PIN z obrazovky konzole.
 */
object Ps5Pairing {

    data class Found(val ip: String, val name: String, val ps5: Boolean, val standby: Boolean,
                     val id: String = "")

    /** Poslední chyba párování (z logu knihovny nebo „timeout“) — jen kvůli diagnostice. */
    @Volatile
    var lastError: String? = null
        private set

    private const val TAG = "TestPreklad"

    private fun log(msg: String) {
        Log.i("TP_TEST", "PAIR|$msg")
        DiagLog.add("PAIR|$msg")
    }

    /** Odesláním vyhledávacích paketů do lokální sítě vytáhne seznam konzolí. */
    fun discover(timeoutMs: Long = 5000, quiet: Boolean = false): List<Found> {
        val found = LinkedHashMap<String, Found>()
        var diag = ""
        var sock: DatagramSocket? = null
        try {
            // The socket is stored in sock before any setup, so the finally block closes it even
            // if setting broadcast or the timeout throws.
            val s = DatagramSocket().also { sock = it }
            s.broadcast = true
            s.soTimeout = 300
            // Cíle: adresy ze sweepu podsítí všech aktivních IPv4 rozhraní.
            val targets = LinkedHashSet<String>()
            try {
                Collections.list(NetworkInterface.getNetworkInterfaces()).forEach { ni ->
                    if (!ni.isUp || ni.isLoopback) return@forEach
                    for (ia in ni.interfaceAddresses) {
                        val a4 = ia.address as? Inet4Address ?: continue
                        diag += "${a4.hostAddress}/${ia.networkPrefixLength} "
                        targets.addAll(Ps5.sweepTargets(
                            a4.hostAddress ?: continue, ia.networkPrefixLength.toInt()))
                    }
                }
            } catch (e: Throwable) { log("interfaces ${e.javaClass.simpleName}") }
            // With no usable IPv4 interface, fall back to the limited broadcast address so at
            // least one target exists.
            if (targets.isEmpty()) targets += "255.255.255.255"

            val ps5Pkt = Ps5.searchPacket(true)
            val ps4Pkt = Ps5.searchPacket(false)
            val deadline = System.currentTimeMillis() + timeoutMs
            val buf = ByteArray(1024)
            var rounds = 0
            while (System.currentTimeMillis() < deadline) {
                // Probes are sent only in the first two rounds; later rounds just listen until the
                // deadline. Each round listens for 900 ms, and every receive waits at most 300 ms.
                if (rounds < 2) for (t in targets) {
                    val addr = try { InetAddress.getByName(t) } catch (_: Throwable) { continue }
                    try {
                        s.send(DatagramPacket(ps5Pkt, ps5Pkt.size, addr, Ps5.DISCOVERY_PORT_PS5))
                        s.send(DatagramPacket(ps4Pkt, ps4Pkt.size, addr, Ps5.DISCOVERY_PORT_PS4))
                    } catch (_: Throwable) { }
                }
                rounds++
                val listenEnd = System.currentTimeMillis() + 900
                while (System.currentTimeMillis() < listenEnd) {
                    try {
                        val pkt = DatagramPacket(buf, buf.size)
                        s.receive(pkt)
                        val r = Ps5.parseDiscoveryReply(
                            String(pkt.data, 0, pkt.length, Charsets.UTF_8)) ?: continue
                        val ip = pkt.address.hostAddress ?: continue
                        // Keyed by sender IP, so repeated replies from one console replace the
                        // earlier entry instead of adding duplicates.
                        found[ip] = Found(ip, r.name, r.type.equals("PS5", true), r.standby, r.id)
                    } catch (_: SocketTimeoutException) { /* další pokus */ } catch (_: Throwable) { break }
                }
                // Stop as soon as any PS5 has answered. If only PS4s answer, the search keeps
                // listening until timeoutMs runs out.
                if (found.values.any { it.ps5 }) break
            }
        } catch (e: Throwable) {
            if (!quiet) log("discover error $e")
        } finally { sock?.close() }
        // The sort is stable, so PS5s come first and each group keeps the order in which consoles
        // first replied.
        val out = found.values.sortedByDescending { it.ps5 }
        if (!quiet) log("discover nets=$diag\u2192 " + out.joinToString { "${it.ip} ${it.name} ps5=${it.ps5} standby=${it.standby}" })
        return out
    }

    /**
     * Spustí párování. [done] dostane hotový [Ps5Host] (MAC/klíče pro pozdější
     * zapínání) nebo null při selhání / vypršení. Volá se na vedlejším vlákně
     * — přejít na hlavní vlákno si má volající.
     */
    fun pair(ip: String, accountId: ByteArray, pin: Int, done: (Ps5Host?) -> Unit) {
        var reg: Regist? = null
        lastError = null
        var finished = false
        val lock = Any()
        // Success, failure, timeout and exceptions can all call this; only the first call counts,
        // later ones return at once.
        fun finish(host: Ps5Host?) {
            synchronized(lock) {
                if (finished) return
                finished = true
            }
            // Regist uvolni se zpožděním na samostatném vlákně, teprve pak ohlas výsledek.
            Thread({ try { Thread.sleep(200); reg?.dispose() } catch (_: Throwable) {}; done(host) }, "tp-pair-done").start()
        }
        try {
            // Knihovní log bez VERBOSE a DEBUG; chyby a varování jdou i do DiagLog.
            val logger = ChiakiLog(ChiakiLog.Level.ALL.value and ChiakiLog.Level.VERBOSE.value.inv() and ChiakiLog.Level.DEBUG.value.inv()) { lvl, msg ->
                Log.i(TAG, "regist: ${ChiakiLog.formatLog(lvl, msg)}")
                if (lvl == ChiakiLog.Level.ERROR.value || lvl == ChiakiLog.Level.WARNING.value) DiagLog.add("PAIR|lib ${msg.take(120)}")
                // Keeps only the most recent library error, cut to 120 characters.
                if (lvl == ChiakiLog.Level.ERROR.value) lastError = msg.take(120)
            }
            val info = RegistInfo(Target.PS5_1, ip, false, null, accountId, pin)
            val r = Regist(info, logger) { ev ->
                if (ev is RegistEventSuccess) { val h = ev.host; log("success ${h.serverNickname}")
                    finish(Ps5Host(ip, h.serverNickname, h.rpRegistKey, h.rpKey, h.serverMac)) }
                else { log("failed ${ev.javaClass.simpleName}"); finish(null) }
            }
            reg = r

            // Párování nesmí viset do nekonečna — po 25 s se zastaví a skončí s null.
            Thread({
                try { Thread.sleep(25000) } catch (_: Throwable) {}
                val isFinished = synchronized(lock) { finished }
                if (!isFinished) { log("timeout")
                    // A library error seen earlier takes precedence over the generic timeout text.
                    if (lastError == null) lastError = "timeout"
                    try { reg?.stop() } catch (_: Throwable) {}
                    finish(null) }
            }, "tp-pair-timeout").start()
        } catch (e: Throwable) { log("error $e"); finish(null) }
    }
}
