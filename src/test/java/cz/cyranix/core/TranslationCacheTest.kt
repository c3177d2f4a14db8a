/*
 * Checks that TranslationCache keeps its most recently used entries within its limit, and that
 * dump and load carry tabs and newlines through.
 */
package cz.cyranix.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class TranslationCacheTest {
    @Test fun dumpLoadKeepsNewestWithinMax() {
        val a = TranslationCache(2)
        a.put("One\tline", "Jedna\nřádka")
        a.put("Two", "Dvě")
        a.get("One\tline")          // used last, so "Two" is the eldest
        a.put("Three", "Tři")
        // All three puts count, the evicted one included, and dump resets the count.
        assertEquals(3, a.dirty)
        val text = a.dump()
        assertEquals(0, a.dirty)
        val b = TranslationCache(1)
        b.load(text + "bad line\n")
        // A cache of one keeps only the newest entry and skips the malformed line.
        assertEquals(1, b.size())
        assertEquals("Tři", b.get("Three"))
        val c = TranslationCache(5)
        c.load(text)
        assertEquals("Jedna\nřádka", c.get("One\tline"))
        assertNull(c.get("Two"))
    }
}
