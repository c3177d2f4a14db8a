// Stand-in for the TV receiver app (the web app on an LG webOS or Samsung Tizen TV): connects to the
// phone's/box's TvSender over WebSocket on loopback, announces itself ("hello" with platform, version,
// model), prints every message it receives, answers pings, and sends settings changes ("zmen") and log
// lines ("zaznam"). Runs as a program (main, commands typed on stdin) or as a class from tests.
package standin

import cz.cyranix.core.MiniJson
import cz.cyranix.core.TvSender
import java.io.DataInputStream
import java.io.IOException
import java.net.Socket
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class TvReceiverStandIn(
    val platform: String,
    val version: String?,
    val model: String?,
    val system: String? = null,
    val host: String = "127.0.0.1",
    val port: Int = TvSender.PORT,
    private val print: Boolean = false,
) {
    /** Every text message received, in order. */
    val received: MutableList<String> = CopyOnWriteArrayList()
    private val inbox = LinkedBlockingQueue<String>()
    private var socket: Socket? = null
    @Volatile var open = false
        private set

    /** Opens the WebSocket (checks the server's accept key) and starts reading. */
    fun connect(): TvReceiverStandIn {
        val s = Socket(host, port)
        val key = Base64.getEncoder().encodeToString(ByteArray(16).also { SecureRandom().nextBytes(it) })
        s.getOutputStream().write(("GET / HTTP/1.1\r\nHost: $host:$port\r\nUpgrade: websocket\r\n" +
            "Connection: Upgrade\r\nSec-WebSocket-Key: $key\r\nSec-WebSocket-Version: 13\r\n\r\n").toByteArray())
        val input = DataInputStream(s.getInputStream())
        val head = StringBuilder()
        while (!head.endsWith("\r\n\r\n")) head.append(input.readUnsignedByte().toChar())
        val accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
            .digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").toByteArray()))
        if (!head.startsWith("HTTP/1.1 101") || "Sec-WebSocket-Accept: $accept\r\n" !in head) {
            s.close(); throw IOException("no WebSocket: ${head.lineSequence().first()}")
        }
        socket = s; open = true
        say("connected to $host:$port")
        Thread({ read(input) }, "tv-standin").apply { isDaemon = true }.start()
        return this
    }

    /** Announces this TV as the receiver app does after connecting. */
    fun hello() = send("{\"typ\":\"hello\",\"platforma\":${q(platform)},\"verze\":${q(version)}," +
        "\"model\":${q(model)},\"system\":${q(system)}}")

    /** A settings change made on the TV: [key] as in TvSettings ("pruhlednost", "poloha"…), [value] Int, Boolean or String. */
    fun change(key: String, value: Any) =
        send("{\"typ\":\"zmen\",\"klic\":${q(key)},\"hodnota\":${if (value is String) q(value) else value}}")

    /** Log lines of the TV app. */
    fun log(vararg lines: String) = send(lines.joinToString(",", "{\"typ\":\"zaznam\",\"radky\":[", "]}") { q(it) })

    /** Next received message of type [typ] (earlier ones of other types are skipped), parsed; fails after [ms]. */
    fun next(typ: String, ms: Long = 5000): Map<String, Any?> {
        val until = System.currentTimeMillis() + ms
        while (true) {
            val left = until - System.currentTimeMillis()
            val m = (if (left > 0) inbox.poll(left, TimeUnit.MILLISECONDS) else null)
                ?: throw AssertionError("TV got no \"$typ\" message; got: $received")
            MiniJson.obj(m)?.takeIf { it["typ"] == typ }?.let { return it }
        }
    }

    fun close() {
        if (open) try { frame(8, byteArrayOf(0x03, 0xE8.toByte())) } catch (_: IOException) {}
        open = false
        try { socket?.close() } catch (_: IOException) {}
    }

    fun send(text: String) { say(">> $text"); frame(1, text.toByteArray()) }

    private fun read(input: DataInputStream) {
        val text = java.io.ByteArrayOutputStream()
        try {
            while (true) {
                val b0 = input.readUnsignedByte()
                val b1 = input.readUnsignedByte()
                val len = when (val n = b1 and 0x7F) { 126 -> input.readUnsignedShort().toLong(); 127 -> input.readLong(); else -> n.toLong() }
                val data = ByteArray(len.toInt()).also { input.readFully(it) }
                when (b0 and 0x0F) {
                    8 -> { if (open) frame(8, data); break }
                    9 -> frame(10, data)
                    10 -> {}
                    else -> {
                        text.write(data)
                        if ((b0 and 0x80) != 0) {
                            val m = text.toString(Charsets.UTF_8.name()); text.reset()
                            received.add(m); inbox.add(m); say("<< $m")
                        }
                    }
                }
            }
        } catch (_: IOException) {
        } finally {
            open = false
            try { socket?.close() } catch (_: IOException) {}
            say("disconnected")
        }
    }

    /** One masked frame, as a client sends it. */
    @Synchronized private fun frame(opcode: Int, payload: ByteArray) {
        val out = socket?.getOutputStream() ?: throw IOException("not connected")
        val n = payload.size
        val mask = ByteArray(4).also { SecureRandom().nextBytes(it) }
        val head = when {
            n < 126 -> byteArrayOf((0x80 or opcode).toByte(), (0x80 or n).toByte())
            n < 65536 -> byteArrayOf((0x80 or opcode).toByte(), 0xFE.toByte(), (n shr 8).toByte(), n.toByte())
            else -> byteArrayOf((0x80 or opcode).toByte(), 0xFF.toByte()) + ByteArray(8) { (n.toLong() shr (56 - 8 * it)).toByte() }
        }
        out.write(head + mask + ByteArray(n) { (payload[it].toInt() xor mask[it % 4].toInt()).toByte() })
        out.flush()
    }

    private fun say(s: String) { if (print) println(s) }

    private fun q(s: String?): String = s?.let { TvSender.json(it) } ?: "null"
}

/**
 * `--host=127.0.0.1 --port=8790 --platform=tizen --version=1.0.0 --model=QE55Q80 --system=…`;
 * then on stdin: `zmen KEY VALUE` (e.g. `zmen pruhlednost 60`, `zmen poloha nahore`), `zaznam TEXT`,
 * `hello`, `konec` (or end of input).
 */
fun main(args: Array<String>) {
    val o = args.filter { it.startsWith("--") }.associate { it.removePrefix("--").substringBefore('=') to it.substringAfter('=', "") }
    val tv = TvReceiverStandIn(o["platform"] ?: "webos", o["version"] ?: "1.0.0", o["model"], o["system"],
        o["host"] ?: "127.0.0.1", o["port"]?.toInt() ?: TvSender.PORT, print = true)
    try { tv.connect() } catch (e: IOException) { println("no TvSender at ${tv.host}:${tv.port} ($e)"); return }
    tv.hello()
    while (tv.open) {
        val line = readLine()?.trim() ?: break
        val cmd = line.substringBefore(' ')
        val rest = line.substringAfter(' ', "").trim()
        when (cmd) {
            "zmen" -> {
                val v = rest.substringAfter(' ', "")
                tv.change(rest.substringBefore(' '), v.toIntOrNull() ?: v.toBooleanStrictOrNull() ?: v)
            }
            "zaznam" -> tv.log(rest)
            "hello" -> tv.hello()
            "konec", "quit" -> break
            "" -> {}
            else -> println("? zmen KEY VALUE | zaznam TEXT | hello | konec")
        }
    }
    tv.close()
}
