/*
 * Runs the DeepL flows under Robolectric against the DeepL endpoint that DeeplStandIn registers,
 * with a television configuration. Keys are entered three ways (the TV's setup page, the
 * Translation page and the phone page), checked, and saved through DeeplKey. A subtitle is then
 * upgraded through showDeeplResult, the demo feeds lines through DeepL, and past the quota the
 * backoff pauses DeepL while the offline model carries on. Each test begins in standIn(); tests
 * that post to the TV's pages first give the device a home-network address with homeNetwork(), and
 * translationPage() opens MainActivity directly on its Translation page.
 */
package cz.cyranix

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import cz.cyranix.core.Deepl
import cz.cyranix.core.DemoGame
import cz.cyranix.core.DiagLog
import cz.cyranix.core.Lang
import cz.cyranix.core.PhoneLogin
import cz.cyranix.core.ScreenLayout
import cz.cyranix.core.Segment
import cz.cyranix.core.SubtitleHistory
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSettings
import standin.DeeplStandIn
import standin.StandIns
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Duration

/** DeepL against its stand-in: the key (setup page, Translation page, phone page), the upgrade of a subtitle, the demo, the quota. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "television")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DeeplJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The key every test uses; bad variants are derived from it (a truncated prefix, '0' replaced
     * by '1', the ':fx' suffix removed).
     */
    private val key = "0f1e2d3c-4b5a-6978-8695-a4b3c2d1e0f9:fx"

    @Before fun standIn() { RemoteHost.stop(); StandIns.start(); DeeplStandIn.register(); DeeplStandIn.allow(key, 500_000); DeeplTranslator.newKey() }

    /** The TV is at 192.168.1.20 in its home network; its pages for the phone are reached here on loopback ([post]). */
    private fun homeNetwork() {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // The address goes onto the active network's link properties; that network is what the
        // app's page URLs are built from.
        shadowOf(cm).setLinkProperties(cm.activeNetwork, LinkProperties().apply { addLinkAddress(LinkAddress("192.168.1.20/24")) })
    }

    /**
     * Only the port and path of the given URL are kept and the host becomes loopback, so any query
     * string is dropped. The body is read as text, and an error status throws from inputStream
     * instead of returning.
     */
    private fun post(url: String, form: String) = (URL(url).let { URL("http", "127.0.0.1", it.port, it.path) }.openConnection() as HttpURLConnection).run {
        doOutput = true
        outputStream.use { it.write(form.toByteArray()) }
        inputStream.use { String(it.readBytes()) }
    }

    private fun translationPage(): Activity {
        // With the wizard done, MainActivity opens on its menu rather than the setup guide (see
        // MainScreenTest), so the m_translate entry can be tapped.
        Prefs.setWizardDone(app, true)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { tapText(it.window.decorView, app.tx("m_translate")) }
    }

    /**
     * Depth-first, parent before children, the root included.
     */
    private fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    @Test fun keyFromSetupPageIsCheckedAndSaved() {
        homeNetwork()
        assertTrue(RemoteHost.start(app))
        // This local post shadows the class's helper: it sends op=deepl with the key URL-encoded
        // to the setup page.
        fun post(k: String) = post(RemoteHost.pageUrl(app)!!, "op=deepl&key=${URLEncoder.encode(k, "UTF-8")}")
        try {
            // A malformed key is answered BAD without any check at DeepL.
            assertEquals("BAD", post("0f1e2d3c-4b5a"))
            // A key of the right shape that DeeplStandIn does not know is REJECTED, and nothing is
            // saved.
            assertEquals("REJECTED", post(key.replace('0', '1')))
            assertNull(DeeplKey.get(app))
            // Surrounding whitespace and a newline are trimmed before the check, so this passes.
            assertEquals("OK", post(" $key\n"))
            assertEquals(key, DeeplKey.get(app))
            assertTrue(DeeplKey.enabled(app))
            assertEquals(Deepl.Usage(500_000, 500_000), DeeplKey.lastUsage(app))
        } finally { RemoteHost.stop() }
    }

    @Test fun keyTypedOnTheTranslationPageIsChecked() {
        val root = translationPage().window.decorView
        tapText(root, app.tx("dl_key_save"))   // with the field empty
        waitWeb { app.tx("dl_e_shape") in shownTexts(root) }
        // The key field is found by its hint, because the page has more than one EditText.
        views(root).filterIsInstance<EditText>().first { it.hint == app.tx("dl_key_hint") }.setText(key)
        tapText(root, app.tx("dl_key_save"))
        waitWeb { app.tx("dl_usage").format(500_000, 500_000) in shownTexts(root) }
        assertEquals(key, DeeplKey.get(app))
        assertTrue(DeeplKey.enabled(app))
    }

    @Test fun keyFromThePhonePageIsCheckedAndSaved() {
        homeNetwork()
        val root = translationPage().window.decorView
        tapText(root, app.tx("dl_key_phone"))
        // The phone page's URL is read off the TV screen: the text line that starts with the pa_pc
        // label, with that label removed.
        val url = shownTexts(root).single { it.startsWith(app.tx("pa_pc")) }.removePrefix(app.tx("pa_pc"))
        // The phone page answers in HTML, so the expected messages are compared in their
        // PhoneLogin.esc form.
        assertTrue(post(url, "key=0f1e2d3c-4b5a").contains(PhoneLogin.esc(app.tx("dl_e_shape"))))
        assertTrue(post(url, "key=" + URLEncoder.encode(key, "UTF-8")).contains(PhoneLogin.esc(app.tx("dl_w_ok"))))
        assertEquals(key, DeeplKey.get(app))
        // The Translation page then shows the saved key's check.
        waitWeb { app.tx("dl_usage").format(500_000, 500_000) in shownTexts(root) }
    }

    @Test fun subtitleIsUpgradedAndCounted() {
        val svc = Robolectric.buildService(TranslatorService::class.java).get()
        // An overlay of a fixed 1920×1080 screen; only its use as the target of showDeeplResult
        // matters here.
        val ov = SubtitleOverlay(app, 1920, 1080, ScreenLayout(), 40, 80, false, false, Color.WHITE,
            false, false, 0, 0, 0, 0, 0, false, false, emptyMap())
        // The sequence number 1 and the tracker's current revision passed to showDeeplResult match
        // the service's own state.
        svc.overlay = ov; svc.showSeq = 1
        val text = "The bridge is out.\nWe go around the lake."
        val job = DeeplTranslator.plan(key, Lang.CS, text, null)!!
        // DeeplTranslator.stats is read first, so the checks compare increases, not absolute
        // values.
        val (improved, chars) = DeeplTranslator.stats.run { improved to chars }
        var shown: List<Segment>? = null
        // tryStart must let the job through; past the quota it returns false (see
        // pastQuotaDeeplPausesAndOfflineCarriesOn).
        assertTrue(DeeplTranslator.tryStart())
        runBlocking { showDeeplResult(TextLogic.segments(text), job, svc, 1, svc.tracker.revision, ov) { shown = it } }
        // Each line of the text is its own segment, and DeepL output carries the uppercase "[CS] "
        // tag.
        assertEquals(listOf("[CS] The bridge is out.", "[CS] We go around the lake."), shown!!.map { it.body })
        assertEquals(improved + 1, DeeplTranslator.stats.improved)
        val billed = Deepl.billedChars(job.sources).toLong()
        assertEquals(chars + billed, DeeplTranslator.stats.chars)
        // The key's remaining allowance falls by exactly the characters billed for the job's
        // sources.
        assertEquals(500_000 - billed, DeeplTranslator.check(key).usage!!.left)
    }

    /**
     * Lets the demo run until [done], at most four minutes: its clock moves 1 s a turn of 100 ms until
     * frames arrive, then holds, so that even a slow OCR reads the line shown.
     */
    private fun runUntil(done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 240_000
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(100)
            // idleFor(0) runs only the tasks already due, so once frames have been decoded the
            // clock stays put on the current demo line.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(if ((TranslatorService.frameReader?.decoded ?: 0L) > 0L) 0 else 1000))
        }
        return done()
    }

    @Test fun demoLinesComeFromDeeplUntilTheQuota() {
        // A key and every other setting at its default.
        assertEquals("OK", RemoteHost.deeplKey(app, key))
        ShadowSettings.setCanDrawOverlays(true)
        // Overlay permission is granted first, because without it the demo does not start (see
        // MainScreenTest.demoStartsFromHome).
        val ctl = Robolectric.buildService(TranslatorService::class.java, Intent("cz.cyranix.START_DEMO")).create().startCommand(0, 1)
        Robolectric.buildActivity(TestCardActivity::class.java).setup()
        val (improved, cached) = DeeplTranslator.stats.run { improved to cached }
        // Uppercase "[CS] " marks a line from DeepL; the offline model's lines use lowercase "[cs]
        // ".
        assertTrue(runUntil { overlayTexts().any { "[CS] " in it } })
        assertTrue(DeeplTranslator.stats.improved > improved)
        // Read again after a pause, the line comes from DeepL's cache.
        ctl.get().onStartCommand(Intent("cz.cyranix.PAUSE"), 0, 2)
        ctl.get().onStartCommand(Intent("cz.cyranix.PAUSE"), 0, 3)
        assertTrue(runUntil { DeeplTranslator.stats.cached > cached })
        // Past the quota the demo's next line goes offline and DeepL pauses (a line of known words
        // needs no DeepL: then one more line).
        DeeplStandIn.allow(key, 0)
        // At most two more lines are taken through; return@repeat skips a pass once the backoff
        // already bars DeepL.
        repeat(2) {
            if (!DeeplTranslator.backoff.allowed(SystemClock.uptimeMillis())) return@repeat
            val last = SubtitleHistory.all().first().original
            // Moving the clock by one shown line plus one gap brings the demo to its next line.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DemoGame.SHOWN_MS + DemoGame.GAP_MS))
            assertTrue(runUntil { SubtitleHistory.all().first().original != last })
        }
        assertTrue(runUntil { !DeeplTranslator.backoff.allowed(SystemClock.uptimeMillis()) && overlayTexts().any { "[cs] " in it } })
        val root = translationPage().window.decorView
        // Only the text before %s in dl_paused is compared, because the rest is filled in at run
        // time.
        assertTrue(shownTexts(root).any { it.startsWith(app.tx("dl_paused").substringBefore("%s")) })
        ctl.get().onStartCommand(Intent("cz.cyranix.STOP"), 0, 4)
        ctl.destroy()
    }

    @Test fun pastQuotaDeeplPausesAndOfflineCarriesOn() {
        // The property is set before startAll, so the key is allowed 10 characters; "The bridge is
        // out." has 18, so the fetch below reports QUOTA.
        System.setProperty("deepl.stub.keys", "$key=10"); StandIns.startAll()   // a key with a 10-character limit
        DeeplKey.save(app, key)
        val job = DeeplTranslator.plan(key, Lang.CS, "The bridge is out.", null)!!
        assertTrue(DeeplTranslator.tryStart())
        assertEquals(Deepl.Problem.QUOTA, runBlocking { DeeplTranslator.fetch(job) }.problem)
        assertFalse(DeeplTranslator.tryStart())
        // After QUOTA, tryStart refuses and the backoff runs for at least 60 minutes.
        assertTrue(DeeplTranslator.backoff.minutesLeft(SystemClock.uptimeMillis()) >= 60)
        // The offline model: download, ready, warm-up, translation.
        val ready = CompletableDeferred<Boolean>()
        OfflineTranslator.ensureModel(Lang.CS) { ready.complete(it) }
        assertTrue(runBlocking { ready.await() } && OfflineTranslator.isReady(Lang.CS))
        // With the mark, since() returns only the log lines written by the warm-up.
        val mark = DiagLog.mark()
        runBlocking { PrepareModelWarmUp(Lang.CS, Robolectric.buildService(TranslatorService::class.java).get()).run() }
        assertTrue(DiagLog.since(mark).any { "WARM|cs|" in it })
        assertEquals("[cs] The bridge is out.", runBlocking { OfflineTranslator.translateSubtitle(Lang.CS, "The bridge is out.") })
        // A new key starts with a clean backoff.
        DeeplKey.save(app, key.removeSuffix(":fx"))
        assertTrue(DeeplTranslator.backoff.allowed(SystemClock.uptimeMillis()))
    }
}
