/*
 * Checks RemoteSetup's typed map encoding, which keys transfer, RemoteSync's pending diff, and
 * round trips of the snapshot and the app link.
 */
package cz.cyranix.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class RemoteSetupTest {

    /**
     * One value of each kind: a long beyond Int range, a string with a quote and a newline, a set
     * and a null.
     */
    private val values: Map<String, Any?> = mapOf(
        "b" to true, "i" to 14, "l" to 5_000_000_000L, "f" to 0.35f,
        "s" to "a\"b\n", "set" to setOf("x", "y"), "gone" to null,
    )

    @Test
    fun encodeDecodeKeepsTypes() {
        val back = RemoteSetup.decode(RemoteSetup.encode(values))!!
        assertEquals(values, back)
        // Equality alone would miss a widened number, so the boxed classes are checked too.
        assertEquals(Int::class.javaObjectType, back["i"]!!.javaClass)
        assertEquals(java.lang.Float::class.java, back["f"]!!.javaClass)
    }

    @Test
    fun badInputDecodesToNull() {
        // A value that does not fit its tag, or an unknown tag, rejects the whole input.
        assertNull(RemoteSetup.decode("{\"i\":[\"i\",\"14\"]}"))
        assertNull(RemoteSetup.decode("{\"i\":[\"x\",1]}"))
        assertNull(RemoteSetup.decode("not json"))
    }

    @Test
    fun deviceKeysDoNotTransfer() {
        assertFalse(RemoteSetup.transfers("tv_type"))
        // Only i is pending. It changed from 14 to 15, while the changed tv_send is left out.
        assertEquals(mapOf("i" to 15), RemoteSync(mapOf("i" to 14, "tv_send" to true))
            .pending(mapOf("i" to 15, "tv_send" to false)))
    }

    @Test
    fun snapshotRoundTrips() {
        val s = RemoteSetup.parseSnapshot(RemoteSetup.snapshot("TV", mapOf("i" to 14), true, false, null))!!
        assertEquals(RemoteSetup.Snapshot(RemoteSetup.VERSION, "TV", mapOf("i" to 14), true, false, null), s)
    }

    @Test
    fun appLinkRoundTrips() {
        val t = PhoneLogin.Target("10.0.0.5", 8766, PhoneLogin.newKey() + PhoneLogin.newKey())
        assertEquals(RemoteSetup.Link(t, "Living room & TV"),
            RemoteSetup.parseLink(RemoteSetup.appLink(t, "Living room & TV")))
        // Changing only the host makes parseLink return null.
        assertNull(RemoteSetup.parseLink(RemoteSetup.appLink(t.copy(host = "8.8.8.8"), "x")))
    }
}
