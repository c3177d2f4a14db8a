/*
 * Drives the app's start under Robolectric. It covers the Application class and the files it
 * opens, the launcher intent resolving to MainActivity, and skipping the setup guide. It also
 * covers each menu page changing the shown texts, a look setting surviving a relaunch, and an
 * update offer from the version file that WebHostsStandIn serves. Further tests cover the demo
 * start being blocked until overlay permission is granted, extras sent by other parts of the app,
 * and the black screen opened from the read feed. tap() finds a view by its localized text, clicks
 * its nearest clickable ancestor and idles the main looper, so every later check sees the page
 * after the click.
 */
package cz.cyranix

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cz.cyranix.core.ReadFeed
import cz.cyranix.core.TvLog
import cz.cyranix.core.UpdateCheck
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import standin.StandIns
import standin.WebHostsStandIn

/** The app's start: the Application from the manifest, the launcher screen, its pages and intents. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Depth-first, parent before children, the root included.
     */
    private fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private fun texts(a: Activity) = views(a.window.decorView).filterIsInstance<TextView>().map { it.text.toString() }

    /** Clicks the view that shows the text of [key], as a user would. */
    private fun tap(a: Activity, key: String) {
        val v = views(a.window.decorView).first { (it as? TextView)?.text?.toString() == app.tx(key) }
        // The label itself often has no listener, so the walk goes up the parents to the first
        // view that has one.
        generateSequence(v) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        // Idling runs the posted work of the click before the caller reads the texts.
        shadowOf(a.mainLooper).idle()
    }

    private fun launch(): Activity {
        // The intent comes from the manifest's launcher entry and must name MainActivity.
        val i = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, i.component!!.className)
        return Robolectric.buildActivity(MainActivity::class.java, i).setup().get()
    }

    @Test
    fun appStartsWithItsFiles() {
        assertTrue(app is App)
        // The log and the read feed both keep their files in filesDir.
        assertEquals(app.filesDir, TvLog.file!!.parentFile)
        assertEquals(app.filesDir, ReadFeed.file!!.parentFile)
        assertNotNull(Thread.getDefaultUncaughtExceptionHandler())
    }

    @Test
    fun pagesOpenAndSettingsAreKept() {
        val a = launch()
        // A new user starts in the setup guide and can skip it.
        assertTrue(texts(a).contains(app.tx("wz_skip")))
        tap(a, "wz_skip")
        for (page in listOf("m_home", "m_zones", "m_look", "m_translate", "m_settings", "m_history", "m_license", "m_help")) {
            val shown = texts(a)
            tap(a, page)
            // Every page except m_home must change the shown texts. m_home comes first, right
            // after the guide is skipped, and may leave them unchanged; the page key is the
            // failure message.
            assertTrue(page, page == "m_home" || texts(a) != shown)
        }
        tap(a, "m_look")
        val before = Prefs.matchSize(app)
        // Choosing automatic size changes the stored matchSize value.
        tap(a, "l_size_auto")
        assertNotEquals(before, Prefs.matchSize(app))
        // Kept after a restart of the screen.
        launch()
        // A new MainActivity still sees the changed value, so it was stored in Prefs and not only
        // in the screen.
        assertNotEquals(before, Prefs.matchSize(app))
    }

    @Test
    fun openingTheAppChecksForAnUpdate() {
        StandIns.start(); WebHostsStandIn.register()
        // The served body of version.txt is what Home turns into the "upd_new (1.0.01)" text.
        WebHostsStandIn.serve(UpdateCheck.url(UpdateCheck.Channel.STABLE, "version.txt"), "286 1.0.01")
        Prefs.setWizardDone(app, true)
        val a = launch()
        // Home offers the newer version at once, however soon after boot.
        waitWeb { texts(a).contains("${app.tx("upd_new")} (1.0.01)") }
    }

    @Test
    fun demoStartsFromHome() {
        Prefs.setWizardDone(app, true)
        val a = launch()
        // On an Android TV the overlay permission comes first.
        tap(a, "b_testcard")
        // Without the permission there is only a toast, and no service is started.
        assertEquals(app.tx("need_overlay"), ShadowToast.getTextOfLatestToast())
        assertEquals(null, shadowOf(app).nextStartedService)
        ShadowSettings.setCanDrawOverlays(true)
        tap(a, "b_testcard")
        // With the permission the demo service and the test card start together.
        assertEquals("cz.cyranix.START_DEMO", shadowOf(app).nextStartedService.action)
        assertEquals(TestCardActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun intentsFromOtherPartsAreHandled() {
        Prefs.setWizardDone(app, true)
        // AtvInstaller starts the screen with the phone's key.
        Robolectric.buildActivity(MainActivity::class.java,
            Intent(app, MainActivity::class.java).putExtra("klic_telefonu", "abcdefghijkl")).setup()
        // The phone key passed in the klic_telefonu extra is stored as Prefs.remoteKey.
        assertEquals("abcdefghijkl", Prefs.remoteKey(app))
        // PhoneHelperActivity asks for the TV type choice.
        Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra("vyber_tv", true)).setup()
        // The vyber_tv extra opens the TV type dialog.
        assertTrue(ShadowDialog.getLatestDialog()?.isShowing == true)
    }

    @Test
    fun blackScreenFromReadFeedGoesBackOnTap() {
        Prefs.setWizardDone(app, true)
        // The read feed's black-screen button works while translating (here: the demo).
        val svc = Robolectric.buildService(TranslatorService::class.java, Intent("cz.cyranix.START_DEMO")).create().startCommand(0, 1)
        val feed = Robolectric.buildActivity(ReadFeedActivity::class.java).setup().get()
        // The button has no text and is found by its content description.
        views(feed.window.decorView).first { it.contentDescription == app.tx("bs_btn") }.performClick()
        val next = shadowOf(app).nextStartedActivity
        assertEquals(BlackScreenActivity::class.java.name, next.component!!.className)
        val black = Robolectric.buildActivity(BlackScreenActivity::class.java, next).setup().get()
        (black.window.decorView as ViewGroup).let { views(it).first { v -> v.hasOnClickListeners() }.performClick() }
        // Any click on the black screen finishes it.
        assertTrue(black.isFinishing)
        svc.destroy()
    }
}
