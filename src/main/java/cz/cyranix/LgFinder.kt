/*
 * Finds candidate TV addresses on the local network. The first way is an SSDP multicast search,
 * with replies filtered by brand parsers from LgSetup or SamsungSetup. The second is a TCP connect
 * sweep of the device's /24 subnet. search holds a Wi-Fi multicast lock during the exchange and
 * returns the addresses collected so far, without duplicates and in first-seen order, even when
 * the socket fails. scan runs its probes on a 32-thread pool and waits a limited time for each
 * result.
 */
package cz.cyranix

import android.content.Context
import android.net.wifi.WifiManager
import cz.cyranix.core.LgSetup
import cz.cyranix.core.SamsungSetup
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * SSDP discovery of LG and Samsung TVs plus a fallback subnet probe.
 */
object LgFinder {

    /** Discover LG TVs via M-SEARCH. */
    fun ssdp(ctx: Context, timeoutMs: Int = 2500): List<String> =
        search(ctx, LgSetup.searchMessage(), timeoutMs) { text, from ->
            LgSetup.parseResponse(text, from)
        }

    /** Discover Samsung TVs via M-SEARCH. */
    fun samsung(ctx: Context, timeoutMs: Int = 2500): List<String> =
        search(ctx, SamsungSetup.searchMessage(), timeoutMs) { text, from ->
            SamsungSetup.parseResponse(text, from)
        }

    /** Generic M-SEARCH reused by both brands. */
    private fun search(
        ctx: Context,
        message: String,
        timeoutMs: Int,
        parse: (String, String) -> String?,
    ): List<String> {
        // Holds each address once, in arrival order, even when a TV answers both requests or
        // several times.
        val ips = LinkedHashSet<String>()
        val wm = ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        val lock = try {
            // Android filters multicast traffic unless such a lock is held; with reference
            // counting off, a single release frees it. If acquiring fails, the search runs without
            // a lock.
            wm?.createMulticastLock("cyranix-lg")?.apply {
                setReferenceCounted(false)
                acquire()
            }
        } catch (_: Throwable) { null }
        try {
            DatagramSocket().use { socket ->
                socket.soTimeout = 400
                val payload = message.toByteArray(Charsets.US_ASCII)
                val group = InetAddress.getByName("239.255.255.250")
                // Two identical requests are sent; duplicate answers collapse in the set.
                repeat(2) {
                    socket.send(DatagramPacket(payload, payload.size, group, 1900))
                }
                val deadline = System.currentTimeMillis() + timeoutMs
                val buf = ByteArray(2048)
                while (System.currentTimeMillis() < deadline) {
                    val packet = DatagramPacket(buf, buf.size)
                    try {
                        socket.receive(packet)
                    } catch (_: SocketTimeoutException) {
                        continue
                    }
                    // Replies longer than the 2048-byte buffer are cut off.
                    val text = String(packet.data, 0, packet.length, Charsets.UTF_8)
                    val from = packet.address.hostAddress ?: ""
                    // parse gets the reply text and sender address; only a non-null result is
                    // kept.
                    parse(text, from)?.let { ips += it }
                }
            }
        } catch (_: Throwable) {
            // Best-effort; return whatever was found so far.
        }
        // Released after the socket is closed, also after a failure.
        try { lock?.release() } catch (_: Throwable) {}
        return ips.toList()
    }

    /**
     * Probe the home subnet for hosts that accept a TCP connection on
     * port 3000 or 9922. Concurrent so a /24 sweep finishes quickly.
     * Returns reachable IPs.
     */
    fun scan(ctx: Context): List<String> {
        val local = NetInfo.homeAddress(ctx) ?: return emptyList()
        val base = local.substringBeforeLast('.')
        val pool = Executors.newFixedThreadPool(32)
        return try {
            val futures = (1..254)
                .map { "$base.$it" }
                .filter { it != local }
                .map { ip ->
                    pool.submit<String?> {
                        // The SSH port is tried only when the webOS port refuses, so one host
                        // takes at most about 700 ms.
                        if (open(ip, LgSetup.WEBOS_PORT, 350) || open(ip, LgSetup.SSH_PORT, 350)) ip else null
                    }
                }
            // Futures are awaited in address order, up to 3 s each; timeouts and failures become
            // null and are dropped.
            futures.mapNotNull { runCatching { it.get(3, TimeUnit.SECONDS) }.getOrNull() }
        } finally {
            // Interrupts any probes still running once collection ends.
            pool.shutdownNow()
        }
    }

    /**
     * Any connect error or timeout yields false.
     */
    fun open(ip: String, port: Int, timeoutMs: Int = 800): Boolean = runCatching {
        Socket().use { s -> s.connect(InetSocketAddress(ip, port), timeoutMs); true }
    }.getOrDefault(false)
}
