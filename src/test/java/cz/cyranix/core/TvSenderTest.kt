/*
 * Drives TvSender against a fake TV client on loopback. It covers the WebSocket handshake,
 * settings queued before the TV connects, the TV's hello and a setting change coming back, and
 * subtitle show and hide going out. Another test expects start() to fail while the port is held
 * and, when asked, to bind once the port is free. @Before waits for a free port, and @After stops
 * the sender so the next test can bind.
 */
package cz.cyranix.core

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import java.io.DataInputStream
import java.net.BindException
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class TvSenderTest {
    /** A TV web app on loopback: WebSocket handshake, masked text frames out, plain frames in. */
    private class Tv {
        /**
         * A 5-second read timeout makes a missing reply fail the test instead of hanging it.
         */
        val socket = Socket("127.0.0.1", TvSender.PORT).apply { soTimeout = 5000 }
        private val input = DataInputStream(socket.getInputStream())
        val head: String

        init {
            socket.getOutputStream().write(("GET / HTTP/1.1\r\nHost: phone\r\nUpgrade: websocket\r\n" +
                "Connection: Upgrade\r\nSec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\n" +
                "Sec-WebSocket-Version: 13\r\n\r\n").toByteArray())
            val b = StringBuilder()
            // Reads the handshake reply one byte at a time up to the blank line, so any frames
            // after it stay unread in the stream.
            while (!b.endsWith("\r\n\r\n")) b.append(input.readUnsignedByte().toChar())
            head = b.toString()
        }

        fun send(text: String) {
            val data = text.toByteArray()
            val mask = byteArrayOf(1, 2, 3, 4)
            // Client frames must be masked. The frame is FIN plus the text opcode, then the mask
            // bit with a 7-bit length, then the 4-byte mask, then the payload XORed with it. Only
            // payloads up to 125 bytes fit this form.
            socket.getOutputStream().write(byteArrayOf(0x81.toByte(), (0x80 or data.size).toByte()) + mask +
                ByteArray(data.size) { (data[it].toInt() xor mask[it % 4].toInt()).toByte() })
        }

        fun read(): String {
            while (true) {
                // Keeps only the opcode. Server frames arrive unmasked, a first length byte of 126
                // means a 16-bit length follows, and frames that are not text are skipped.
                val op = input.readUnsignedByte() and 0x0F
                var len = input.readUnsignedByte()
                if (len == 126) len = input.readUnsignedShort()
                val data = ByteArray(len).also { input.readFully(it) }
                if (op == 1) return String(data)
            }
        }
    }

    private val sender = TvSender {}

    /** The JVM of an earlier test class, whose app listened on the TV port, may still be exiting. */
    @Before fun portFree() {
        val until = System.currentTimeMillis() + 10_000
        // Binding and closing a ServerSocket probes the port. BindException is retried every 200
        // ms for up to 10 s, then rethrown.
        while (true) try { return ServerSocket(TvSender.PORT).close() } catch (e: BindException) {
            if (System.currentTimeMillis() > until) throw e
            Thread.sleep(200)
        }
    }

    @After fun stop() = sender.stop()

    @Test fun tvTalksBothWays() {
        val announced = LinkedBlockingQueue<TvAnnounce>()
        val changes = LinkedBlockingQueue<TvSettings.Change>()
        sender.setOnAnnounce { announced.add(it) }
        sender.onChange = { changes.add(it) }
        assertTrue(sender.start())
        // Settings sent before the TV connects reach it on connection.
        val settings = TvSettings.message(40, 20, false, ScreenLayout.Position.TOP, true)
        sender.sendSettings(settings)
        val tv = Tv()
        // The reply must be 101, with the accept value the WebSocket handshake derives from the
        // key sent above.
        assertTrue(tv.head, tv.head.startsWith("HTTP/1.1 101") &&
            "Sec-WebSocket-Accept: s3pPLMBiTxaQ9kYGzzhZRbK+xOo=" in tv.head)
        assertEquals(settings, tv.read())

        // model is sent with spaces around it and is expected trimmed. The fifth TvAnnounce field
        // is expected to be null.
        tv.send("""{"typ":"hello","platforma":"webos","verze":"1.5.31","model":" OLED55C1 ","system":"webOS 6.0"}""")
        val a = announced.poll(5, TimeUnit.SECONDS)!!
        assertEquals(TvAnnounce("webos", "1.5.31", "OLED55C1", "webOS 6.0", null), a)
        // lastSeen is read through the class, so it holds the announce beyond this sender
        // instance.
        assertEquals(a, TvSender.lastSeen?.announce)
        assertEquals("webos:OLED55C1", TvProfiles.id(a))
        assertEquals(1, sender.connected)

        tv.send("""{"typ":"zmen","klic":"pruhlednost","hodnota":60}""")
        assertEquals(TvSettings.Change.Opacity(60), changes.poll(5, TimeUnit.SECONDS))

        sender.show("Ahoj \"světe\"")
        // Quotes in the subtitle come out escaped in the JSON.
        assertEquals("""{"typ":"titulek","text":"Ahoj \"světe\""}""", tv.read())
        sender.hide()
        assertEquals("""{"typ":"skryj"}""", tv.read())
        tv.socket.close()
    }

    @Test fun portTaken() {
        ServerSocket(TvSender.PORT).use {
            // Both the automatic and the user-asked start report false while the port is held.
            assertFalse(sender.start())
            assertFalse(sender.start(asked = true))
        }
        // Asked for by the user, the sender takes the port once it is free.
        val until = System.currentTimeMillis() + 5000
        // Polls for up to 5 s after the blocking socket closes. This shows the asked start binds
        // later on its own.
        while (!sender.running && System.currentTimeMillis() < until) Thread.sleep(100)
        assertTrue(sender.running)
    }

    @Test fun versionsCompareByNumber() {
        // Parts compare as numbers: 10 beats 5, and 9 loses to 31.
        assertTrue(TvSender.atLeast("1.5.31", "1.5.31"))
        assertTrue(TvSender.atLeast("1.10.0", "1.5.31"))
        assertFalse(TvSender.atLeast("1.5.9", "1.5.31"))
    }
}
