package cz.cyranix.core

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.security.MessageDigest
import java.util.Base64
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Spojení s aplikací v TV: WebSocket server (RFC 6455, textové rámce JSON) na pevném portu [PORT].
 * Aplikace v TV si zařízení najde v domácí síti a připojí se sama; odsud jdou titulky, vzhled
 * a stav, z TV chodí ohlášení ("hello"), změny vzhledu ("zmen") a záznam ("zaznam").
 * Zápisy do sítě běží na vlastním vlákně, takže se dá posílat i z hlavního vlákna.
 */
class TvSender(private val log: (String) -> Unit) {

    /** Jedna připojená TV; zápisy do ní se střídají pod zámkem. */
    private class Client(val socket: Socket, val address: String) {
        private val out = socket.getOutputStream()
        fun send(opcode: Int, payload: ByteArray): Boolean = synchronized(this) {
            try { out.write(frame(opcode, payload)); out.flush(); true } catch (_: IOException) { false }
        }
        fun close() = try { socket.close() } catch (_: IOException) {}
    }

    @Volatile private var server: ServerSocket? = null
    @Volatile private var writer: ExecutorService? = null
    @Volatile private var stopped = false
    private val clients = CopyOnWriteArrayList<Client>()
    // Naposled poslané nastavení a stav dostane i TV, která se připojí později.
    @Volatile private var settings: String? = null
    @Volatile private var status: String? = null

    val running: Boolean get() = server?.isClosed == false

    /** Počet připojených TV. */
    val connected: Int get() = clients.size

    /** Změna vzhledu požadovaná z TV (volá se na vlákně spojení). */
    @Volatile var onChange: ((TvSettings.Change) -> Unit)? = null

    /** Ohlášení TV (volá se na vlákně spojení). */
    @Volatile var onAnnounce: ((TvAnnounce) -> Unit)? = null

    @JvmName("listenChange")
    fun setOnChange(f: (TvSettings.Change) -> Unit) { onChange = f }

    @JvmName("listenAnnounce")
    fun setOnAnnounce(f: (TvAnnounce) -> Unit) { onAnnounce = f }

    /**
     * Začne naslouchat na [PORT]; false, když port drží jiná aplikace (ss_port). S [asked]
     * (spojení si vyžádal uživatel) se pak zkouší port znovu, dokud se neuvolní nebo nepřijde [stop].
     */
    @Synchronized
    fun start(asked: Boolean = false): Boolean {
        if (running) return true
        stopped = false
        val s = open()
        if (s == null) {
            log("port $PORT busy")
            if (asked) retry()
            return false
        }
        listen(s)
        return true
    }

    @Synchronized
    fun stop() {
        stopped = true
        val s = server ?: return
        server = null
        live.remove(this)
        try { s.close() } catch (_: IOException) {}
        clients.forEach { it.close() }
        clients.clear()
        writer?.shutdown(); writer = null
        log("stop")
    }

    /** Zpráva [TvSettings.message] s aktuálním vzhledem. */
    fun sendSettings(json: String) { settings = json; broadcast(json) }

    /** Zpráva [statusMessage] se stavem. */
    fun sendStatus(json: String) { status = json; broadcast(json) }

    /**
     * Titulek [text]; [look] je vzhled z [TvLook.json] (bez něj TV použije poslední nastavení),
     * [boxes] oblasti k zakrytí {top, bottom, left, right} v poměrných souřadnicích.
     */
    fun show(text: String, look: String? = null, boxes: List<FloatArray>? = null) {
        val s = StringBuilder("{\"typ\":\"titulek\",\"text\":").append(json(text))
        if (look != null) s.append(",\"vzhled\":").append(look)
        if (!boxes.isNullOrEmpty()) s.append(",\"oblasti\":")
            .append(boxes.joinToString(",", "[", "]") { b -> b.joinToString(",", "[", "]") { f(it) } })
        broadcast(s.append('}').toString())
    }

    fun hide() = broadcast("{\"typ\":\"skryj\"}")

    /** Úkol hry; null ho skryje. */
    fun sendObjective(text: String?) = broadcast("{\"typ\":\"ukol\",\"text\":${text?.let(::json)}}")

    /** Popis položky menu; null ho skryje. */
    fun sendMenuDesc(text: String?) = broadcast("{\"typ\":\"popisMenu\",\"text\":${text?.let(::json)}}")

    /** Nápovědy v rohu: JSON od překryvu, null je skryje. */
    fun sendCorner(info: String?) = broadcast("{\"typ\":\"roh\",\"data\":$info}")

    /** Výzvy ve hře: JSON od překryvu, null je skryje. */
    fun sendWorld(world: String?) = broadcast("{\"typ\":\"svet\",\"data\":$world}")

