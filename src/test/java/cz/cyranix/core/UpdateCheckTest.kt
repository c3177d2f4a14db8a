/*
 * Checks UpdateCheck's version-file parsing, the choice of the test channel for a newer test
 * build, and install status message keys.
 */
package cz.cyranix.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test

class UpdateCheckTest {
    @Test fun versionFileGivesCodeAndName() {
        // The code and name are split on whitespace. Without a name the code serves as it, and a
        // non-numeric first item gives null.
        assertEquals(UpdateCheck.Remote(290, "1.0.05"), UpdateCheck.parse("290   1.0.05\n"))
        assertEquals(UpdateCheck.Remote(290, "290"), UpdateCheck.parse("290"))
        assertNull(UpdateCheck.parse("verze 290"))
    }

    @Test fun newerTestBuildIsOfferedFromItsOwnFolder() {
        // With 285 installed, test build 287 beats stable 286, so the offer uses the test channel,
        // whose URL differs from stable's.
        val offer = UpdateCheck.pick(UpdateCheck.Remote(286, "a"), UpdateCheck.Remote(287, "b"), 285)
        assertEquals(UpdateCheck.Channel.TEST, offer?.channel)
        assertNotEquals(UpdateCheck.url(UpdateCheck.Channel.STABLE, "version.txt"),
            UpdateCheck.url(offer!!.channel, "version.txt"))
    }

    @Test fun installStatusHasAMessage() {
        // Status 5 and status 1 map to different keys.
        assertEquals("upd_sig", UpdateCheck.problemKey(5))
        assertEquals("upd_fail", UpdateCheck.problemKey(1))
    }
}
