package cz.cyranix

import android.graphics.Color
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.os.SystemClock
import cz.cyranix.core.Deepl
import cz.cyranix.core.DiagLog
import cz.cyranix.core.Lang
import cz.cyranix.core.ScreenLayout
import cz.cyranix.core.Segment
import cz.cyranix.core.TextLogic
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.DeeplStandIn
import standin.StandIns
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** DeepL against its stand-in: the key from the TV's setup page, the upgrade of a subtitle, the quota. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "television")
class DeeplJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val key = "0f1e2d3c-4b5a-6978-8695-a4b3c2d1e0f9:fx"

    @Before fun standIn() { StandIns.start(); DeeplStandIn.register(); DeeplStandIn.allow(key, 500_000); DeeplTranslator.newKey() }

    @Test fun keyFromSetupPageIsCheckedAndSaved() {
        // The TV is at 192.168.1.20 in its home network; the phone's page is reached here on loopback.
        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setLinkProperties(cm.activeNetwork, LinkProperties().apply { addLinkAddress(LinkAddress("192.168.1.20/24")) })
        assertTrue(RemoteHost.start(app))
        val page = URL(RemoteHost.pageUrl(app)).let { URL("http", "127.0.0.1", it.port, it.path) }
        fun post(k: String) = (page.openConnection() as HttpURLConnection).run {
            doOutput = true
            outputStream.use { it.write("op=deepl&key=${URLEncoder.encode(k, "UTF-8")}".toByteArray()) }
            inputStream.use { String(it.readBytes()) }
        }
        try {
            assertEquals("BAD", post("0f1e2d3c-4b5a"))
            assertEquals("REJECTED", post(key.replace('0', '1')))
            assertNull(DeeplKey.get(app))
            assertEquals("OK", post(" $key\n"))
            assertEquals(key, DeeplKey.get(app))
            assertTrue(DeeplKey.enabled(app))
            assertEquals(Deepl.Usage(500_000, 500_000), DeeplKey.lastUsage(app))
        } finally { RemoteHost.stop() }
    }

    @Test fun subtitleIsUpgradedAndCounted() {
        val svc = Robolectric.buildService(TranslatorService::class.java).get()
        val ov = SubtitleOverlay(app, 1920, 1080, ScreenLayout(), 40, 80, false, false, Color.WHITE,
            false, false, 0, 0, 0, 0, 0, false, false, emptyMap())
        svc.overlay = ov; svc.showSeq = 1
        val text = "The bridge is out.\nWe go around the lake."
        val job = DeeplTranslator.plan(key, Lang.CS, text, null)!!
        val (improved, chars) = DeeplTranslator.stats.run { improved to chars }
        var shown: List<Segment>? = null
        assertTrue(DeeplTranslator.tryStart())
        runBlocking { showDeeplResult(TextLogic.segments(text), job, svc, 1, svc.tracker.revision, ov) { shown = it } }
        assertEquals(listOf("[CS] The bridge is out.", "[CS] We go around the lake."), shown!!.map { it.body })
        assertEquals(improved + 1, DeeplTranslator.stats.improved)
        val billed = Deepl.billedChars(job.sources).toLong()
        assertEquals(chars + billed, DeeplTranslator.stats.chars)
        assertEquals(500_000 - billed, DeeplTranslator.check(key).usage!!.left)
    }

    @Test fun pastQuotaDeeplPausesAndOfflineCarriesOn() {
        System.setProperty("deepl.stub.keys", "$key=10"); StandIns.startAll()   // a key with a 10-character limit
        DeeplKey.save(app, key)
        val job = DeeplTranslator.plan(key, Lang.CS, "The bridge is out.", null)!!
        assertTrue(DeeplTranslator.tryStart())
        assertEquals(Deepl.Problem.QUOTA, runBlocking { DeeplTranslator.fetch(job) }.problem)
        assertFalse(DeeplTranslator.tryStart())
        assertTrue(DeeplTranslator.backoff.minutesLeft(SystemClock.uptimeMillis()) >= 60)
        // The offline model: download, ready, warm-up, translation.
        val ready = CompletableDeferred<Boolean>()
        OfflineTranslator.ensureModel(Lang.CS) { ready.complete(it) }
        assertTrue(runBlocking { ready.await() } && OfflineTranslator.isReady(Lang.CS))
        val mark = DiagLog.mark()
        runBlocking { PrepareModelWarmUp(Lang.CS, Robolectric.buildService(TranslatorService::class.java).get()).run() }
        assertTrue(DiagLog.since(mark).any { "WARM|cs|" in it })
        assertEquals("[cs] The bridge is out.", runBlocking { OfflineTranslator.translateSubtitle(Lang.CS, "The bridge is out.") })
        // A new key starts with a clean backoff.
        DeeplKey.save(app, key.removeSuffix(":fx"))
        assertTrue(DeeplTranslator.backoff.allowed(SystemClock.uptimeMillis()))
    }
}
