// Stand-in for a Samsung Tizen TV in developer mode, as this machine sees it: it answers SSDP searches
// for the remote-control receiver (only searches sent from this machine, answered from loopback, so
// the TV's address is 127.0.0.1) and holds the developer-mode (sdb) port 26101 open on loopback.
// [searches] counts the searches answered.
package standin

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import java.net.ServerSocket
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

class SamsungTvStandIn {
    val searches = AtomicInteger()
    private val group = InetAddress.getByName("239.255.255.250")
    private var ssdp: MulticastSocket? = null
    private var reply: DatagramSocket? = null
    private var sdb: ServerSocket? = null

    fun start(): SamsungTvStandIn {
        val loop = InetAddress.getLoopbackAddress()
        reply = DatagramSocket(InetSocketAddress(loop, 0))
        ssdp = MulticastSocket(1900).apply {
            // Joined where this machine's own searches go out, so they loop back to here.
            NetworkInterface.networkInterfaces().filter { it.isUp && it.supportsMulticast() }.forEach {
                runCatching { joinGroup(InetSocketAddress(group, 1900), it) }
            }
        }
        thread(isDaemon = true, name = "samsung-ssdp") {
            val buf = ByteArray(2048)
            while (ssdp?.isClosed == false) runCatching {
                val p = DatagramPacket(buf, buf.size)
                ssdp!!.receive(p)
                val text = String(p.data, 0, p.length, Charsets.US_ASCII)
                val own = NetworkInterface.getByInetAddress(p.address) != null
                if (own && text.startsWith("M-SEARCH") && "urn:samsung.com:device:RemoteControlReceiver:1" in text) {
                    searches.incrementAndGet()
                    val answer = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\n" +
                        "LOCATION: http://127.0.0.1:7676/rcr/RemoteControlReceiver.xml\r\n" +
                        "SERVER: SHP, UPnP/1.0, Samsung UPnP SDK/1.0\r\n" +
                        "ST: urn:samsung.com:device:RemoteControlReceiver:1\r\n" +
                        "USN: uuid:0f0e0d0c-0b0a-0908-0706-050403020100::urn:samsung.com:device:RemoteControlReceiver:1\r\n\r\n")
                        .toByteArray(Charsets.US_ASCII)
                    reply!!.send(DatagramPacket(answer, answer.size, InetSocketAddress(loop, p.port)))
                }
            }
        }
        sdb = ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress(loop, 26101)) }
        thread(isDaemon = true, name = "samsung-sdb") {
            while (sdb?.isClosed == false) runCatching { sdb!!.accept().close() }
        }
        return this
    }

    fun stop() {
        runCatching { ssdp?.close() }
        runCatching { reply?.close() }
        runCatching { sdb?.close() }
    }
}
