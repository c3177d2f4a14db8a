/*
 * Tests LgInstall's input checks; error returns the LgError of a thrown LgException, or null when
 * the block succeeds.
 */
package cz.cyranix.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LgInstallTest {
    private fun error(block: () -> Unit): LgError? =
        try { block(); null } catch (e: LgException) { e.code }

    @Test fun addressMustBeAPrivateIpv4Host() {
        assertEquals("192.168.1.20", LgInstall.address(" 192.168.1.20 "))
        // Public addresses, an octet over 255, three octets, a .255 host and host names are
        // refused.
        for (bad in listOf("8.8.8.8", "192.168.1.256", "192.168.1", "192.168.1.255", "tv.local")) {
            assertEquals(bad, LgError.ADDRESS, error { LgInstall.address(bad) })
        }
    }

    @Test fun passphraseIsSixLettersOrDigits() {
        // A valid passphrase is trimmed and returned both as typed and in upper case; an empty one
        // gives an empty list.
        assertEquals(listOf("a1b2c3", "A1B2C3"), LgInstall.passphrase(" a1b2c3 "))
        assertTrue(LgInstall.passphrase("").isEmpty())
        assertEquals(LgError.PASSPHRASE, error { LgInstall.passphrase("A1B2C") })
        assertEquals(LgError.PASSPHRASE, error { LgInstall.passphrase("A1-B2C") })
    }

    @Test fun installedVersionDecidesTheAction() {
        // Versions compare by number, so 1.0.10 is newer than 1.0.9; a two-part version is
        // refused.
        assertEquals(LgAction.UPDATE, LgInstall.decide("1.0.9", "1.0.10"))
        assertEquals(LgAction.LAUNCH, LgInstall.decide("1.0.10", "1.0.10"))
        assertEquals(LgAction.LAUNCH_NEWER, LgInstall.decide("2.0.0", "1.9.9"))
        assertEquals(LgError.UNKNOWN_VERSION, error { LgInstall.decide("1.0", "1.0.10") })
    }
}
