/*
 * Tests the Deepl helpers: request JSON, reply and usage parsing, status codes, key cleaning and
 * kind, URLs, source text, and DeeplBackoff.
 */
package cz.cyranix.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DeeplTest {

    @Test
    fun requestAndReplies() {
        // The quote, newline and backslash must survive a round trip through MiniJson.
        val json = Deepl.requestJson(listOf("Say \"hi\"\n", "a\\b"), "CS", "EN")
        val doc = MiniJson.obj(json)!!
        assertEquals(listOf("Say \"hi\"\n", "a\\b"), doc["text"])
        assertEquals("CS", doc["target_lang"])
        assertEquals("EN", doc["source_lang"])

        val reply = """{"translations":[{"detected_source_language":"EN","text":"Ahoj"},{"text":"Ne"}]}"""
        assertEquals(listOf("Ahoj", "Ne"), Deepl.parseTranslations(reply, 2))
        // A reply with fewer translations than texts sent, or one that is not JSON, gives null.
        assertNull(Deepl.parseTranslations(reply, 3))
        assertNull(Deepl.parseTranslations("<html>", 1))

        // The first value is what remains: the limit 500000 minus the count 100000. A reply
        // without the limit gives null.
        assertEquals(Deepl.Usage(400_000, 500_000),
            Deepl.parseUsage("""{"character_count":100000,"character_limit":500000}"""))
        assertNull(Deepl.parseUsage("""{"character_count":1}"""))
    }

    @Test
    fun statusCodes() {
        assertNull(Deepl.problemFor(200))
        assertEquals(Deepl.Problem.BAD_KEY, Deepl.problemFor(403))
        assertEquals(Deepl.Problem.QUOTA, Deepl.problemFor(456))
        assertEquals(Deepl.Problem.RATE, Deepl.problemFor(429))
        assertEquals(Deepl.Problem.SERVER, Deepl.problemFor(503))
        assertEquals(Deepl.Problem.BAD_REPLY, Deepl.problemFor(400))
    }

    @Test
    fun keys() {
        val free = "0f1e2d3c-4b5a-6978-8695-a4b3c2d1e0f9:fx"
        // Surrounding spaces, an inner newline and a zero-width space are removed; null becomes
        // empty.
        assertEquals(free, Deepl.cleanKey(" 0f1e2d3c-4b5a-6978-\n8695-a4b3c2d1e0f9:fx\u200B "))
        assertEquals("", Deepl.cleanKey(null))
        assertEquals(Deepl.KeyKind.FREE, Deepl.keyKind(free))
        // The :fx suffix marks a free key and its absence a pro key; a key one character short has
        // no kind.
        assertEquals(Deepl.KeyKind.PRO, Deepl.keyKind(free.removeSuffix(":fx")))
        assertNull(Deepl.keyKind(free.drop(1)))
        assertEquals("https://api-free.deepl.com/v2/translate", Deepl.translateUrl(free))
        assertEquals("https://api.deepl.com/v2/usage", Deepl.usageUrl(free.removeSuffix(":fx")))
    }

    @Test
    fun sourceWritesNamesBack() {
        val p = OfflinePrep.Prepared("Arthur is going to ride", "[1] is going to ride", listOf("Arthur"))
        // With a prepared line, the result is its text with the names restored; with null, it is
        // the input unchanged.
        assertEquals("Arthur is going to ride", Deepl.source("Arthur's gonna ride", p))
        assertEquals("Hi", Deepl.source("Hi", null))
    }

    @Test
    fun backoffGrowsAndResets() {
        val b = DeeplBackoff()
        assertTrue(b.allowed(0))
        b.onProblem(Deepl.Problem.NETWORK, 0)
        // The first NETWORK problem at 0 blocks for 30 s. The second, at 30000, blocks for 60 s,
        // up to 90000, and shows as 1 minute left.
        assertFalse(b.allowed(29_999))
        assertTrue(b.allowed(30_000))
        b.onProblem(Deepl.Problem.NETWORK, 30_000)
        assertFalse(b.allowed(89_999))
        assertEquals(1, b.minutesLeft(30_000))
        b.onProblem(Deepl.Problem.QUOTA, 90_000)
        assertEquals(Deepl.Problem.QUOTA, b.lastProblem)
        assertTrue(b.minutesLeft(90_000) >= 60)
        b.onSuccess()
        assertTrue(b.allowed(90_000))
        assertNull(b.lastProblem)
        assertEquals(0, b.minutesLeft(90_000))
    }
}
