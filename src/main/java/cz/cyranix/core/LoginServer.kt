package cz.cyranix.core

/**
 * Tiny HTTP server that hosts the phone login page under a secret path key.
 */
class LoginServer(
    /** Live language and page links, so a language switch updates the pages in place. */
    private val lang: () -> Lang,
    private val loginUrl: String,
    private val apkUrl: () -> String,
    private val resolveCode: (String) -> PhoneLogin.Account?,
    private val onAccount: (PhoneLogin.Account) -> Unit,
    private val log: (String) -> Unit = {},
    private val custom: Custom? = null,
    fixedKey: String? = null,
) {
    /** Supplies the pages in place of the built-in login pages. */
    interface Custom {
        fun get(path: String): String
        fun post(path: String, form: Map<String, String>): String
        fun gone(): String
    }

    /** A valid [fixedKey] is reused; otherwise a fresh key is made. */
    val key: String = fixedKey?.takeIf { PhoneLogin.validKey(it) } ?: PhoneLogin.newKey()

    @Volatile
    private var acceptor: Thread? = null
    /** Bounds connection concurrency. */
    @Volatile
    private var pool: java.util.concurrent.ExecutorService? = null
    @Volatile
    var port: Int = 0
        private set
    val running: Boolean get() = server?.isClosed == false

    @Volatile
    private var server: java.net.ServerSocket? = null

    /**
     * Start listening. [preferredPort] is tried first; only when it cannot be bound does
     * it fall back to an ephemeral port.
     *
     * [bind] limits the listener to one address; `null` listens on every interface.
     */
    @Synchronized
    fun start(preferredPort: Int = 8765, bind: java.net.InetAddress? = null): Boolean {
        if (running) return true
        // Port 0 binds an ephemeral port when the preferred one is taken.
        val listener = openListener(preferredPort, bind) ?: openListener(0, bind)
        if (listener == null) { log("page cannot listen"); return false }
        server = listener
        // This may differ from preferredPort after the fallback.
        port = listener.localPort
        // Cap concurrent handlers at four daemon threads.
        val workers = java.util.concurrent.Executors.newFixedThreadPool(4) { r ->
            Thread(r, "tp-login").apply { isDaemon = true }
        }
        pool = workers
        acceptor = Thread({
            while (!listener.isClosed) {
                // accept throws once stop closes the listener, which ends the loop.
                val client = try { listener.accept() } catch (_: Throwable) { break }
                // If the pool is shut down, the rejected client is closed here rather than left
                // open.
                try { workers.execute { handle(client) } } catch (_: Throwable) { close(client) }
            }
        }, "tp-login-accept").apply { isDaemon = true; start() }
        log("page on port $port")
        return true
    }

    /** Binds with SO_REUSEADDR and a backlog of 8, or null when that fails. */
    private fun openListener(p: Int, bind: java.net.InetAddress?) = try {
        java.net.ServerSocket().apply {
            reuseAddress = true
            bind(java.net.InetSocketAddress(bind, p), 8)
        }
    } catch (_: Throwable) { null }

    @Synchronized
    fun stop() {
        val s = server ?: return
        // The field is cleared first, so running turns false and a repeated stop returns at once.
        server = null
        try { s.close() } catch (_: Throwable) {}
        // The acceptor is never joined from itself. An interrupt during the join is restored on
        // the current thread.
        runCatching { acceptor?.takeIf { it !== Thread.currentThread() }?.join(1000) }
            .onFailure { if (it is InterruptedException) Thread.currentThread().interrupt() }
        acceptor = null
        pool?.shutdown()
        pool = null
        log("page closed")
    }

    // ===== implementation =====

    private fun close(c: java.net.Socket) { runCatching { c.close() } }

    @Volatile
    private var wrongKeys = 0

    private fun handle(c: java.net.Socket) {
        try {
            // A client that stalls for 8 seconds throws. The catch below swallows it, which frees
            // the worker.
            c.soTimeout = 8000
            val input = c.getInputStream()
            val head = readHead(input) ?: return
            val lines = head.split("\r\n")
            val (method, path) = PhoneLogin.requestLine(lines.first()) ?: return send(c, 400, "?", false)
            val size = PhoneLogin.contentLength(lines.drop(1))
            // Oversized bodies are refused before readBody allocates a buffer of that size.
            if (size > MAX_BODY) return send(c, 400, "?", false)
            val form = if (method == "POST")
                PhoneLogin.parseForm(String(readBody(input, size), Charsets.UTF_8)) else emptyMap()

            if (path != PhoneLogin.path(key)) {
                if (path.startsWith("/p/")) {
                    // Only guesses under /p/ count. After more than 40, the server stops itself
                    // from a worker thread.
                    val wrong = synchronized(this) { ++wrongKeys }
                    if (wrong > 40) { log("page too many wrong keys"); stop() }
                }
                val gone = custom?.gone() ?: page(PhoneLogin.Page.GONE, null)
                return send(c, 404, gone)
            }
            if (custom != null) {
                when (method) {
                    "GET" -> return send(c, 200, custom.get(path))
                    "POST" -> {
                        // If the custom handler throws, its GET page is sent instead.
                        val out = runCatching { custom!!.post(path, form) }.getOrElse { custom.get(path) }
                        return send(c, 200, out)
                    }
                }
                return send(c, 405, "?", false)
            }
            // `app=1` marks a submission from the app, which gets a terse reply
            // instead of a page.
            val fromApp = form["app"] == "1"
            // The target stays null unless the local address passes isHomeAddress.
            val target = c.localAddress?.hostAddress
                ?.takeIf { PhoneLogin.isHomeAddress(it) }
                ?.let { PhoneLogin.Target(it, port, key) }
            when (method) {
                "GET" -> return send(c, 200, page(PhoneLogin.Page.ASK, target))
                "POST" -> {
                    val account = when {
                    // A form with `account` carries the account itself; otherwise the
                    // typed address is turned into an auth code and resolved.
                    form.containsKey("account") -> PhoneLogin.cleanAccount(
                        form["account"], form["name"],
                    )
                    else -> Ps5.authCodeFromTyped(form["url"].orEmpty())
                        ?.let { runCatching { resolveCode(it) }.getOrNull() }
                }
                    if (account == null) {
                        log("page bad ${if (fromApp) "account" else "address"}")
                        return if (fromApp) send(c, 400, "BAD", false)
                        else send(c, 200, page(PhoneLogin.Page.BAD, target))
                    }
                    log("page account ${if (fromApp) "from app" else "from address"}")
                    // This runs on the worker thread before the reply is written.
                    onAccount(account)
                    if (fromApp) return send(c, 200, "OK", false)
                    return send(c, 200, page(PhoneLogin.Page.DONE, target))
                }
            }
            send(c, 405, "?", false)
        } catch (_: Throwable) {
        } finally {
            // One request per connection; the socket is always closed afterwards.
            close(c)
        }
    }

    // lang and apkUrl are read again for every page, so the live values apply.
    private fun page(state: PhoneLogin.Page, target: PhoneLogin.Target?): String =
        PhoneLogin.page(lang(), state, key, target, loginUrl, apkUrl())

    private fun send(
        c: java.net.Socket, status: Int, body: String, html: Boolean = true,
    ) = c.getOutputStream().run { write(PhoneLogin.response(status, body, html)); flush() }

    /** Reads the header block up to the blank line, bounded so a hostile client can't balloon it. */
    private fun readHead(input: java.io.InputStream): String? {
        val out = java.io.ByteArrayOutputStream()
        var matched = 0
        while (out.size() < MAX_HEAD) {
            val b = input.read()
            if (b < 0) return null
            out.write(b)
            // This counts how much of CRLFCRLF has matched so far. A stray '\r' restarts the count
            // at 1, so "\r\r\n\r\n" still ends the header.
            matched = when {
                b == END[matched].code -> matched + 1
                b == '\r'.code -> 1
                else -> 0
            }
            // The header is returned without the four-byte terminator. ISO_8859_1 maps each byte
            // to one char, so no byte is ever rejected.
            if (matched == 4) return String(out.toByteArray(), 0, out.size() - 4, Charsets.ISO_8859_1)
        }
        // Also reached when 16384 bytes arrive without a blank line.
        return null // header too large
    }

    private fun readBody(input: java.io.InputStream, len: Int): ByteArray {
        val buf = ByteArray(len)
        var read = 0
        while (read < len) {
            val n = input.read(buf, read, len - read)
            if (n < 0) break
            read += n
        }
        // If the stream ends early, the body is cut to the bytes actually received.
        return buf.copyOf(read)
    }

    companion object {
        private const val END = "\r\n\r\n"
        // Upper bound for the header block.
        private const val MAX_HEAD = 16384
        // Upper bound for the form body.
        private const val MAX_BODY = 65536

        /** A server whose pages all come from [custom]; it never resolves or accepts an account. */
        fun forPage(
            lang: () -> Lang,
            custom: Custom,
            log: (String) -> Unit = {},
            fixedKey: String? = null,
        ): LoginServer = LoginServer(
            lang, "", { "" }, { null }, {}, log, custom, fixedKey,
        )
    }
}
