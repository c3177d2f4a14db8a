package cz.cyranix

import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import cz.cyranix.core.Ps5Host
import cz.cyranix.core.TvType
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

/** The demo job end to end: DemoFeeder frames → StreamReader → OCR → tracker → translation → overlay. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TranslatorServiceTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Lets the app run until [done] or [ms] of real time. Its clock moves with real time once frames
     * arrive; before that (the codec fallback's wait) ten times faster.
     */
    private fun runUntil(ms: Long, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            if (done()) return true
            Thread.sleep(100)
            val framesArrive = (TranslatorService.frameReader?.decoded ?: 0L) > 0L
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(if (framesArrive) 100 else 1000))
        }
        return done()
    }

    @Test
    fun demoShowsTranslatedSubtitlesAndObeysPauseAndStop() {
        // The user has let the app draw over other apps; as MainActivity's "try the demo": the
        // service in demo mode and the test card in front.
        org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true)
        val ctl = Robolectric.buildService(TranslatorService::class.java, Intent("cz.cyranix.START_DEMO")).create().startCommand(0, 1)
        Robolectric.buildActivity(TestCardActivity::class.java).setup()
        val svc = ctl.get()
        assertTrue(TranslatorService.running)
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(2, n.actions.size)   // pause and stop; snapshots only when switched on

        // A demo line, translated by the offline stand-in, reaches the overlay with its speaker.
        assertTrue(runUntil(120_000) { overlayTexts().any { it.contains(": [cs] ") } })
        // It hides when the game's line goes (the demo's pause after each line).
        assertTrue(runUntil(20_000) { svc.overlay?.isShown == false })

        // PAUSE hides everything and stops reading; a second PAUSE resumes.
        svc.onStartCommand(Intent("cz.cyranix.PAUSE"), 0, 2)
        assertTrue(TranslatorService.paused)
        assertFalse(runUntil(4_000) { svc.overlay?.isShown == true })
        svc.onStartCommand(Intent("cz.cyranix.PAUSE"), 0, 3)
        assertFalse(TranslatorService.paused)
        assertTrue(runUntil(120_000) { svc.overlay?.isShown == true })

        // STOP ends the service.
        svc.onStartCommand(Intent("cz.cyranix.STOP"), 0, 4)
        assertTrue(shadowOf(svc).isStoppedBySelf)
        ctl.destroy()
        assertFalse(TranslatorService.running)
    }

    @Test
    fun withTvSendingTheDemoLinesReachTheTv() {
        // A Samsung TV shows the subtitles itself: the service sends them over its TV link.
        Prefs.setTvType(app, TvType.SAMSUNG)
        Robolectric.buildService(TranslatorService::class.java, Intent("cz.cyranix.START_DEMO")).create().startCommand(0, 1)
        Robolectric.buildActivity(TestCardActivity::class.java).setup()
        val tv = standin.TvReceiverStandIn("tizen", "1.0.0", "QE55Q80").connect()
        tv.hello()
        assertTrue(runUntil(120_000) { tv.received.any { "\"titulek\"" in it && "[cs]" in it } })
        assertTrue(runUntil(20_000) { tv.received.any { "\"skryj\"" in it } })
        // A setting changed on the TV applies here and reaches the TV back.
        tv.change("pruhlednost", 60)
        assertTrue(runUntil(10_000) { Prefs.opacity(app) == 60 })
        tv.close()
    }

    @Test
    fun statusOverTheGameFollowsItsSetting() {
        // Translating from the PS5 on an Android TV, with "Status over the game" off: no panel.
        org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true)
        Prefs.setTvType(app, TvType.ANDROID)
        Prefs.setStatusMode(app, 0)
        Prefs.setPs5Host(app, Ps5Host("127.0.0.1", "PS5-test", ByteArray(16) { 0x31 }, ByteArray(16), ByteArray(6) { 2 }))
        val ctl = Robolectric.buildService(TranslatorService::class.java, Intent(app, TranslatorService::class.java)).create().startCommand(0, 1)
        fun panel() = overlayTexts().any { it.startsWith("●") && "PS5-test" in it }
        assertFalse(runUntil(8_000) { panel() })
        // Dynamic: the status shows as soon as it is switched on.
        Prefs.setStatusMode(app, 1)
        assertTrue(runUntil(8_000) { panel() })
        ctl.destroy()
    }
}
