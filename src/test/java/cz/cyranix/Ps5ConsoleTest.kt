/*
 * Tests the PS5 side of the app under Robolectric: the translation self test started from the
 * service's intent, pairing from Home's set-up page, game lines on the overlay, and the link's
 * refusals and watchdog. What the session and registration do is set through system properties
 * (Session's quit, PIN and lines, and Regist's PIN). clear() removes these after each test, along
 * with the discovery responder. Results are read from shown views, TP_TEST log lines and the state
 * of Ps5Link and RemoteHost, polled by waitFor while the main looper runs.
 */
package cz.cyranix

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.metallic.chiaki.lib.Regist
import com.metallic.chiaki.lib.Session
import cz.cyranix.core.Ps5
import cz.cyranix.core.Ps5Host
import cz.cyranix.core.SetupPage
import cz.cyranix.core.TranslationProbe
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import standin.Ps5DiscoveryStandIn
import standin.StandIns
import java.net.InetAddress
import java.net.NetworkInterface
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class Ps5ConsoleTest {
    private val c = RuntimeEnvironment.getApplication()

    /** The web hosts on loopback, for what Home asks of them. */
    @Before fun hosts() { StandIns.start() }

    @After fun clear() {
        // Removes every property a test may have set and stops the discovery responder, so the
        // next test starts without them.
        for (p in listOf(Session.QUIT_PROPERTY, Session.PIN_PROPERTY, Session.LINES_PROPERTY, Regist.PIN_PROPERTY)) System.clearProperty(p)
        Ps5DiscoveryStandIn.stop()
    }

    /** Waits up to [s] seconds of real time, letting the main thread run. */
    private fun waitFor(what: String, s: Int = 20, ok: () -> Boolean) {
        // The failure message adds Ps5Link's state and reason, to show where the link stood. Each
        // round sleeps 50 ms of real time, then runs 50 ms of the main looper.
        val end = System.currentTimeMillis() + s * 1000L
        while (!ok()) {
            check(System.currentTimeMillis() < end) { "no $what: ${Ps5Link.state} ${Ps5Link.reason}" }
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
    }

    private fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    /**
     * Only shown views count, so the texts of hidden panels are left out.
     */
    private fun texts(v: View) = views(v).filter { it.isShown }.mapNotNull { (it as? TextView)?.text?.toString() }
    private fun home() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private fun tap(a: Activity, key: String) {
        // Finds the TextView showing the key's text, then clicks the nearest view, itself or an
        // ancestor, that has a click listener. first throws when there is none.
        val v = views(a.window.decorView).first { (it as? TextView)?.text?.toString() == c.tx(key) }
        generateSequence(v) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
    private fun tpLog(prefix: String) = ShadowLog.getLogsForTag("TP_TEST").map { it.msg }.filter { it.startsWith(prefix) }

    /** The self test, started with its extra on the service's start: each language's model and probe lines. */
    @Test fun selfTestFromTheServiceStart() {
        // selftest names the languages, here cs,de. The service runs the probe for each and then
        // stops itself.
        val svc = Robolectric.buildService(TranslatorService::class.java, Intent(c, TranslatorService::class.java).putExtra("selftest", "cs,de"))
            .create().startCommand(0, 1).get()
        waitFor("self test", 60) { tpLog("TRL|alldone").isNotEmpty() }
        val log = tpLog("TRL|")
        for (lang in listOf("cs", "de")) {
            assertTrue(log.contains("TRL|$lang|model=true"))
            // Probe lines have exactly three bars: the language after TRL, the probe line third
            // and the output last. Their probe lines must equal TranslationProbe.LINES in order,
            // and no output may be blank or start with !.
            val lines = log.filter { it.startsWith("TRL|$lang|") && it.count { ch -> ch == '|' } == 3 }
            assertEquals(TranslationProbe.LINES, lines.map { it.split('|')[2] })
            assertTrue(lines.joinToString("\n"), lines.none { it.substringAfterLast('|').let { out -> out.isBlank() || out.startsWith("!") } })
        }
        assertFalse(TranslatorService.running)
        assertTrue(shadowOf(svc).isStoppedBySelf)
    }

    /** The TV's PS5 page (Home → Set up): the console is found in the network or its address typed; a
     *  bad address, a short number and a number the console refuses are turned down, the right one pairs. */
    @Test fun pairingFromTheTvPage() {
        Prefs.setPsnAccount(c, "1234567890123456789", "hrac")
        Prefs.setWizardDone(c, true)
        // The registration takes this as the console's PIN, so 8765 4321 below is refused and
        // 1234-5678 accepted.
        System.setProperty(Regist.PIN_PROPERTY, "12345678")
        val a = home()
        assertTrue(texts(a.window.decorView).contains(c.tx("chk_ps5_missing")))
        tap(a, "set_up")
        fun field(tag: String) = a.window.decorView.findViewWithTag<EditText>(tag)
        fun pair(ip: String, pin: String) { field("ps5_ip").setText(ip); field("ps5_pin").setText(pin); tap(a, "ps5_pair") }

        tap(a, "ps5_find")
        // No discovery responder runs yet, so the search ends with ps5_notfound.
        waitFor("search") { c.tx("ps5_notfound") in texts(a.window.decorView) }
        // An address of three parts gives ps5_bad_ip; four digits give ps5_bad_pin.
        pair("192.168.1", "12345678")
        assertEquals(c.tx("ps5_bad_ip"), ShadowToast.getTextOfLatestToast())
        pair("127.0.0.1", "1234")
        assertEquals(c.tx("ps5_bad_pin"), ShadowToast.getTextOfLatestToast())
        // Eight digits with a space pass the check but differ from the PIN set above. The pair
        // state turns FAIL, the reason is shown after ps5_fail, and no host is saved.
        pair("127.0.0.1", "8765 4321")
        waitFor("refusal") { RemoteHost.pair == SetupPage.Pair.FAIL }
        assertTrue(texts(a.window.decorView).contains(c.tx("ps5_fail") + " Regist failed: the console refused the PIN"))
        assertNull(Prefs.ps5Host(c))

        Ps5DiscoveryStandIn.start()
        tap(a, "ps5_find")
        waitFor("console") { texts(a.window.decorView).any { it.startsWith(c.tx("ps5_found")) } }
        val ip = field("ps5_ip").text.toString()
        // The found address belongs to one of this machine's interfaces and is not 127.0.0.1.
        assertTrue(ip, NetworkInterface.getByInetAddress(InetAddress.getByName(ip)) != null && ip != "127.0.0.1")
        // A dash between the groups is accepted too. The saved host is named PS5- followed by its
        // address.
        field("ps5_pin").setText("1234-5678")
        tap(a, "ps5_pair")
        waitFor("pairing") { RemoteHost.pair == SetupPage.Pair.OK }
        assertEquals("PS5-$ip", Prefs.ps5Host(c)?.name)
        assertTrue(texts(a.window.decorView).contains("${c.tx("ps5_paired")} · PS5-$ip"))
    }

    /** A paired PS5's stream, decoded by StreamReader, read and translated: the game's lines on the
     *  overlay; the self test beside the running translation probes its language. */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) fun translationShowsTheGameLines() {
        H264Host.register()
        ShadowSettings.setCanDrawOverlays(true)
        System.setProperty(Session.LINES_PROPERTY, "Marcus: I told you to wait.")
        Prefs.setPs5Host(c, Ps5Host("127.0.0.1", "PS5-test", ByteArray(16) { 0x31 }, ByteArray(16), ByteArray(6) { 2 }))
        val svc = Robolectric.buildService(TranslatorService::class.java, Intent(c, TranslatorService::class.java))
            .create().startCommand(0, 1).get()
        // Waits up to 240 s for an overlay text holding [cs] and the line set in LINES_PROPERTY.
        waitFor("the line", 240) { overlayTexts().any { "[cs]" in it && "told you to wait." in it } }

        // A second start with an empty selftest runs the probe beside the running translation. It
        // logs one TR| line per probe line, plus two more.
        svc.onStartCommand(Intent(c, TranslatorService::class.java).putExtra("selftest", ""), 0, 2)
        waitFor("self test", 60) { tpLog("TR|done").isNotEmpty() }
        assertEquals(TranslationProbe.LINES.size + 2, tpLog("TR|").size)
        svc.onDestroy()
    }

    /** Translating with the PS5 chosen: a refusal is shown on Home with its reason, then the link
     *  connects with the login passcode and feeds the reader, the watchdog restarts it when no picture
     *  is decoded, and a wrong passcode is shown on Home. */
    @Test fun translatingWithPs5() {
        Prefs.setWizardDone(c, true)
        Prefs.setPs5Host(c, Ps5Host("127.0.0.1", "PS5-test", ByteArray(16) { 0x31 }, ByteArray(16), ByteArray(6) { 2 }))
        Prefs.setPs5LoginPin(c, "1234")
        System.setProperty(Session.PIN_PROPERTY, "1234")
        // The quit property makes the session end with this code and reason, so the link waits and
        // marks another device as using Remote Play.
        System.setProperty(Session.QUIT_PROPERTY, "SESSION_REQUEST_RP_IN_USE:Remote Play is in use")
        val svc = Robolectric.buildService(TranslatorService::class.java, Intent(c, TranslatorService::class.java))
            .create().startCommand(0, 1).get()
        waitFor("refusal") { Ps5Link.state == Ps5.Link.WAITING }
        assertEquals("Remote Play is in use", Ps5Link.reason)
        assertTrue(Ps5Link.otherDevice)
        assertTrue(Ps5Link.recentEndings().last().endsWith("Remote Play is in use · před spojením"))
        assertTrue(texts(home().window.decorView).contains("PS5-test · ${c.tx("ls_other_device")}"))

        // With the property cleared, the next attempt connects, and more than three frames must
        // reach the reader.
        System.clearProperty(Session.QUIT_PROPERTY)
        waitFor("connection") { Ps5Link.state == Ps5.Link.CONNECTED }
        waitFor("frames") { (TranslatorService.frameReader?.fed ?: 0) > 3 }

        // The passcode is changed before the clock jumps past DECODER_STALL_MS. The watchdog's
        // restart for no video then fails with login-pin.
        Prefs.setPs5LoginPin(c, "9999")
        ShadowSystemClock.advanceBy(Duration.ofMillis(Ps5.DECODER_STALL_MS + 1_000))
        waitFor("watchdog") { Ps5Link.reason == "no video" }
        waitFor("passcode refused", 40) { Ps5Link.reason == "login-pin" }
        assertTrue(texts(home().window.decorView).contains("PS5-test · ${c.tx("ps5_login_fail")}"))
        svc.onDestroy()
    }
}
