// Stand-in for an Android TV with network debugging on, on loopback: an adbd that speaks the ADB wire
// protocol (CNXN, AUTH, OPEN, WRTE, OKAY, CLSE) on port 5555 as far as an ADB client uses it here. A
// key it does not know is refused until the allow prompt is answered ([allow] = what the user taps;
// [prompts] counts the prompts shown). It runs "shell,v2,raw:" lines (echo, getprop, dumpsys package,
// am start) and "exec:cmd package install -S <size>" (reads the APK's binary manifest for package,
// versionCode, versionName and activities). The Cast port 8009 tells the TV is there.
package standin

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.EOFException
import java.io.OutputStream
import java.math.BigInteger
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyFactory
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.RSAPublicKeySpec
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.ZipInputStream
import kotlin.concurrent.thread

class AndroidTvStandIn(
    val props: Map<String, String> = mapOf("ro.product.manufacturer" to "Acme", "ro.product.model" to "Acme TV-55"),
) {
    /** An installed package. */
    class App(val pkg: String, val code: Long, val name: String?, val activities: Set<String>)

    /** A launch through `am start`: component and string extras. */
    class Launch(val component: String, val extras: Map<String, String>)

    /** What the user taps on the TV's "Allow USB debugging?" prompt. */
    @Volatile var allow = true
    val prompts = AtomicInteger()
    val installed = ConcurrentHashMap<String, App>()
    val launches: MutableList<Launch> = CopyOnWriteArrayList()
    private val trusted: MutableList<PublicKey> = CopyOnWriteArrayList()
    private val servers = ArrayList<ServerSocket>()

    fun start(): AndroidTvStandIn {
        listen(5555) { s -> thread(isDaemon = true, name = "atv-adb") { runCatching { Conn(s).run() }; s.close() } }
        // Each connection here is closed at once, with no protocol spoken. A Cast device speaks
        // TLS on this port.
        listen(8009) { it.close() }
        return this
    }

    fun stop() = servers.forEach { runCatching { it.close() } }

    private fun listen(port: Int, take: (Socket) -> Unit) {
        val server = ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress(InetAddress.getLoopbackAddress(), port)) }
        servers += server
        thread(isDaemon = true, name = "atv-$port") { while (!server.isClosed) runCatching { take(server.accept()) } }
    }

    private class Msg(val cmd: Int, val a0: Int, val a1: Int, val data: ByteArray) {
        operator fun component1() = cmd; operator fun component2() = a0
        operator fun component3() = a1; operator fun component4() = data
    }

    /** One ADB connection. */
    private inner class Conn(private val socket: Socket) {
        private val input = DataInputStream(socket.getInputStream().buffered())
        private val out: OutputStream = socket.getOutputStream()
        private val streams = ConcurrentHashMap<Int, LinkedBlockingQueue<ByteArray>>()
        private val ids = AtomicInteger(1)
        private var token = ByteArray(0)

        fun run() {
            if (read().cmd != CNXN) return
            challenge()
            while (true) {
                val (c, a0, a1, data) = read()
                when (c) {
                    AUTH -> when (a0) {
                        2 -> if (trusted.any { signedBy(it, data) }) connected() else challenge()
                        3 -> {
                            prompts.incrementAndGet()
                            val key = adbKey(String(data, Charsets.US_ASCII).trimEnd('\u0000').substringBefore(' '))
                            if (allow) { trusted += key; connected() } else challenge()
                        }
                    }
                    OPEN -> {
                        val id = ids.getAndIncrement()
                        val queue = LinkedBlockingQueue<ByteArray>()
                        streams[id] = queue
                        send(OKAY, id, a0)
                        val dest = String(data, Charsets.UTF_8).trimEnd('\u0000')
                        thread(isDaemon = true, name = "atv-svc") {
                            runCatching { service(dest, { send(WRTE, id, a0, it) }, queue) }
                            if (streams.remove(id) != null) send(CLSE, id, a0)
                        }
                    }
                    WRTE -> { streams[a1]?.put(data); send(OKAY, a1, a0) }
                    CLSE -> streams.remove(a1)?.put(ByteArray(0))
                }
            }
        }

        private fun challenge() {
            token = ByteArray(20).also { SecureRandom().nextBytes(it) }
            send(AUTH, 1, 0, token)
        }

        private fun connected() {
            val banner = "device::" + props.entries.joinToString("") { "${it.key}=${it.value};" } + "features=shell_v2,cmd"
            send(CNXN, 0x01000000, MAX_DATA, banner.toByteArray())
        }

        /** A PKCS#1 v1.5 signature of the SHA-1 DigestInfo holding the token, as ADB clients sign. */
        private fun signedBy(key: PublicKey, sig: ByteArray) = runCatching {
            Signature.getInstance("NONEwithRSA").run { initVerify(key); update(SHA1_INFO + token); verify(sig) }
        }.getOrDefault(false)

        private fun read(): Msg {
            val head = ByteArray(24).also { input.readFully(it) }
            val b = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN)
            val cmd = b.int; val a0 = b.int; val a1 = b.int; val len = b.int
            if (len > MAX_DATA) throw EOFException("payload too long")
            return Msg(cmd, a0, a1, ByteArray(len).also { input.readFully(it) })
        }

        @Synchronized private fun send(cmd: Int, a0: Int, a1: Int, data: ByteArray = ByteArray(0)) {
            val b = ByteBuffer.allocate(24 + data.size).order(ByteOrder.LITTLE_ENDIAN)
            b.putInt(cmd).putInt(a0).putInt(a1).putInt(data.size).putInt(data.sumOf { it.toInt() and 255 }).putInt(cmd.inv()).put(data)
            out.write(b.array()); out.flush()
        }
    }

    /** Runs one service; [write] sends to the client, [inbox] holds what it sent (empty array = closed). */
    private fun service(dest: String, write: (ByteArray) -> Unit, inbox: LinkedBlockingQueue<ByteArray>) {
        when {
            dest.startsWith("shell,v2,raw:") -> {
                val o = ByteArrayOutputStream(); val e = ByteArrayOutputStream()
                val code = shell(dest.substringAfter(':'), o, e)
                fun packet(id: Int, d: ByteArray) = write(ByteBuffer.allocate(5 + d.size).order(ByteOrder.LITTLE_ENDIAN).put(id.toByte()).putInt(d.size).put(d).array())
                if (o.size() > 0) packet(1, o.toByteArray())
                if (e.size() > 0) packet(2, e.toByteArray())
                packet(3, byteArrayOf(code.toByte()))
            }
            dest.startsWith("exec:cmd package install ") -> {
                val args = dest.substringAfter("install ").split(' ')
                val size = args[args.indexOf("-S") + 1].toLong()
                val apk = ByteArrayOutputStream()
                while (apk.size() < size) apk.write(inbox.take().takeIf { it.isNotEmpty() } ?: break)
                write((install(apk.toByteArray(), "-r" in args) + "\n").toByteArray())
            }
            else -> write("unknown service\n".toByteArray())
        }
    }

    private fun install(apk: ByteArray, replace: Boolean): String {
        val app = runCatching { manifest(apk) }.getOrNull() ?: return "Failure [INSTALL_PARSE_FAILED_NOT_APK: no manifest]"
        val old = installed[app.pkg]
        // Without -r an existing package is refused here. Current Android's package installer
        // replaces by default and refuses only when given -R.
        if (old != null && !replace) return "Failure [INSTALL_FAILED_ALREADY_EXISTS]"
        if (old != null && old.code > app.code) return "Failure [INSTALL_FAILED_VERSION_DOWNGRADE]"
        installed[app.pkg] = app
        return "Success"
    }

    private fun shell(line: String, o: OutputStream, e: OutputStream): Int {
        val w = LgTvStandIn.words(line)
        fun say(s: String) = o.write((s + "\n").toByteArray())
        when (w.firstOrNull()) {
            "echo" -> say(w.drop(1).joinToString(" "))
            "getprop" -> say(props[w.getOrNull(1)].orEmpty())
            "dumpsys" -> if (w.getOrNull(1) == "package") installed[w.getOrNull(2)]?.let {
                // userId, minSdk and targetSdk are fixed values here, whatever the installed APK
                // declares. Real dumpsys reports the package's own values.
                say("Packages:\n  Package [${it.pkg}] (${Integer.toHexString(it.hashCode())}):\n    userId=10100\n" +
                    "    versionCode=${it.code} minSdk=26 targetSdk=35\n    versionName=${it.name}")
            }
            "am" -> {
                val component = w.getOrNull(w.indexOf("-n") + 1) ?: return 1
                val pkg = component.substringBefore('/')
                val cls = component.substringAfter('/').let { if (it.startsWith(".")) pkg + it else it }
                if (w.getOrNull(1) != "start" || installed[pkg]?.activities?.contains(cls) != true) {
                    e.write("Error: Activity class {$pkg/$cls} does not exist.\n".toByteArray()); return 1
                }
                val extras = HashMap<String, String>()
                // Only --es string extras are recorded. Other am extra options, such as --ei for
                // integers, are not parsed and go unrecorded.
                w.forEachIndexed { i, s -> if (s == "--es") extras[w[i + 1]] = w[i + 2] }
                launches += Launch(component, extras)
                say("Starting: Intent { cmp=$component${if (extras.isEmpty()) "" else " (has extras)"} }")
            }
            else -> { e.write("/system/bin/sh: ${w.firstOrNull()}: inaccessible or not found\n".toByteArray()); return 127 }
        }
        return 0
    }

    companion object {
        const val CNXN = 0x4e584e43; const val AUTH = 0x48545541; const val OPEN = 0x4e45504f
        const val OKAY = 0x59414b4f; const val CLSE = 0x45534c43; const val WRTE = 0x45545257
        const val MAX_DATA = 256 * 1024
        private val SHA1_INFO = byteArrayOf(0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14)

        /** An ADB public key (base64 of: word count, n0inv, modulus, rr, exponent; little-endian). */
        fun adbKey(text: String): PublicKey {
            val b = ByteBuffer.wrap(Base64.getDecoder().decode(text)).order(ByteOrder.LITTLE_ENDIAN)
            val words = b.int; b.int
            val modulus = ByteArray(words * 4).also { b.get(it) }.reversedArray()
            b.position(b.position() + words * 4)
            return KeyFactory.getInstance("RSA").generatePublic(RSAPublicKeySpec(BigInteger(1, modulus), BigInteger.valueOf(b.int.toLong())))
        }

        /** Package, versionCode, versionName and activities from an APK's binary AndroidManifest.xml. */
        fun manifest(apk: ByteArray): App {
            var xml: ByteArray? = null
            ZipInputStream(apk.inputStream()).use { z ->
                while (true) { val e = z.nextEntry ?: break; if (e.name == "AndroidManifest.xml") xml = z.readBytes() }
            }
            val b = ByteBuffer.wrap(xml!!).order(ByteOrder.LITTLE_ENDIAN)
            var strings = emptyList<String>()
            var pkg: String? = null; var code: Long? = null; var name: String? = null
            val activities = HashSet<String>()
            var pos = 8
            while (pos < b.limit()) {
                val type = b.getShort(pos).toInt() and 0xffff; val head = b.getShort(pos + 2).toInt(); val size = b.getInt(pos + 4)
                if (type == 0x0001) strings = pool(b, pos)
                if (type == 0x0102) {
                    val tag = strings[b.getInt(pos + 20)]
                    val count = b.getShort(pos + 28).toInt()
                    val attrs = (0 until count).associate { i ->
                        val a = pos + head + 20 + i * 20
                        val raw = b.getInt(a + 8); val dataType = b.get(a + 15).toInt(); val data = b.getInt(a + 16)
                        strings[b.getInt(a + 4)] to when {
                            raw >= 0 -> strings[raw]
                            dataType == 0x03 -> strings[data]
                            else -> data.toString()
                        }
                    }
                    if (tag == "manifest") { pkg = attrs["package"]; code = attrs["versionCode"]?.toLong(); name = attrs["versionName"] }
                    if (tag == "activity" || tag == "activity-alias") attrs["name"]?.let { activities += if (it.startsWith(".")) pkg + it else it }
                }
                pos += size
            }
            return App(pkg!!, code!!, name, activities)
        }

        private fun pool(b: ByteBuffer, at: Int): List<String> {
            val count = b.getInt(at + 8); val utf8 = b.getInt(at + 16) and 0x100 != 0; val start = at + b.getInt(at + 20)
            return (0 until count).map { i ->
                var p = start + b.getInt(at + b.getShort(at + 2) + i * 4)
                if (utf8) {
                    fun len(): Int { val x = b.get(p++).toInt() and 255; return if (x and 0x80 != 0) ((x and 0x7f) shl 8) or (b.get(p++).toInt() and 255) else x }
                    len(); val n = len()
                    String(ByteArray(n) { b.get(p + it) }, Charsets.UTF_8)
                } else {
                    var n = b.getShort(p).toInt() and 0xffff; p += 2
                    if (n and 0x8000 != 0) { n = ((n and 0x7fff) shl 16) or (b.getShort(p).toInt() and 0xffff); p += 2 }
                    String(CharArray(n) { b.getChar(p + it * 2) })
                }
            }
        }
    }
}
