/*
 * Checks TextLogic's split of OCR'd dialogue into segments and back, speaker detection and name
 * casing, fuzzy comparison, and SubtitleTracker's confirm-then-hide sequence.
 */
package cz.cyranix.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class TextLogicTest {

    @Test
    fun segmentsSplitLinesAndJoinBack() {
        val text = "Silas: If we keep going like this,\nthe marshals will find us.\n[sighs]\n" +
            "What do you say?\n1. I'll take the job.\n> 2. Not interested."
        // A "Name:" prefix sets the speaker, and the wrapped next line joins the same segment. A
        // bracketed line is a caption. Numbered lines are choices, and the one led by '>' is also
        // selected, with number and marker removed.
        val segs = TextLogic.segments(text)
        assertEquals(listOf(
            Segment("Silas", "If we keep going like this, the marshals will find us."),
            Segment(null, "[sighs]", caption = true),
            Segment(null, "What do you say?"),
            Segment(null, "I'll take the job.", choice = true),
            Segment(null, "Not interested.", choice = true, selected = true),
        ), segs)
        // The line announcing the options is the prompt; nothing else changes.
        assertEquals(listOf(false, false, true, false, false), TextLogic.markPrompt(segs).map { it.prompt })
        // Splitting the joined text must give equal segments, so joinSegments writes back every
        // mark that segments reads. An empty list joins to null.
        assertEquals(segs, TextLogic.segments(TextLogic.joinSegments(segs)!!))
        assertNull(TextLogic.joinSegments(emptyList()))
    }

    @Test
    fun speakerIsTheNameAsWritten() {
        val line = "OLD KESSLER: Run for the gate!"
        val seg = TextLogic.splitSpeaker(line)
        assertEquals("OLD KESSLER", seg.speaker)
        // The speaker keeps the line's own casing, so it can still be found in it. normalizeName
        // gives the title-case form separately.
        assertTrue(line.contains(seg.speaker!!))
        assertEquals("Run for the gate!", seg.body)
        assertEquals("Old Kessler", TextLogic.normalizeName(seg.speaker!!))
        // A colon inside a time does not separate a speaker.
        assertNull(TextLogic.splitSpeaker("We leave at 10:30 sharp.").speaker)
    }

    @Test
    fun similarToleratesOcrJitterButNotBlanks() {
        assertEquals("hi there", TextLogic.simplify("Hi,  THERE!"))
        // One OCR slip, rn for m, still counts as similar.
        assertTrue(TextLogic.similar("We need money, Jonas.", "We need rnoney, Jonas."))
        assertFalse(TextLogic.similar("We need money, Jonas.", "Get on your horse."))
        // Through the subtitle tracker: a respelled reading confirms the candidate, one empty
        // reading restarts the count and a second one hides.
        val t = SubtitleTracker()
        assertEquals(SubtitleTracker.Action.None, t.onOcr("We need money, Jonas."))
        // The second reading lacks the comma, yet it confirms the first, and Show carries the
        // first reading's text.
        assertEquals(SubtitleTracker.Action.Show("We need money, Jonas."), t.onOcr("We need money Jonas"))
        t.confirmShown("We need money, Jonas.")
        assertEquals(SubtitleTracker.Action.None, t.onOcr(""))
        assertEquals(SubtitleTracker.Action.Hide, t.onOcr(""))
    }
}
