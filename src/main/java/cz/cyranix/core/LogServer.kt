/*
 * Serves a small HTTP interface over a plain ServerSocket. start binds the socket and runs a
 * daemon accept thread that hands each client to a two-thread daemon pool. handle reads the
 * request head, asks LogShare.route to classify it against code, and writes one response per
 * connection before closing it. The wrong-code counter and the stop path share the instance lock,
 * so that too many bad codes shut the server down once and then call onStop.
 */
package cz.cyranix.core

import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Malý HTTP server vestavěný do služby, přes který lze v místní síti zobrazit
 * a stáhnout log, poslední snímek a dávky snímků.
 *
 * Přístup je podmíněn kódem [code] v požadavku; po více než 30 špatných
 * kódech se server sám zastaví.
 */
class LogServer(
    /** Kód, který musí požadavek obsahovat. */
    val code: String,
    /** Části logu. */
    private val parts: () -> List<Pair<String, String>>,
    // Tajné údaje pro filtr.
    private val secrets: () -> Collection<String> = { emptyList() },
    // Vrací false, když se má server zastavit.
    private val open: () -> Boolean = { true },
    // Volá se, když se server zastaví sám.
    private val onStop: () -> Unit = {},
    // Zápis do logu služby.
    private val log: (String) -> Unit = {},
    // Jazyk stránky.
    private val lang: () -> Lang = { Lang.CS },
    /** Poslední JPEG snímek, nebo null. */
    private val image: () -> ByteArray? = { null },
    /** JSON se seznamem dávek. */
    private val batches: () -> String = { "{\"davky\":[]}" },
    /** Složka dávky podle čísla, nebo null. */
    private val batchDir: (Int) -> File? = { null },
) {
    // A null value means stopped. stop clears it before closing the socket, so running turns false
    // at once.
    @Volatile private var server: ServerSocket? = null
    @Volatile private var pool: ExecutorService? = null
    // Counts bad codes across all connections. It changes only inside synchronized(this), and stop
    // does not reset it.
    @Volatile private var wrong = 0

    // Stays 0 until the first successful start. After stop it keeps the last bound port.
    @Volatile var port = 0
        private set

    // A null server gives null == false, which is false, so running is true only for an existing
    // socket that is still open.
    val running get() = server?.isClosed == false

    /** Začne naslouchat na preferovaném portu, jinak na libovolném volném; vrátí false, když se to nepodaří. */
    @Synchronized
    fun start(preferredPort: Int = LogShare.PORT, bind: InetAddress? = null): Boolean {
        // A second call neither rebinds nor changes the port.
        if (running) return true

        // Port 0 lets the system pick any free port. If the preferred port is taken, port becomes
        // that random localPort.
        val candidate = tryOpen(preferredPort, bind) ?: tryOpen(0, bind)
        if (candidate == null) { log("log cannot listen"); return false }

        server = candidate
        port = candidate.localPort
        // Two workers, so at most two requests are handled at once and further clients wait in the
        // pool queue.
        val workers = Executors.newFixedThreadPool(2) { r -> Thread(r, "tp-zaznam").apply { isDaemon = true } }
        pool = workers

        val acceptThread = Thread({
            // Uses the local candidate rather than the field. Closing it in stop makes accept
            // throw, which ends the loop.
            while (!candidate.isClosed) {
                val client = try { candidate.accept() } catch (_: Throwable) { break }
                // After stop has shut the pool down, execute rejects the task, and the client
                // socket is closed here instead.
                try { workers.execute { handle(client) } } catch (_: Throwable) { close(client) }
            }
        }, "tp-zaznam-accept").apply { isDaemon = true }
        acceptThread.start()

        log("log on port $port")
        return true
    }

    private fun tryOpen(p: Int, bind: InetAddress?): ServerSocket? = try {
        ServerSocket().apply {
            reuseAddress = true
            // The backlog allows 4 pending connections. reuseAddress lets a restart bind a port
            // that is still in TIME_WAIT.
            bind(InetSocketAddress(bind, p), 4)
        }
    } catch (_: Throwable) { null }

    @Synchronized
    fun stop() {
        // Returns at once when not running, so repeated calls do nothing. The BAD_CODE branch
        // calls it while already holding this monitor, which works because the lock is reentrant.
        val s = server ?: return
        server = null
        try { s.close() } catch (_: Throwable) {}
        // shutdown lets running and queued requests finish instead of interrupting them.
        pool?.shutdown()
        pool = null
        log("log closed")
    }

    private fun close(c: Socket) = try { c.close() } catch (_: Throwable) {}

    private fun handle(c: Socket) {
        try {
            // A disallowed peer gets no reply; the finally block just closes the socket.
            if (!LogShare.allowedPeer(c.inetAddress?.hostAddress)) return
            if (!open()) { send(c, 404, "?"); stopSelf(); return }

            // An 8-second read timeout makes a slow client throw, and the outer catch drops the
            // connection.
            c.soTimeout = 8000
            val input = c.getInputStream()
            // A missing terminator or a head over 8 KiB closes the connection silently.
            val head = readHead(input) ?: return

            val requestLine = head.substringBefore("\r\n")
            val route = LogShare.route(requestLine, code)
            when (route) {
                LogShare.Route.PAGE, LogShare.Route.DOWNLOAD -> {
                    val text = LogShare.text(parts(), secrets())
                    val name = LogShare.fileName(SimpleDateFormat("yyyy-MM-dd-HHmm", Locale.ROOT).format(Date()))
                    // PAGE wraps the text in an HTML page. DOWNLOAD sends the bare text together
                    // with the generated file name.
                    val bytes = if (route == LogShare.Route.PAGE)
                        LogShare.response(200, LogShare.page(text, code, name, lang()), false, true)
                    else
                        LogShare.response(200, text, false, false, name)
                    val out = c.getOutputStream()
                    out.write(bytes)
                    out.flush()
                    log("log served " + if (route == LogShare.Route.PAGE) "page" else "file")
                }
                LogShare.Route.TEXT, LogShare.Route.JSON -> {
                    val list = parts()
                    val hidden = secrets()
                    if (route == LogShare.Route.JSON) send(c, 200, LogShare.json(list, hidden), true)
                    else send(c, 200, LogShare.text(list, hidden))
                    log("log served " + if (route == LogShare.Route.JSON) "json" else "text")
                }
                LogShare.Route.IMAGE -> {
                    val frame = image() ?: return send(c, 404, "?")
                    val out = c.getOutputStream()
                    out.write(LogShare.jpeg(frame))
                    out.flush()
                    log("log served image")
                }
                LogShare.Route.BATCHES -> {
                    send(c, 200, batches(), true)
                    log("log served batches")
                }
                LogShare.Route.BATCH -> {
                    // The request target, the second space-separated token, yields a batch number.
                    // A null number or a null folder both end in 404.
                    val n = SnapBatches.requested(head.substringBefore("\r\n").split(' ').getOrNull(1) ?: "")
                    val dir = n?.let { batchDir(it) }

                    if (dir == null) {
                        send(c, 404, "?")
                    } else {
                        // Streaming a whole zip can take much longer than a header read, so the
                        // timeout is raised to 60 s.
                        c.soTimeout = 60_000
                        val out = BufferedOutputStream(c.getOutputStream(), 65536)
                        out.write(SnapBatches.zipHead(dir.name))
                        SnapBatches.zip(dir, out)
                        out.flush()
                        log("log served batch ${dir.name}")
                    }
                }
                LogShare.Route.BAD_CODE -> {
                    send(c, 403, "?")
                    // Incrementing and checking under the lock stops two workers from both seeing
                    // the limit crossed. The server != null check makes only the first one stop
                    // it, and onStop runs outside the lock.
                    val over = synchronized(this) {
                        wrong++
                        if (wrong > LogShare.MAX_WRONG && server != null) { log("log too many wrong codes"); stop(); true } else false
                    }
                    if (over) onStop()
                }
                LogShare.Route.BAD_METHOD -> send(c, 405, "?")
                LogShare.Route.NOT_FOUND -> send(c, 404, "?")
                LogShare.Route.BAD_REQUEST -> send(c, 400, "?")
            }
        } catch (_: Throwable) {
        } finally {
            // Runs on every path, including the early returns.
            close(c)
        }
    }

    private fun stopSelf() { stop(); onStop() }

    private fun send(c: Socket, status: Int, body: String, json: Boolean = false) {
        val out = c.getOutputStream()
        out.write(LogShare.response(status, body, json))
        out.flush()
    }

    /** Čte hlavičku požadavku až po prázdný řádek (nejvýš 8 KiB); null, když nedorazí celá. */
    private fun readHead(input: InputStream): String? {
        val buf = ByteArrayOutputStream()
        var matched = 0
        // The 8192-byte cap counts the terminator bytes too.
        while (buf.size() < 8192) {
            val b = input.read()
            if (b < 0) return null
            buf.write(b)
            // matched is the length of the CRLFCRLF prefix seen so far. A mismatching '\r'
            // restarts at 1: in "\r\n\r\r\n\r\n" the fourth byte resets matched to 1, and the last
            // three bytes bring it to 4.
            if (b.toChar() == "\r\n\r\n"[matched]) matched++
            else matched = if (b.toChar() == "\r\n\r\n"[0]) 1 else 0
            // Drops the 4 terminator bytes. ISO-8859-1 turns each byte into exactly one char.
            if (matched == 4) return String(buf.toByteArray(), 0, buf.size() - 4, Charsets.ISO_8859_1)
        }
        return null
    }
}
