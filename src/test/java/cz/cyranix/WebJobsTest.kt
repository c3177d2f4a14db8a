/*
 * Tests three web jobs against WebHostsStandIn, which is reset before each test: the usage ping on
 * opening the app, the upload of collected lines from the settings screen, and the video step
 * list. Each job runs asynchronously, so every check first waits with waitWeb, which advances the
 * main looper until the host has recorded the result.
 */
package cz.cyranix

import android.content.Context
import cz.cyranix.core.ReportUpload
import cz.cyranix.core.VideoGuide
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import standin.StandIns
import standin.WebHostsStandIn
import java.util.concurrent.atomic.AtomicBoolean

@RunWith(RobolectricTestRunner::class)
class WebJobsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before fun setUp() { StandIns.start(); WebHostsStandIn.register(); WebHostsStandIn.reset() }

    @Test fun usagePingIsSentOnOpeningOncePerWindow() {
        UsagePing.opened(app)
        waitWeb { WebHostsStandIn.pings.size == 1 }
        val ping = WebHostsStandIn.pings.single()
        assertTrue(ping.open)
        assertEquals(285, ping.fields.getInt("verzeKod"))
        // Five more openings within the window add no ping.
        repeat(5) { UsagePing.opened(app); Thread.sleep(50) }
        assertEquals(1, WebHostsStandIn.pings.size)
        // Once the window has passed, opening the app counts again.
        val prefs = app.getSharedPreferences("pocitani", Context.MODE_PRIVATE)
        // Moving the stored opening time back seven hours puts it past the window.
        prefs.edit().putLong("otevreno_kdy", System.currentTimeMillis() - 7 * 3600_000L).commit()
        // opened is called on every turn of the wait until the second ping arrives.
        waitWeb { UsagePing.opened(app); WebHostsStandIn.pings.size == 2 }
        // Both pings carry the same id, so the host counts two for it today.
        assertEquals(2, WebHostsStandIn.pingsToday(ping.id))
    }

    @Test fun collectedLinesAreUploaded() {
        LineCollector.turnOff(app); Prefs.setCollectLines(app, true); Prefs.setWizardDone(app, true)
        val root = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        fun sendNow(toSend: Int) {
            // Builds the expected status suffix from ln_status: the part after %n, with %p
            // replaced by the count waiting to be sent.
            val status = app.tx("ln_status").substringAfter("%n").replace("%p", "$toSend")
            // Settings drawn again until they show the bank's counts.
            waitWeb { tapText(root, app.tx("m_settings")); shownTexts(root).any { it.endsWith(status) } }
            tapText(root, app.tx("ln_send"))
        }
        sendNow(0)
        // With nothing waiting, pressing send only shows ln_nothing.
        assertEquals(app.tx("ln_nothing"), ShadowToast.getTextOfLatestToast())
        Prefs.setLinesSentAt(app, System.currentTimeMillis())   // sent today: a new line waits for "Send now"
        LineCollector.add(app, "hra_a", "en", "Ada", "Where did you hide the key?")
        sendNow(1)
        waitWeb { ShadowToast.getTextOfLatestToast() == app.tx("ln_sent") }
        // There is exactly one upload, of kind KIND_LINES, and its repliky.tsv holds the speaker
        // and the line separated by a tab.
        val up = WebHostsStandIn.uploads.single()
        assertEquals(ReportUpload.KIND_LINES, up.kind)
        assertTrue(String(up.entries.getValue("repliky.tsv")).contains("Ada\tWhere did you hide the key?"))
        assertTrue(Prefs.linesServer(app))   // the server said it takes lines (/v1/stav)
    }

    @Test fun videoStepsAreListed() {
        WebHostsStandIn.serve("https://video-steps.example/videa/kroky.json",
            """{"format":1,"klipy":{"krok-jazyky":"1:12","krok-preklad-lg":"","krok-preklad-lg-ps5":"0:58"},"jen_cs":["krok-jazyky"]}""")
        // Robolectric keeps objects between tests: this app start has fetched nothing yet.
        VideoStepList::class.java.getDeclaredField("fetchedAt").apply { isAccessible = true }.setLong(VideoStepList, 0L)
        val fresh = AtomicBoolean()
        VideoStepList.load(app) { fresh.set(true) }
        waitWeb { fresh.get() }
        // An empty duration in the JSON becomes VideoGuide.NO_DURATION, and the jen_cs list
        // becomes csOnly.
        assertEquals(mapOf("krok-jazyky" to "1:12", "krok-preklad-lg" to VideoGuide.NO_DURATION,
            "krok-preklad-lg-ps5" to "0:58"), VideoStepList.clips)
        assertEquals(setOf("krok-jazyky"), VideoStepList.csOnly)
    }
}
