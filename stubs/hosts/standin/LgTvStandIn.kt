// Stand-in for an LG webOS TV in developer mode, on loopback: the key server (port 9991, GET /webos_rsa
// serves the TV's SSH private key encrypted with the Passphrase the TV shows), the developer SSH/SFTP
// server (port 9922, user "prisoner", only that key; Apache MINA sshd does the protocol) over a small
// TV file system in a temporary folder, the luna-send commands the installer runs (appInstallService
// unpacks the uploaded .ipk into the apps folder, applicationManager launches an installed app) and
// the webOS port 3000 that tells the TV is there. What reached it is kept in [installs] and [launches].
package standin

import com.jcraft.jsch.JSch
import com.jcraft.jsch.KeyPair as JschKeyPair
import com.sun.net.httpserver.HttpServer
import cz.cyranix.core.MiniJson
import org.apache.sshd.common.util.buffer.ByteArrayBuffer
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory
import org.apache.sshd.server.Environment
import org.apache.sshd.server.ExitCallback
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.channel.ChannelSession
import org.apache.sshd.server.command.Command
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider
import org.apache.sshd.sftp.server.SftpSubsystemFactory
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.security.SecureRandom
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.GZIPInputStream
import kotlin.concurrent.thread

class LgTvStandIn(
    /** The developer-mode session token the TV holds (see [LgDevSiteStandIn.session]). */
    val token: String,
    /** The Passphrase shown on the TV's developer-mode screen. */
    val passphrase: String = (1..6).map { "0123456789ABCDEF"[SecureRandom().nextInt(16)] }.joinToString(""),
) {
    /** The TV's file system, "/" of the SSH user. */
    val root: File = Files.createTempDirectory("lgtv").toFile()
    /** Package ids installed through luna, in order. */
    val installs: MutableList<String> = CopyOnWriteArrayList()
    /** App ids launched through luna, in order. */
    val launches: MutableList<String> = CopyOnWriteArrayList()

    /** The TV's SSH key pair (made when developer mode is switched on). */
    private val key = JschKeyPair.genKeyPair(JSch(), JschKeyPair.RSA, 2048)
    private var keyServer: HttpServer? = null
    private var ssh: SshServer? = null
    private var webos: ServerSocket? = null

    /** A file on the TV by its absolute path. */
    fun file(path: String) = File(root, path.removePrefix("/"))

    fun start(): LgTvStandIn {
        file("/media/developer/temp").mkdirs()
        file("/media/developer/apps/usr/palm/applications").mkdirs()
        file(SESSION).apply { parentFile.mkdirs(); writeText(token) }
        val loop = InetAddress.getLoopbackAddress()

        // The key server: the private key in the traditional PEM form, encrypted with the Passphrase.
        val encrypted = ByteArrayOutputStream().also { key.writePrivateKey(it, passphrase.toByteArray()) }.toByteArray()
        val authorized = key.publicKeyBlob
        keyServer = HttpServer.create(InetSocketAddress(loop, 9991), 0).apply {
            createContext("/") { ex ->
                val found = ex.requestURI.path == "/webos_rsa"
                val body = if (found) encrypted else "Not Found".toByteArray()
                ex.sendResponseHeaders(if (found) 200 else 404, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            start()
        }

        ssh = SshServer.setUpDefaultServer().apply {
            host = loop.hostAddress
            port = 9922
            keyPairProvider = SimpleGeneratorHostKeyProvider()
            publickeyAuthenticator = org.apache.sshd.server.auth.pubkey.PublickeyAuthenticator { user, offered, _ ->
                user == "prisoner" && ByteArrayBuffer().apply { putRawPublicKey(offered) }.compactData.contentEquals(authorized)
            }
            passwordAuthenticator = null
            keyboardInteractiveAuthenticator = null
            fileSystemFactory = VirtualFileSystemFactory(root.toPath())
            subsystemFactories = listOf(SftpSubsystemFactory())
            setCommandFactory { _, line -> Shell(line) }
            start()
        }

        webos = ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress(loop, 3000)) }
        thread(isDaemon = true, name = "lgtv-webos") {
            while (true) runCatching { webos!!.accept().close() }.onFailure { if (webos?.isClosed != false) return@thread }
        }
        return this
    }

    fun stop() {
        runCatching { keyServer?.stop(0) }
        runCatching { ssh?.stop(true) }
        runCatching { webos?.close() }
        root.deleteRecursively()
    }

    /** One command run over SSH exec; only luna-send-pub is on this TV's path. */
    private inner class Shell(private val line: String) : Command {
        private lateinit var out: OutputStream
        private lateinit var err: OutputStream
        private lateinit var exit: ExitCallback
        override fun setInputStream(input: InputStream) = Unit
        override fun setOutputStream(o: OutputStream) { out = o }
        override fun setErrorStream(e: OutputStream) { err = e }
        override fun setExitCallback(c: ExitCallback) { exit = c }
        override fun destroy(channel: ChannelSession) = Unit
        override fun start(channel: ChannelSession, env: Environment) {
            thread(isDaemon = true, name = "lgtv-exec") {
                val code = try {
                    run(words(line))
                } catch (e: Exception) {
                    err.write("${e.message}\n".toByteArray()); 1
                }
                out.flush(); err.flush()
                exit.onExit(code)
            }
        }

        private fun say(json: String) { out.write((json + "\n").toByteArray()); out.flush() }

        private fun run(w: List<String>): Int {
            if (w.firstOrNull() != "/usr/bin/luna-send-pub") {
                err.write("sh: ${w.firstOrNull()}: not found\n".toByteArray()); return 127
            }
            val uri = w.firstOrNull { it.startsWith("luna://") } ?: return 1
            val payload = MiniJson.obj(w.last()) ?: return 1
            when (uri) {
                "luna://com.webos.appInstallService/dev/install" -> install(payload["id"] as? String, payload["ipkUrl"] as? String)
                "luna://com.webos.applicationManager/launch" -> {
                    val id = payload["id"] as? String
                    if (id != null && file("$APPS/$id/appinfo.json").isFile) {
                        launches += id
                        say("{\"returnValue\":true,\"processId\":\"${1000 + launches.size}\"}")
                    } else say("{\"returnValue\":false,\"errorCode\":-101,\"errorText\":\"\\\"$id\\\" was not found\"}")
                }
                else -> say("{\"returnValue\":false,\"errorCode\":-1,\"errorText\":\"Unknown method\"}")
            }
            return 0
        }

        /** Unpacks the .ipk (ar: debian-binary, control.tar.gz, data.tar.gz) into the apps folder. */
        private fun install(id: String?, ipkUrl: String?) {
            say("{\"returnValue\":true,\"subscribed\":true}")
            val problem = runCatching {
                val ipk = file(ipkUrl ?: error("no ipkUrl")).readBytes()
                val members = ar(ipk)
                val control = untar(members["control.tar.gz"] ?: error("no control"))["control"]!!.decodeToString()
                require(Regex("(?m)^Package: (.+)$").find(control)?.groupValues?.get(1) == id) { "package id differs" }
                say("{\"details\":{\"id\":\"$id\",\"state\":\"installing\"},\"returnValue\":true,\"subscribed\":true}")
                for ((name, data) in untar(members["data.tar.gz"] ?: error("no data"))) {
                    file("/media/developer/apps/$name").apply { parentFile.mkdirs(); writeBytes(data) }
                }
            }.exceptionOrNull()
            if (problem == null) {
                installs += id!!
                say("{\"details\":{\"id\":\"$id\",\"state\":\"installed\"},\"returnValue\":true,\"subscribed\":true}")
            } else {
                say("{\"details\":{\"id\":\"$id\",\"state\":\"install failed\",\"errorCode\":-5," +
                    "\"reason\":\"${problem.message}\"},\"returnValue\":true,\"subscribed\":true}")
            }
        }
    }

    companion object {
        const val SESSION = "/var/luna/preferences/devmode_enabled"
        const val APPS = "/media/developer/apps/usr/palm/applications"

        /** Words of a shell line; single quotes keep their content as it is. */
        fun words(line: String): List<String> {
            val list = ArrayList<String>()
            val word = StringBuilder()
            var quoted = false
            var any = false
            for (c in line) when {
                c == '\'' -> { quoted = !quoted; any = true }
                c == ' ' && !quoted -> { if (any) list += word.toString(); word.setLength(0); any = false }
                else -> { word.append(c); any = true }
            }
            if (any) list += word.toString()
            return list
        }

        /** Members of an ar archive by name. */
        fun ar(data: ByteArray): Map<String, ByteArray> {
            require(String(data, 0, 8, Charsets.US_ASCII) == "!<arch>\n") { "not an ar archive" }
            val members = LinkedHashMap<String, ByteArray>()
            var pos = 8
            while (pos + 60 <= data.size) {
                val head = String(data, pos, 60, Charsets.US_ASCII)
                val size = head.substring(48, 58).trim().toInt()
                members[head.substring(0, 16).trim().removeSuffix("/")] = data.copyOfRange(pos + 60, pos + 60 + size)
                pos += 60 + size + size % 2
            }
            return members
        }

        /** Regular files of a gzipped tar by path (leading "./" dropped). */
        fun untar(gz: ByteArray): Map<String, ByteArray> {
            val tar = GZIPInputStream(ByteArrayInputStream(gz)).readBytes()
            val files = LinkedHashMap<String, ByteArray>()
            var pos = 0
            while (pos + 512 <= tar.size && tar[pos].toInt() != 0) {
                fun text(at: Int, n: Int) = String(tar, pos + at, n, Charsets.US_ASCII).substringBefore('\u0000').trim()
                val prefix = text(345, 155)
                val name = ((if (prefix.isEmpty()) "" else "$prefix/") + text(0, 100)).removePrefix("./")
                val size = text(124, 12).ifEmpty { "0" }.toInt(8)
                val type = tar[pos + 156].toInt().toChar()
                if (type == '0' || type == '\u0000') files[name] = tar.copyOfRange(pos + 512, pos + 512 + size)
                pos += 512 + (size + 511) / 512 * 512
            }
            return files
        }
    }
}
