/*
 * Checks that a line added to ReadFeed reaches its file and comes back through older() with its
 * segments, speaker colours and original text unchanged.
 */
package cz.cyranix.core

import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.File

class ReadFeedTest {
    @Test
    fun linesAreReadBackFromTheFile() {
        // A fresh temp file keeps the test apart from any other feed. The tab in a segment body
        // checks that it survives the tab-separated file.
        ReadFeed.file = File.createTempFile("feed", ".tsv").apply { deleteOnExit() }
        val segs = listOf(Segment("Kessler", "Tak co\tbude?", caption = true), Segment(null, "Beru tu práci.", choice = true))
        ReadFeed.add("Kessler: So, what will it be?\n1. I'll take the job.", segs, mapOf("Kessler" to 0xFF33AA55.toInt()))
        // The file is written in the background; the older-lines view reads it back.
        val back = generateSequence { Thread.sleep(20); ReadFeed.older(Long.MAX_VALUE) }.take(100).first { it.isNotEmpty() }.single()
        assertEquals(segs, back.segments)
        assertEquals(mapOf("Kessler" to 0xFF33AA55.toInt()), back.colors)
        assertEquals("Kessler: So, what will it be?\n1. I'll take the job.", back.original)
    }
}
