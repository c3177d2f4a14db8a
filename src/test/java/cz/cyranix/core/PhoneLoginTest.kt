/*
 * Tests PhoneLogin helpers: keys, request and form parsing, Content-Length, home addresses, the
 * page's app link and saved accounts.
 */
package cz.cyranix.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PhoneLoginTest {

    @Test
    fun keysOfSingleAndDoubleLengthAreValid() {
        val k = PhoneLogin.newKey()
        // A key is valid at one or two key lengths, but not one character short or with a slash in
        // place of its last character.
        assertTrue(PhoneLogin.validKey(k))
        assertTrue(PhoneLogin.validKey(k + PhoneLogin.newKey()))
        assertFalse(PhoneLogin.validKey(k.dropLast(1)))
        assertFalse(PhoneLogin.validKey(k.dropLast(1) + "/"))
    }

    @Test
    fun requestLineDropsTheQuery() {
        // The query is cut from the path; a request line without the protocol part gives null.
        assertEquals("GET" to "/p/abc", PhoneLogin.requestLine("GET /p/abc?x=1 HTTP/1.1"))
        assertNull(PhoneLogin.requestLine("GET /p/abc"))
    }

    @Test
    fun formRoundTripsThroughParseForm() {
        // Values holding ?, &, = and a space come back unchanged after form and parseForm.
        val fields = mapOf("url" to "https://x/redirect?code=a&b", "name" to "Jan Novák")
        assertEquals(fields, PhoneLogin.parseForm(PhoneLogin.form(fields)))
    }

    @Test
    fun contentLengthIsReadCaseInsensitively() {
        assertEquals(12, PhoneLogin.contentLength(listOf("Host: x", "content-length: 12")))
        assertEquals(0, PhoneLogin.contentLength(listOf("Host: x")))
    }

    @Test
    fun onlyPrivateIpv4IsHome() {
        assertTrue(PhoneLogin.isHomeAddress("192.168.1.20"))
        assertFalse(PhoneLogin.isHomeAddress("8.8.8.8"))
        assertFalse(PhoneLogin.isHomeAddress("192.168.1"))
    }

    @Test
    fun appLinkFromTheLoginPageOpensTheApp() {
        val t = PhoneLogin.Target("192.168.1.20", 8765, PhoneLogin.newKey())
        val page = PhoneLogin.page(Lang.EN, PhoneLogin.Page.ASK, t.key, t, "https://login", "https://apk")
        // Takes the page's intent link, unescapes &amp;, switches to the cyranix scheme and drops
        // the #Intent tail, so the parse helpers get a plain app link.
        val link = Regex("href=\"(intent://[^\"]*)\"").find(page)!!.groupValues[1]
            .replace("&amp;", "&").replace("intent://", "cyranix://").substringBefore("#Intent")
        assertEquals(t, PhoneLogin.parseAppLink(link))
        assertTrue(PhoneLogin.selfFromAppLink(link))
        assertEquals(Lang.EN, PhoneLogin.langFromAppLink(link))
    }

    @Test
    fun accountsKeepCleanNamesAndDropBadIds() {
        // Names are trimmed, with inner whitespace collapsed to one space; a non-numeric id gives
        // null, and a malformed saved line is skipped when parsing.
        val a = PhoneLogin.cleanAccount("1234567890123456789", "  Jan\t\nNovák ")!!
        assertEquals("Jan Novák", a.name)
        assertEquals(a.name, PhoneLogin.cleanName(a.name))
        assertNull(PhoneLogin.cleanAccount("nope", "x"))
        val saved = PhoneLogin.serializeAccounts(PhoneLogin.withAccount(emptyList(), a)) + "\nbad\tline"
        assertEquals(listOf(a), PhoneLogin.parseAccounts(saved))
    }
}
