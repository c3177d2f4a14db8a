/*
 * Round-trips Ps5Host records through their text form and checks that malformed records parse to
 * null.
 */
package cz.cyranix.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class Ps5HostTest {
    private val host = Ps5Host("192.168.1.50", "Obývák PS5", ByteArray(16) { (it * 17).toByte() },
        ByteArray(16) { (255 - it).toByte() }, byteArrayOf(0x00, 0x1a, 0x2b, 0x3c, 0x4d, 0x5e))

    @Test fun storedHostReadsBack() {
        // The six MAC bytes are expected as lowercase hex without separators.
        assertEquals("001a2b3c4d5e", Ps5.hex(host.mac))
        val other = host.withIp("10.0.0.7")
        assertEquals(listOf(host, other), Ps5Hosts.parse(Ps5Hosts.serialize(listOf(host, other))))
    }

    @Test fun badFieldsAreRejected() {
        assertNull(Ps5Host.parse(host.withIp("300.1.1.1").serialize()))
        // Dropping the last '|' field also gives null.
        assertNull(Ps5Host.parse(host.serialize().substringBeforeLast('|')))
    }
}
