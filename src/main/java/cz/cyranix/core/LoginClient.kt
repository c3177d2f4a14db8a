package cz.cyranix.core

import java.net.InetSocketAddress
import java.net.Socket
import kotlin.text.Charsets

/**
 * The hand-off sender of the paired phone: connects to the car's receiver and
 * posts one login. Stateless — the target and the account are passed in.
 *
 * [send] reports three outcomes: [Result.OK] (an HTTP 200 with an empty or "OK" body),
 * [Result.REFUSED] (any other answer), [Result.UNREACHABLE] (connection error,
 * timeout or any other failure).
 */
object LoginClient {

    enum class Result { OK, REFUSED, UNREACHABLE }

    /** Sends [a] to [t] (PhoneLogin.Target: host, port, key). */
    fun send(t: PhoneLogin.Target, a: PhoneLogin.Account, timeoutMs: Int = 6000): Result =
        try {
            val (status, body) = request(
                t.host, t.port, "POST", PhoneLogin.path(t.key),
                PhoneLogin.form(mapOf("account" to a.id, "name" to a.name, "app" to "1")), timeoutMs)
            if (status == 200 && body.trim().let { it.isEmpty() || it == "OK" }) Result.OK else Result.REFUSED
        } catch (e: Throwable) {
            Result.UNREACHABLE
        }

    /**
     * An HTTP/1.1 request (Connection: close — the answer is read to the end
     * of the stream). Returns (status code, response body); the status is 0 if
     * it cannot be parsed and the body is empty if there is no header end.
     * Throws on network problems.
     */
    fun request(
        host: String, port: Int, method: String, path: String,
        body: String = "", timeoutMs: Int = 6000,
    ): Pair<Int, String> {
        Socket().use { sock ->
            sock.connect(InetSocketAddress(host, port), timeoutMs)
            sock.soTimeout = timeoutMs
            val bodyBytes = body.toByteArray(Charsets.UTF_8)
            val head = buildString {
                append("$method $path HTTP/1.1\r\n")
                append("Host: $host:$port\r\n")
                if (method == "POST") {
                    append("Content-Type: application/x-www-form-urlencoded\r\n")
                    append("Content-Length: ${bodyBytes.size}\r\n")
                }
                append("Connection: close\r\n\r\n")
            }
            sock.getOutputStream().apply {
                write(head.toByteArray(Charsets.US_ASCII))
                write(bodyBytes)
                flush()
            }
            val raw = sock.getInputStream().readBytes().toString(Charsets.UTF_8)
            val status = raw.substringBefore("\r\n").split(' ').getOrNull(1)?.toIntOrNull() ?: 0
            return status to raw.substringAfter("\r\n\r\n", "")
        }
    }
}
