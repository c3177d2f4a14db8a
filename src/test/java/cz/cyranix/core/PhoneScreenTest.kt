/*
 * Checks how PhoneScreen reads OCR'd lines of a phone screen into a title, merged paragraphs with
 * sides, list names, bubble colour probes, blank image bubbles and feed text helpers. Fixtures
 * come from line(), and most tests start from chat(), which reads a shuffled list on a 1920×1080
 * screen.
 */
package cz.cyranix.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PhoneScreenTest {
    private fun line(text: String, l: Int, t: Int, r: Int) = MenuLine(text, l, t, r, t + 30, -1)

    // A chat: the contact centred on top, a white bubble on the left, a blue one on the right.
    private val title = line("Lucia", 1450, 200, 1550)
    private val got1 = line("Hey, are you coming", 1320, 300, 1560)
    private val got2 = line("to the party tonight?", 1320, 335, 1580)
    private val sent = line("Yes, on my way", 1480, 420, 1680)
    private val scene = line("Press X to talk", 400, 900, 800)
    private val dark = setOf(title, got1, got2)

    /**
     * Lines go in shuffled, with a scene line far below. The expected result shows that read
     * orders them top-down and leaves that line out. The first predicate holds only for got1.
     */
    private fun chat() = PhoneScreen.read(listOf(sent, got2, title, got1, scene), 1920, 1080,
        { it == got1 }, { it in dark })!!

    @Test
    fun readsAChatWithTitleAndSides() {
        val read = chat()
        assertEquals("Lucia", read.title)
        // got1 and got2 share a left edge and sit 35 pixels apart, so they are expected as one
        // paragraph joined by a space.
        assertEquals(listOf("Hey, are you coming to the party tonight?", "Yes, on my way"), read.paragraphs)
        assertEquals(listOf('l', 'r'), read.sides)
        assertFalse(read.card || read.feed)
        // the panel goes left of the phone, where there is room
        assertTrue(PhoneScreen.panel(read)[2] < read.left)
    }

    @Test
    fun tooFewDarkLinesReadNothing() {
        // Only one line passes the dark test, so read gives null.
        assertNull(PhoneScreen.read(listOf(got1, sent), 1920, 1080, { false }, { it == got1 }))
    }

    @Test
    fun listEntriesLedByNamesGetNames() {
        val lines = listOf("Mom", "Jason", "Cal Hampton").flatMapIndexed { i, n ->
            listOf(line(n, 1320, 300 + i * 100, 1450), line("See you there at nine", 1320, 335 + i * 100, 1650))
        }
        val read = PhoneScreen.read(lines, 1920, 1080, { true }, { true })!!
        // The first line of each pair becomes the entry's name, and only the message lines are
        // paragraphs.
        assertEquals(listOf("Mom", "Jason", "Cal Hampton"), read.names)
        assertEquals(List(3) { "See you there at nine" }, read.paragraphs)
    }

    @Test
    fun bubbleColorsSetSides() {
        val read = chat()
        // no drawn bubble on the left: plain text; a blue probe makes an own message
        assertEquals(listOf('s', 'r'), PhoneScreen.withBubbleColors(read, listOf(0, 150), 0).sides)
        assertEquals(listOf('l', 'r'), PhoneScreen.withBubbleColors(read, listOf(0, 150), -25).sides)
        // Five opaque blue pixels and two white ones (-1) give exactly 191.
        assertEquals(191, PhoneScreen.blueness(IntArray(5) { 0xFF2060FF.toInt() } + intArrayOf(-1, -1)))
    }

    @Test
    fun blueBubbleWithoutTextBecomesABlankImageParagraph() {
        // Thirteen rows run from 0.45 to 0.498 in steps of 0.004 and share their other three
        // values. One more row differs.
        val rows = (0..12).map { PhoneScreen.BlueRow(0.45f + it * 0.004f, 0.3f, 0.80f, 0.86f) } +
            PhoneScreen.BlueRow(0.6f, 0f, 1f, 0f)
        val read = PhoneScreen.withBlankBubbles(chat(), rows)
        assertEquals(listOf("Hey, are you coming to the party tonight?", "Yes, on my way", ""), read.paragraphs)
        assertEquals('r', read.sides[2])
        assertNotNull(read.images[2])
    }

    @Test
    fun feedWordsHashtagsAndMarks() {
        // hashtags splits off the trailing tags. marks accepts a handle with an age and rejects
        // plain text. changed counts a null previous array as a change and 100 against 110 as
        // none.
        assertEquals("Best night ever" to "#ViceCity #party", PhoneScreen.hashtags("Best night ever #ViceCity #party"))
        assertTrue(PhoneScreen.marks("@lucia_c 2h"))
        assertFalse(PhoneScreen.marks("see you at 9"))
        assertEquals("@lucia_c", PhoneCard.fixed("@lucia_c", Lang.CS, null))
        assertTrue(PhoneScreen.changed(null, intArrayOf(1)))
        assertFalse(PhoneScreen.changed(intArrayOf(100), intArrayOf(110)))
    }
}
