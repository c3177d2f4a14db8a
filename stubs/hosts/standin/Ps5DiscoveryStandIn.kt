// Stand-in for a PS5 on the home network, as the app's console search sees it: it answers the search
// on UDP 9302 ("SRCH * HTTP/1.1") as a console does, "HTTP/1.1 200 Ok" when on or, with the system
// property ps5.standin.rest=true, "HTTP/1.1 620 Server Standby" in rest mode, with host-type PS5, a
// host name and the host-id (MAC) that the chiaki Regist stand-in gives for the address it answers
// from. The search skips loopback and sends to the network's broadcast addresses, which this machine
// receives too: the stand-in answers only searches sent from this machine's own addresses, from the
// address they came from, so the console is found at the machine's own network address.
package standin

import com.metallic.chiaki.lib.Regist
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.NetworkInterface
import kotlin.concurrent.thread

object Ps5DiscoveryStandIn {
    const val REST_PROPERTY = "ps5.standin.rest"
    private var socket: DatagramSocket? = null

    /** Starts answering (once). */
    @Synchronized fun start() {
        if (socket != null) return
        val s = DatagramSocket(null).apply { reuseAddress = true; bind(InetSocketAddress(9302)) }
        socket = s
        thread(isDaemon = true, name = "ps5-discovery") {
            val buf = ByteArray(1024)
            while (!s.isClosed) runCatching {
                val p = DatagramPacket(buf, buf.size)
                s.receive(p)
                val own = NetworkInterface.getByInetAddress(p.address) != null
                if (own && !p.address.isLoopbackAddress && String(p.data, 0, p.length).startsWith("SRCH * HTTP/1.1")) {
                    val ip = p.address.hostAddress
                    val mac = Regist.mac(ip)
                    val status = if (System.getProperty(REST_PROPERTY) == "true") "620 Server Standby" else "200 Ok"
                    val answer = ("HTTP/1.1 $status\nhost-id:${mac.joinToString("") { "%02X".format(it) }}\n" +
                        "host-type:PS5\nhost-name:PS5-$ip\n").toByteArray()
                    s.send(DatagramPacket(answer, answer.size, p.socketAddress))
                }
            }
        }
    }

    @Synchronized fun stop() { socket?.close(); socket = null }
}
