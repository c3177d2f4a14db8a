/*
 * Checks TvUpdate's version parsing and choice. It also checks that LgIpk reads the bundled
 * receiver package, verifies it, rebuilds an equivalent one with ustar tar headers, and refuses a
 * path that leaves the app folder.
 */
package cz.cyranix.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.ByteArrayInputStream
import java.io.File
import java.util.zip.GZIPInputStream

class TvUpdateTest {
    @Test fun versionFileGivesItsFirstItem() {
        // The first item is taken after trimming, and a version of only two parts gives null.
        assertEquals("1.2.10", TvUpdate.parse(" 1.2.10\nzmeny\n"))
        assertNull(TvUpdate.parse("1.2"))
    }

    @Test fun versionsCompareNumerically() {
        assertTrue(TvUpdate.newer("1.2.10", "1.2.9"))
        assertFalse(TvUpdate.newer("1.2.9", "1.2.10"))
        // best picks the highest version and skips null and "x".
        assertEquals("1.3.0", TvUpdate.best("1.2.10", null, "1.3.0", "x"))
        assertTrue(TvUpdate.shouldDownload("1.3.0", "1.2.0", null))
        // The same offer is refused once the third argument already names it.
        assertFalse(TvUpdate.shouldDownload("1.3.0", "1.2.0", "1.3.0"))
    }

    @Test fun lgPackageBuiltFromTheShippedFilesReadsAsTheShippedOne() {
        // The relative path needs the working directory at the module root.
        val shipped = File("src/main/assets/lg/receiver.ipk").readBytes()
        val app = "usr/palm/applications/cz.cyranix.tv/"
        val contents = LgIpk.read(shipped)
        // Only regular files under the app folder feed verify and build, keyed by their path
        // inside it.
        val files = contents.data.filter { !it.dir && it.name.startsWith(app) }
            .associate { it.name.removePrefix(app) to it.data }
        assertEquals("cz.cyranix.tv" to "1.0.0", LgIpk.verify(shipped, files))
        val built = LgIpk.build(files)
        assertEquals("cz.cyranix.tv" to "1.0.0", LgIpk.verify(built, files))
        assertEquals(contents.control, LgIpk.read(built).control)
        // Its tar headers are ustar, so other readers take a long path's prefix too.
        val at = String(built, Charsets.ISO_8859_1).lastIndexOf("data.tar.gz") + 60
        val tar = GZIPInputStream(ByteArrayInputStream(built, at, built.size - at)).readBytes()
        // Offset 257 of the first tar header holds the magic and version: ustar, NUL, then 00.
        assertEquals("ustar\u000000", String(tar, 257, 8, Charsets.US_ASCII))
        // A path that climbs out of the app folder is refused.
        assertThrows(IllegalArgumentException::class.java) { LgIpk.build(files + ("img/../../x.js" to ByteArray(1))) }
    }
}