    /** Obrazovka telefonu ve hře (obrázky z TvPhoneImages): JSON od překryvu, null ji skryje. */
    fun sendPhone(msg: String?) = broadcast("{\"typ\":\"telefon\",\"data\":$msg}")

    /** Popisky menu: JSON od překryvu, null je skryje. */
    fun sendMenuLabels(labels: String?) = broadcast("{\"typ\":\"popisky\",\"data\":$labels}")

    private fun open(): ServerSocket? = try {
        ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress(PORT)) }
    } catch (_: IOException) { null }

    private fun retry() = Thread({
        while (!stopped && server == null) {
            try { Thread.sleep(RETRY_MS) } catch (_: InterruptedException) { return@Thread }
            synchronized(this) { if (!stopped && server == null) open()?.let { listen(it) } }
        }
    }, "tp-tv-retry").apply { isDaemon = true }.start()

    private fun listen(s: ServerSocket) {
        server = s
        writer = Executors.newSingleThreadExecutor { r -> Thread(r, "tp-tv-send").apply { isDaemon = true } }
        live.add(this)
        log("listening on port $PORT")
        Thread({
            // The accept timeout doubles as the ping clock; a TV that stops answering pings is
            // dropped by its read timeout.
            try { s.soTimeout = PING_MS } catch (_: IOException) {}
            var pinged = System.currentTimeMillis()
            while (!s.isClosed) {
                try {
                    val c = s.accept()
                    Thread({ serve(c) }, "tp-tv-client").apply { isDaemon = true }.start()
                } catch (_: SocketTimeoutException) {
                } catch (_: IOException) { break }
                val now = System.currentTimeMillis()
                if (now - pinged >= PING_MS) { pinged = now; post(OP_PING, ByteArray(0)) }
            }
        }, "tp-tv").apply { isDaemon = true }.start()
    }

    private fun serve(socket: Socket) {
        val address = socket.inetAddress?.hostAddress ?: "?"
        var client: Client? = null
        try {
            socket.soTimeout = HANDSHAKE_MS
            val input = DataInputStream(BufferedInputStream(socket.getInputStream()))
            val key = handshake(input)
            val out = socket.getOutputStream()
            if (key == null) {
                out.write("HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
                return
            }
            out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n" +
                "Sec-WebSocket-Accept: ${acceptKey(key)}\r\n\r\n").toByteArray())
            out.flush()
            socket.soTimeout = 3 * PING_MS
            val c = Client(socket, address)
            client = c
            clients.add(c)
            if (!running) return
            lastSeen = Seen(address, System.currentTimeMillis(), null)
            log("TV connected $address")
            listOfNotNull(settings, status, support).forEach { c.send(OP_TEXT, it.toByteArray()) }
            while (true) receive(readMessage(input, c) ?: break, address)
        } catch (_: IOException) {
        } catch (e: Exception) {
            log("TV error ${e.javaClass.simpleName}")
        } finally {
            client?.let { if (clients.remove(it)) log("TV disconnected $address") }
            try { socket.close() } catch (_: IOException) {}
        }
    }

    /** Jedna zpráva z TV. */
    private fun receive(text: String, address: String) {
        val o = MiniJson.obj(text)
        when (o?.get("typ")) {
            "hello" -> {
                fun field(k: String) = (o[k] as? String)?.trim()?.take(80)?.ifEmpty { null }
                val a = TvAnnounce(field("platforma"), field("verze"), field("model"),
                    field("system"), field("obrazovka"))
                lastSeen = Seen(address, System.currentTimeMillis(), a)
                log("hello ${a.platform} ${a.version} ${a.model ?: ""}")
                onAnnounce?.invoke(a)
            }
            "zmen" -> TvSettings.parse(text)
                ?.let { ch -> log("change $ch"); onChange?.invoke(ch) }
                ?: log("bad change")
            "zaznam" -> TvLog.parse(text)?.let(TvLog::add)
            else -> log("unknown message ${text.take(60)}")
        }
    }

    /** Celá textová zpráva (i poskládaná z pokračovacích rámců); null = konec spojení. */
    private fun readMessage(input: DataInputStream, c: Client): String? {
        val text = ByteArrayOutputStream()
        while (true) {
            val b0 = input.readUnsignedByte()
            val b1 = input.readUnsignedByte()
            val len = when (val n = b1 and 0x7F) {
                126 -> input.readUnsignedShort().toLong()
                127 -> input.readLong()
                else -> n.toLong()
            }
            if (len < 0 || len > MAX_MESSAGE - text.size()) return null
            val mask = if ((b1 and 0x80) != 0) ByteArray(4).also { input.readFully(it) } else null
            val data = ByteArray(len.toInt()).also { input.readFully(it) }
            if (mask != null) for (i in data.indices) data[i] = (data[i].toInt() xor mask[i % 4].toInt()).toByte()
            when (b0 and 0x0F) {
                OP_CLOSE -> { c.send(OP_CLOSE, data.copyOf(minOf(2, data.size))); return null }
                OP_PING -> c.send(OP_PONG, data)
                OP_PONG -> {}
                else -> {
                    text.write(data)
                    if ((b0 and 0x80) != 0) return text.toString(Charsets.UTF_8.name())
                }
            }
        }
    }

    private fun broadcast(msg: String) = post(OP_TEXT, msg.toByteArray(Charsets.UTF_8))

    private fun post(opcode: Int, payload: ByteArray) {
        val w = writer ?: return
        try {
            w.execute {
                for (c in clients) if (!c.send(opcode, payload)) { clients.remove(c); c.close() }
            }
        } catch (_: Exception) { /* stopped meanwhile */ }
    }

    /** Naposled viděná TV: adresa, čas a její ohlášení (null, dokud neposlala "hello"). */
    data class Seen(val address: String, val at: Long, val announce: TvAnnounce?)

    companion object {
        /** Port, na kterém aplikace v TV hledá toto zařízení. */
        const val PORT = 8790
        private const val PING_MS = 15_000
        private const val HANDSHAKE_MS = 8_000
        private const val RETRY_MS = 2_000L
        private const val MAX_MESSAGE = 256 * 1024
        private const val MAX_HEAD = 8 * 1024
        private const val OP_TEXT = 1
        private const val OP_CLOSE = 8
        private const val OP_PING = 9
        private const val OP_PONG = 10
        private const val GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11"

        /** Běžící spojení, kterým jde i [setSupport]. */
        private val live = CopyOnWriteArraySet<TvSender>()
        @Volatile private var support: String? = null

        /** Naposled připojená TV ze všech spojení. */
        @Volatile var lastSeen: Seen? = null
            private set

        /** Je verze [version] aspoň [min]? Nesrovnatelná verze = ne. */
        fun atLeast(version: String, min: String): Boolean = (TvUpdate.compare(version, min) ?: -1) >= 0

        /** Zpráva se stavovými řádky (barva "ok"/"info"/"pozor", text). */
        fun statusMessage(rows: List<Pair<String, String>>): String =
            rows.joinToString(",", "{\"typ\":\"stav\",\"radky\":[", "]}") { (color, text) ->
                "{\"barva\":${json(color)},\"text\":${json(text)}}"
            }

        /** Zpráva s QR kódem podpory jako data URI. */
        fun supportMessage(dataUri: String): String = "{\"typ\":\"podpora\",\"qr\":${json(dataUri)}}"

        /** Zpráva podpory pro všechny TV, i ty, které se připojí později. */
        fun setSupport(msg: String) {
            support = msg
            live.forEach { it.broadcast(msg) }
        }

        /** Řetězec jako JSON literál v uvozovkách. */
        fun json(s: String): String = RemoteSetup.json(s)

        private fun f(v: Float) = "%.4f".format(Locale.ROOT, v)

        /** Klíč Sec-WebSocket-Key z požadavku GET s Upgrade: websocket, jinak null. */
        private fun handshake(input: InputStream): String? {
            val head = StringBuilder()
            while (!head.endsWith("\r\n\r\n")) {
                val b = input.read()
                if (b < 0 || head.length >= MAX_HEAD) return null
                head.append(b.toChar())
            }
            val lines = head.split("\r\n")
            if (!lines[0].startsWith("GET ")) return null
            val headers = lines.drop(1).filter { ':' in it }
                .associate { it.substringBefore(':').trim().lowercase(Locale.ROOT) to it.substringAfter(':').trim() }
            if (!headers["upgrade"].equals("websocket", ignoreCase = true)) return null
            return headers["sec-websocket-key"]?.ifEmpty { null }
        }

        private fun acceptKey(key: String): String = Base64.getEncoder().encodeToString(
            MessageDigest.getInstance("SHA-1").digest((key + GUID).toByteArray(Charsets.ISO_8859_1)))

        private fun frame(opcode: Int, payload: ByteArray): ByteArray {
            val n = payload.size
            val head = when {
                n < 126 -> byteArrayOf((0x80 or opcode).toByte(), n.toByte())
                n < 65536 -> byteArrayOf((0x80 or opcode).toByte(), 126, (n shr 8).toByte(), n.toByte())
                else -> ByteArray(10).also { h ->
                    h[0] = (0x80 or opcode).toByte(); h[1] = 127
                    for (i in 0 until 8) h[2 + i] = (n.toLong() shr (56 - 8 * i)).toByte()
                }
            }
            return head + payload
        }
    }
}
