// Stand-ins for the outside services the app calls (see README, "Stand-ins"): one HTTP server on
// loopback that answers for every outside host, reached through cz.cyranix.core.Hosts as
// http://127.0.0.1:<port>/<original host>/<path>. Each stand-in registers its host here.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import cz.cyranix.core.Hosts
import java.net.InetAddress
import java.net.InetSocketAddress

object StandIns {
    /** A request to one outside host: path below the host, query, method, headers, body. */
    class Call(val method: String, val path: String, val query: String, val headers: Map<String, String>, val body: ByteArray)

    class Reply(val status: Int, val body: ByteArray, val type: String = "application/json") {
        constructor(status: Int, text: String, type: String = "application/json") : this(status, text.toByteArray(), type)
    }

    private val hosts = HashMap<String, (Call) -> Reply>()
    private var server: HttpServer? = null

    /** Answers calls to [host] with [handler]. */
    @Synchronized fun route(host: String, handler: (Call) -> Reply) { hosts[host] = handler }

    /**
     * Starts the server on loopback (once) and points [Hosts] at it; returns its base. A base the user
     * set (cyranix.hosts) stays, and the server listens at its port; else at a free port.
     */
    @Synchronized fun start(): String {
        server?.let { return Hosts.base!! }
        val port = Hosts.base?.let { java.net.URI(it).port.coerceAtLeast(0) } ?: 0
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        s.createContext("/") { ex -> answer(ex) }
        s.start()
        server = s
        Hosts.base = Hosts.base ?: "http://127.0.0.1:${s.address.port}"
        return Hosts.base!!
    }

    /**
     * Starts the server with every stand-in registered (the README's start command uses this), the
     * DeepL keys of -Ddeepl.stub.keys=KEY[=LIMIT],… and the TVs the properties ask for, in this process:
     * -Dstandin.lgtv=PASSPHRASE (-Dstandin.lgtv.hours= of developer mode left), -Dstandin.atv=allow|refuse,
     * -Dstandin.samsung=true.
     */
    fun startAll(): String {
        val base = start()
        DeeplStandIn.register()
        PsnStandIn.register()
        XboxStandIn.register()
        WebHostsStandIn.register()
        LgDevSiteStandIn.register()
        System.getProperty("deepl.stub.keys").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }.forEach {
            DeeplStandIn.allow(it.substringBefore('='), it.substringAfter('=', "").toLongOrNull() ?: 500_000)
        }
        System.getProperty("standin.lgtv")?.let { pass ->
            val left = System.getProperty("standin.lgtv.hours")?.toLongOrNull()?.times(3600) ?: LgDevSiteStandIn.FULL_SECONDS
            val tv = LgTvStandIn(LgDevSiteStandIn.session(left), pass).start()
            Runtime.getRuntime().addShutdownHook(Thread { tv.stop() })   // its file system is a temporary folder
        }
        System.getProperty("standin.atv")?.let { AndroidTvStandIn().apply { allow = it == "allow" }.start() }
        if (System.getProperty("standin.samsung") == "true") SamsungTvStandIn().start()
        Ps5DiscoveryStandIn.start()
        return base
    }

    private fun answer(ex: HttpExchange) {
        val full = ex.requestURI.rawPath.removePrefix("/")
        val host = full.substringBefore('/')
        val handler = synchronized(this) { hosts[host] }
        val reply = try {
            handler?.invoke(Call(ex.requestMethod, "/" + full.substringAfter('/', ""), ex.requestURI.rawQuery ?: "",
                ex.requestHeaders.entries.associate { (k, v) -> k.lowercase() to v.joinToString(",") },
                ex.requestBody.readBytes())) ?: Reply(404, "no stand-in for $host", "text/plain")
        } catch (e: Exception) {
            Reply(500, e.toString(), "text/plain")
        }
        ex.responseHeaders.add("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        if (reply.body.isNotEmpty()) ex.responseBody.use { it.write(reply.body) } else ex.close()
    }
}
