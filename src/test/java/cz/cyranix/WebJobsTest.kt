package cz.cyranix

import android.content.Context
import cz.cyranix.core.ReportUpload
import cz.cyranix.core.VideoGuide
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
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
        repeat(5) { UsagePing.opened(app); Thread.sleep(50) }
        assertEquals(1, WebHostsStandIn.pings.size)
        // Once the window has passed, opening the app counts again.
        val prefs = app.getSharedPreferences("pocitani", Context.MODE_PRIVATE)
        prefs.edit().putLong("otevreno_kdy", System.currentTimeMillis() - 7 * 3600_000L).commit()
        waitWeb { UsagePing.opened(app); WebHostsStandIn.pings.size == 2 }
        assertEquals(2, WebHostsStandIn.pingsToday(ping.id))
    }

    @Test fun collectedLinesAreUploaded() {
        Prefs.setCollectLines(app, true)
        LineCollector.add(app, "hra_a", "en", "Ada", "Where did you hide the key?")
        waitWeb { LineCollector.lastResult == "" }
        val up = WebHostsStandIn.uploads.single()
        assertEquals(ReportUpload.KIND_LINES, up.kind)
        assertTrue(String(up.entries.getValue("repliky.tsv")).contains("Ada\tWhere did you hide the key?"))
        assertTrue(Prefs.linesServer(app))   // the server said it takes lines (/v1/stav)
    }

    @Test fun videoStepsAreListed() {
        WebHostsStandIn.serve("https://video-steps.example/videa/kroky.json",
            """{"format":1,"klipy":{"krok-jazyky":"1:12","krok-preklad-lg":""},"jen_cs":["krok-jazyky"]}""")
        // Robolectric keeps objects between tests: this app start has fetched nothing yet.
        VideoStepList::class.java.getDeclaredField("fetchedAt").apply { isAccessible = true }.setLong(VideoStepList, 0L)
        val fresh = AtomicBoolean()
        VideoStepList.load(app) { fresh.set(true) }
        waitWeb { fresh.get() }
        assertEquals(mapOf("krok-jazyky" to "1:12", "krok-preklad-lg" to VideoGuide.NO_DURATION), VideoStepList.clips)
        assertEquals(setOf("krok-jazyky"), VideoStepList.csOnly)
    }
}
