package cz.cyranix

import cz.cyranix.core.ScreenLayout
import cz.cyranix.core.Segment
import cz.cyranix.core.TvLog
import cz.cyranix.core.TvSender
import cz.cyranix.core.TvType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import standin.TvReceiverStandIn
import java.time.Duration
import java.util.concurrent.TimeUnit

/** The TV link as the app wires it, with the TV receiver stand-in on loopback. */
@RunWith(RobolectricTestRunner::class)
class TvLinkTest {
    private val app = RuntimeEnvironment.getApplication()
    private val tvs = mutableListOf<TvReceiverStandIn>()

    @After fun end() { tvs.forEach { it.close() }; TvIdle.stop() }

    private fun tv(platform: String, version: String, model: String) =
        TvReceiverStandIn(platform, version, model).connect().also { tvs.add(it) }

    /** Runs the main looper (advancing its clock by [step]) until [done]. */
    private fun until(step: Duration = Duration.ZERO, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 8000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            ShadowLooper.idleMainLooper(step.toMillis(), TimeUnit.MILLISECONDS)
            Thread.sleep(20)
        }
    }

    @Test fun idleLinkTakesHelloAndChange() {
        Prefs.setTvType(app, TvType.SAMSUNG)
        Prefs.setWizardDone(app, true)
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()   // Home, translation off
        val tv = tv("tizen", "1.0.0", "QE55Q80")
        assertEquals(Prefs.opacity(app).toLong(), tv.next("nastaveni")["pruhlednost"])
        tv.next("stav")
        assertEquals(1, TvIdle.connected)

        tv.hello()
        until { TvProfile.active(app) == "tizen:QE55Q80" }
        assertTrue(TvChoice.seen(app, TvType.SAMSUNG))
        assertEquals("QE55Q80 · 1.0.0", Prefs.tvSeen(app, "tizen"))
        assertTrue(TvChoice.short(app).first, TvChoice.short(app).first.startsWith("Samsung QE55Q80"))
        // Home shows the TV come without being left.
        until(Duration.ofSeconds(1)) { "Samsung QE55Q80 · ${tx(app, "tv_st_on")}" in shownTexts(home.window.decorView) }

        tv.change("pruhlednost", 60)
        tv.change("poloha", "nahore")
        until { Prefs.layout(app).position == ScreenLayout.Position.TOP }
        assertEquals(60, Prefs.opacity(app))
        // The link sends the applied settings back.
        until { tv.received.any { "\"pruhlednost\":60" in it && "\"poloha\":\"nahore\"" in it } }

        // Another TV gets its own look; the first one's comes back with its hello.
        tv("webos", "1.0.0", "OLED55C1").hello()
        until { TvProfile.active(app) == "webos:OLED55C1" }
        Prefs.setOpacity(app, 20)
        tv.hello()
        until { Prefs.opacity(app) == 60 }

        tv.log("video 1920x1080 ok")
        until { "video 1920x1080 ok" in TvLog.read() }
        // The app's support QR reaches every TV.
        until { tv.received.any { "\"typ\":\"podpora\",\"qr\":\"data:image/png;base64," in it } }
    }

    @Test fun serviceLinesReachTheTvAndHide() {
        Prefs.setTvType(app, TvType.LG)
        TvIdle.ensure(app)
        val tv = tv("webos", "1.0.0", "OLED55C1")
        tv.next("nastaveni")
        // The service takes the idle link and wires the overlay's subtitle callback to it.
        val s = TvIdle.take()!!
        val ov = SubtitleOverlay(app, 1920, 1080, Prefs.layout(app), 24, 80, false, true, -1, false, false, 1, 0,
            20, -1, -1, false, false, emptyMap(),
            onSubtitle = { src, dst, boxes -> if (src == null) s.hide() else s.show(src, dst, boxes) })
        ov.show(listOf(Segment(null, "Kde je loď?")), "Where is the ship?", 0.85f, 0.9f)
        val line = tv.next("titulek")
        assertEquals("Kde je loď?", line["text"])
        assertEquals("Where is the ship?", (line["vzhled"] as Map<*, *>)["original"])
        ov.hide()
        tv.next("skryj")
        s.stop()
    }

    @Test fun samsungScreenSendsTestLine() {
        Prefs.setTvType(app, TvType.ANDROID)   // no idle link: the screen listens itself
        val screen = Robolectric.buildActivity(SamsungInstallActivity::class.java).setup()
        val tv = tv("tizen", "1.0.0", "QE55Q80")
        until { TvSender.lastSeen?.announce == null }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)   // the screen's poll sees the TV, not yet announced
        tv.hello()
        until(Duration.ofSeconds(1)) { tv.received.any { "titulek" in it } }
        assertEquals(tx(app, "ss_test_bar"), tv.next("titulek")["text"])
        screen.pause().stop().destroy()
    }

    @Test fun samsungScreenSendsTestLineThroughTheIdleLink() {
        Prefs.setTvType(app, TvType.SAMSUNG)
        TvIdle.ensure(app)              // the main screen holds the TV link
        val screen = Robolectric.buildActivity(SamsungInstallActivity::class.java).setup()
        val tv = tv("tizen", "1.0.0", "QE55Q80")
        until { TvSender.lastSeen?.announce == null }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        tv.hello()
        until(Duration.ofSeconds(1)) { tv.received.any { "titulek" in it } }
        assertEquals(tx(app, "ss_test_bar"), tv.next("titulek")["text"])
        screen.pause().stop().destroy()
    }
}
