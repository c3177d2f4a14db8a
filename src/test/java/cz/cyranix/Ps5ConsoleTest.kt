package cz.cyranix

import android.content.Intent
import com.metallic.chiaki.lib.Regist
import com.metallic.chiaki.lib.Session
import cz.cyranix.core.Lang
import cz.cyranix.core.Ps5
import cz.cyranix.core.Ps5Host
import cz.cyranix.core.SetupPage
import cz.cyranix.core.TranslationProbe
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class Ps5ConsoleTest {
    private val c = RuntimeEnvironment.getApplication()

    @After fun clear() { System.clearProperty(Session.QUIT_PROPERTY); System.clearProperty(Regist.PIN_PROPERTY) }

    private fun waitFor(what: String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!ok()) { check(System.currentTimeMillis() < end) { "no $what: ${Ps5Link.state} ${Ps5Link.reason}" }; Thread.sleep(50) }
    }

    /** The translation self test fetches the model and logs every probe line translated. */
    @Test fun selfTestLogsItsLines() = runBlocking {
        Ps5SelfTestLoop(listOf(Lang.CS), emptyMap())(this)
        val log = ShadowLog.getLogsForTag("TP_TEST").map { it.msg }.filter { it.startsWith("TRL|") }
        assertEquals("TRL|cs|model=true", log[1])
        val lines = log.filter { it.startsWith("TRL|cs|") && it.count { ch -> ch == '|' } == 3 }
        assertEquals(TranslationProbe.LINES, lines.map { it.split('|')[2] })
        assertTrue(lines.joinToString("\n"), lines.none { it.substringAfterLast('|').let { out -> out.isBlank() || out.startsWith("!") } })
        assertEquals("TRL|alldone", log.last())
    }

    private fun pairFromPhone(pin: String): SetupPage.Pair {
        assertEquals("OK", RemoteHost.handle(c, mapOf("op" to "kod", "pin" to pin)))
        waitFor("pairing") { RemoteHost.pair != SetupPage.Pair.BUSY }
        return RemoteHost.pair
    }

    /** The PIN typed on the phone's page pairs the console: a wrong one is reported, the right one saves the host. */
    @Test fun pairingWithPin() {
        Prefs.setPsnAccount(c, "1234567890123456789", "hrac")
        Prefs.setPs5Ip(c, "127.0.0.1")
        System.setProperty(Regist.PIN_PROPERTY, "12345678")
        assertEquals(SetupPage.Pair.FAIL, pairFromPhone("8765 4321"))
        assertEquals("Regist failed: the console refused the PIN", RemoteHost.pairError)
        assertNull(Prefs.ps5Host(c))
        assertEquals(SetupPage.Pair.OK, pairFromPhone("1234-5678"))
        assertEquals("PS5-127.0.0.1", Prefs.ps5Host(c)?.name)
    }

    /** Translating with the PS5 chosen: a refusal is shown with its reason, then the link connects and
     *  feeds the reader, and the watchdog restarts it when no picture is decoded. */
    @Test fun translatingWithPs5() {
        Prefs.setPs5Host(c, Ps5Host("127.0.0.1", "PS5-test", ByteArray(16) { 0x31 }, ByteArray(16), ByteArray(6) { 2 }))
        System.setProperty(Session.QUIT_PROPERTY, "SESSION_REQUEST_RP_IN_USE:Remote Play is in use")
        val svc = Robolectric.buildService(TranslatorService::class.java, Intent(c, TranslatorService::class.java))
            .create().startCommand(0, 1).get()
        waitFor("refusal") { Ps5Link.state == Ps5.Link.WAITING }
        assertEquals("Remote Play is in use", Ps5Link.reason)
        assertTrue(Ps5Link.otherDevice)
        assertTrue(Ps5Link.recentEndings().last().endsWith("Remote Play is in use · před spojením"))

        System.clearProperty(Session.QUIT_PROPERTY)
        waitFor("connection") { Ps5Link.state == Ps5.Link.CONNECTED }
        waitFor("frames") { (TranslatorService.frameReader?.fed ?: 0) > 3 }

        ShadowSystemClock.advanceBy(Duration.ofMillis(Ps5.DECODER_STALL_MS + 1_000))
        waitFor("watchdog") { Ps5Link.reason == "no video" }
        svc.onDestroy()
    }
}
