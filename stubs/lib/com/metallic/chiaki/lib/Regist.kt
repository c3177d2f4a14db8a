// Stand-in for the chiaki library's console registration (not served; it pairs with a real PS5, which
// can't be had here). No protocol is rebuilt: on its own thread a Regist answers RegistEventSuccess
// when the PIN has 8 digits and an 8-byte PSN account id is given, with a RegistHost derived from its
// input (nickname from the host; registration key and key from host, PIN and account; a MAC from the
// host), and RegistEventFailed otherwise, with an error line in the log. stop() before the answer
// cancels it without an event. System property chiaki.stub.registpin: the PIN the console shows; when
// set, any other PIN is refused.
package com.metallic.chiaki.lib

import java.security.MessageDigest

enum class Target { PS5_1 }

class RegistInfo(
    val target: Target,
    val host: String,
    val broadcast: Boolean,
    val psnOnlineId: String?,
    val psnAccountId: ByteArray?,
    val pin: Int
)

class RegistHost(
    val serverNickname: String,
    val rpRegistKey: ByteArray,
    val rpKey: ByteArray,
    val serverMac: ByteArray
)

sealed class RegistEvent
object RegistEventFailed : RegistEvent()
class RegistEventSuccess(val host: RegistHost) : RegistEvent()

class Regist(private val info: RegistInfo, private val log: ChiakiLog, private val callback: (RegistEvent) -> Unit) {
    companion object {
        const val PIN_PROPERTY = "chiaki.stub.registpin"

        /** The console's MAC at [host] (the discovery stand-in answers with it too): a locally administered unicast one. */
        fun mac(host: String): ByteArray = sha256(host).copyOf(6).also { it[0] = (it[0].toInt() and 0xFC or 0x02).toByte() }

        private fun sha256(text: String) = MessageDigest.getInstance("SHA-256").digest(text.toByteArray())
    }

    @Volatile private var stopped = false
    private val thread = Thread({ run() }, "chiaki-regist").apply { isDaemon = true; start() }

    fun stop() { stopped = true }

    /** Stops the registration and waits for its thread to end. */
    fun dispose() {
        stop()
        if (thread !== Thread.currentThread()) thread.join()
    }

    private fun run() {
        log.log(ChiakiLog.Level.INFO, "Regist starting for ${info.target} at ${info.host}")
        if (stopped) return
        val account = info.psnAccountId
        if (account == null || account.size != 8) {
            log.log(ChiakiLog.Level.ERROR, "Regist failed: invalid PSN account id")
            return callback(RegistEventFailed)
        }
        if (info.pin !in 0..99_999_999) {
            log.log(ChiakiLog.Level.ERROR, "Regist failed: the PIN must have 8 digits")
            return callback(RegistEventFailed)
        }
        val shown = System.getProperty(PIN_PROPERTY)?.takeIf { it.isNotBlank() }
        if (shown != null && shown.toIntOrNull() != info.pin) {
            log.log(ChiakiLog.Level.ERROR, "Regist failed: the console refused the PIN")
            return callback(RegistEventFailed)
        }
        val d = sha256("${info.host}|${"%08d".format(info.pin)}|${account.joinToString("") { "%02x".format(it) }}")
        // The registration key is 8 hex digits as text, padded with NUL bytes to 16 bytes.
        val registKey = d.copyOf(4).joinToString("") { "%02x".format(it) }.toByteArray().copyOf(16)
        val mac = mac(info.host)
        log.log(ChiakiLog.Level.INFO, "Regist successfully received response")
        callback(RegistEventSuccess(RegistHost("PS5-${info.host}", registKey, d.copyOfRange(16, 32), mac)))
    }
}
