package cz.cyranix.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class TvUpdateTest {
    @Test fun versionFileGivesItsFirstItem() {
        assertEquals("1.2.10", TvUpdate.parse(" 1.2.10\nzmeny\n"))
        assertNull(TvUpdate.parse("1.2"))
    }

    @Test fun versionsCompareNumerically() {
        assertTrue(TvUpdate.newer("1.2.10", "1.2.9"))
        assertFalse(TvUpdate.newer("1.2.9", "1.2.10"))
        assertEquals("1.3.0", TvUpdate.best("1.2.10", null, "1.3.0", "x"))
        assertTrue(TvUpdate.shouldDownload("1.3.0", "1.2.0", null))
        assertFalse(TvUpdate.shouldDownload("1.3.0", "1.2.0", "1.3.0"))
    }
}
