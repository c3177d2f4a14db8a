/*
 * Tests CornerPrompts.read, which turns text lines with pixel boxes on a 1920×1080 frame into the
 * right-hand column of prompts named in the CornerSpec. It also tests CornerTracker, which holds
 * back a read with an unknown item until a second read.
 */
package cz.cyranix.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CornerPromptsTest {
    private val spec = CornerSpec(listOf("AUTO DRIVE", "CAMERA"))

    /**
     * Every test line is 30 px high, with brightness 240 unless given.
     */
    private fun line(text: String, l: Int, t: Int, r: Int, bright: Int = 240) = MenuLine(text, l, t, r, t + 30, bright)

    @Test
    fun readsTheRightAlignedColumnWithSuffixIconAndDimItem() {
        val view = CornerPrompts.read(listOf(
            line("Auto-Drive (R3)", 1600, 900, 1880),
            line("CAMERA 2", 1700, 950, 1880, bright = 110),
            line("Where are you going?", 700, 950, 1200),   // outside the corner
        ), 1920, 1080, spec)!!
        assertEquals(listOf("AUTO DRIVE", "CAMERA"), view.items.map { it.text })
        assertEquals("R3", view.items[0].icon)
        assertEquals(listOf(false, true), view.items.map { it.dim })
        // The translated word keeps the item's trailing 2.
        assertEquals("KAMERA 2", CornerPrompts.line("KAMERA", view.items[1]))
        // The step is the 50 px gap between row tops, 950 − 900, over the frame height; the top is
        // the first row's 900.
        assertEquals(50 / 1080f, view.step, 1e-6f)
        assertEquals(900 / 1080f, view.top, 1e-6f)
    }

    @Test
    fun unknownItemInTheColumnWaitsForASecondRead() {
        val lines = listOf(line("CAMERA", 1700, 900, 1880), line("PHONE", 1720, 950, 1881),
            line("PHOTO", 1300, 950, 1450))   // not in line with the column
        val tracker = CornerTracker()
        val read = CornerPrompts.read(lines, 1920, 1080, spec)
        assertEquals(listOf(true, false), read!!.items.map { it.known })
        assertNull(tracker.update(read).view)
        assertEquals(listOf("CAMERA", "PHONE"), tracker.update(CornerPrompts.read(lines, 1920, 1080, spec)).view!!.items.map { it.text })
    }

    @Test
    fun noKnownItemReadsNoCorner() {
        assertNull(CornerPrompts.read(listOf(line("PHONE", 1700, 900, 1880)), 1920, 1080, spec))
    }
}
