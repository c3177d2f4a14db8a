/*
 * Drives the LG, Android TV and Samsung install screens and installers against TV classes
 * listening on loopback, then checks what the screens show and what the TV side recorded. Each TV
 * started by a test adds its stop or close function to stops, and end() runs them after the test.
 * The until loop pumps the main looper so screen polls and timers fire while background work
 * reaches the TVs. Screens are driven through view tags: type fills an EditText, click presses a
 * view, and shows searches visible TextViews.
 */
package cz.cyranix

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import cz.cyranix.core.AtvError
import cz.cyranix.core.AtvException
import cz.cyranix.core.LgError
import cz.cyranix.core.LgException
import cz.cyranix.core.TvSender
import cz.cyranix.core.TvType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import standin.AndroidTvStandIn
import standin.LgDevSiteStandIn
import standin.LgTvStandIn
import standin.SamsungTvStandIn
import standin.StandIns
import standin.TvReceiverStandIn
import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit

/** The TV installers as their screens run them, against TV stand-ins on loopback. */
@RunWith(RobolectricTestRunner::class)
class TvInstallTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Stop functions of TVs started during the test; JUnit runs end() even after a failed
     * assertion, so every started TV is shut.
     */
    private val stops = mutableListOf<() -> Unit>()
    /**
     * The screen under test, kept only for the timeout message; it stays null in tests that call
     * an installer directly.
     */
    private var shown: Activity? = null

    @After fun end() = stops.forEach { it() }

    /** Runs the main looper, its clock moved by [stepMs] each round, until [done]. */
    private fun until(stepMs: Long = 0, done: () -> Boolean) {
        // A 30 s real-time limit, separate from the looper clock that stepMs advances.
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            // The message lists the screen's texts, which shows the step it stalled on.
            if (System.currentTimeMillis() > end) fail("timed out: " + shown?.let(::texts))
            // With stepMs 0 only tasks already due run; a positive step also fires delayed posts
            // such as repeated checks.
            ShadowLooper.idleMainLooper(stepMs, TimeUnit.MILLISECONDS)
            // Gives background threads time to talk to the TV between looper rounds.
            Thread.sleep(20)
        }
    }

    /**
     * Collects texts depth-first from the decor view; EditText is skipped so typed input such as
     * the IP never counts as shown text.
     */
    private fun texts(a: Activity): List<String> {
        val out = ArrayList<String>()
        fun walk(v: View) {
            if (v is TextView && v !is EditText) out += v.text.toString()
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(a.window.decorView)
        return out
    }

    private fun shows(a: Activity, text: String) = texts(a).any { text in it }
    /**
     * A missing tag gives a null view, and the call throws instead of passing silently.
     */
    private fun click(a: Activity, tag: String) = a.window.decorView.findViewWithTag<View>(tag).performClick()
    private fun type(a: Activity, tag: String, s: String) = a.window.decorView.findViewWithTag<EditText>(tag).setText(s)

    /**
     * Registers a developer-mode session with secondsLeft remaining and starts an LG TV holding
     * its token, using the passphrase pass when one is given.
     */
    private fun lgTv(secondsLeft: Long, pass: String? = null): LgTvStandIn {
        StandIns.start(); LgDevSiteStandIn.register()
        val token = LgDevSiteStandIn.session(secondsLeft)
        return (if (pass == null) LgTvStandIn(token) else LgTvStandIn(token, pass)).start().also { stops += it::stop }
    }

    @Test fun lgInstallFromScreenThenDeveloperModeShownAndRenewed() {
        // 500 * 3600 = 1,800,000 seconds, that is 500 hours of developer mode.
        val tv = lgTv(500 * 3600L)
        Prefs.setTvType(app, TvType.LG)
        val screen = Robolectric.buildActivity(LgInstallActivity::class.java).setup().get().also { shown = it }
        type(screen, "lgip", "127.0.0.1")
        type(screen, "lgpass", tv.passphrase)
        until(1000) { shows(screen, tx(app, "lg_next_ready")) }    // TV, developer mode and key server found
        click(screen, "lggo")
        until { shows(screen, tx(app, "lg_r_launched")) }
        // The install line carries the installed version, which is 1.0.0 here.
        assertTrue(shows(screen, tx(app, "lg_r_install").replace("%s", "1.0.0")))
        assertEquals(listOf("cz.cyranix.tv"), tv.installs)
        assertEquals(listOf("cz.cyranix.tv"), tv.launches)
        assertTrue(tv.file("${LgTvStandIn.APPS}/cz.cyranix.tv/index.html").isFile)
        assertTrue(LgVault(app).paired("127.0.0.1"))
        // The installed version is stored per TV address under version_<ip>.
        assertEquals("1.0.0", app.getSharedPreferences("lg_trezor", 0).getString("version_127.0.0.1", null))
        assertEquals(tv.token, LgVault(app).token("127.0.0.1"))

        // The session token read from the TV gives the developer-mode time: 500 h = 20 days.
        until { shows(screen, tx(app, "lg_dev_days").replace("%d", "20")) }
        click(screen, "lgrenew")
        // Both must hold: the site counted exactly one reset for this token, and the screen shows
        // the renewed day count.
        until { LgDevSiteStandIn.resets[tv.token] == 1 && shows(screen, tx(app, "lg_dev_days").replace("%d", "41")) }
        assertTrue(LgDevMode.known(app)!!.seconds > 999 * 3600L)
    }

    @Test fun lgWrongPassphraseIsReported() {
        val tv = lgTv(500 * 3600L, "A1B2C3")
        try {
            // The passphrase differs from the TV's in its last character only; fail() makes sure
            // the call does not return normally.
            LgInstaller(app).run("127.0.0.1", "A1B2C4", false) {}
            fail()
        } catch (e: LgException) {
            assertEquals(LgError.PASSPHRASE, e.code)
        }
        // A failed pairing leaves neither a stored pairing nor an install.
        assertFalse(LgVault(app).paired("127.0.0.1"))
        assertTrue(tv.installs.isEmpty())
    }

    private fun androidTv() = AndroidTvStandIn().start().also { stops += it::stop }

    @Test fun androidTvInstallAfterAllowPromptAndLaunchWithPhoneKey() {
        val tv = androidTv()
        val screen = Robolectric.buildActivity(AtvInstallActivity::class.java).setup().get().also { shown = it }
        type(screen, "atip", "127.0.0.1")
        until(3000) { shows(screen, "➜ " + tx(app, "at_s_confirm")) }   // TV and ADB found, key not yet allowed
        click(screen, "atgo")
        until { shows(screen, tx(app, "at_r_off")) }
        assertTrue(shows(screen, "Acme TV-55 · " + tx(app, "at_r_install").replace("%s", "1.0.00")))
        // The allow prompt appeared exactly once on the TV.
        assertEquals(1, tv.prompts.get())
        assertEquals(285L, tv.installed["cz.cyranix"]!!.code)
        // The launch carries the phone's remote key under klic_telefonu.
        assertEquals(Prefs.remoteKey(app), tv.launches.single().extras["klic_telefonu"])
        assertTrue(AtvVault(app).allowed("127.0.0.1"))
    }

    @Test fun androidTvKeyRefusedOnTheTv() {
        // The TV answers the allow prompt with a refusal.
        val tv = androidTv().apply { allow = false }
        try {
            AtvInstaller(app).run("127.0.0.1") { _, _ -> }
            fail()
        } catch (e: AtvException) {
            assertEquals(AtvError.REFUSED, e.code)
        }
        assertEquals(1, tv.prompts.get())
        assertTrue(tv.installed.isEmpty())
        assertFalse(AtvVault(app).allowed("127.0.0.1"))
    }

    @Test fun samsungStepsToReadyAndPackageSaved() {
        SamsungTvStandIn().start().also { stops += it::stop }
        Prefs.setTvType(app, TvType.ANDROID)     // no idle TV link: the screen listens itself
        val screen = Robolectric.buildActivity(SamsungInstallActivity::class.java).setup().get().also { shown = it }
        // SSDP finds the TV, the port check sees developer mode: the installer step is next.
        until(1000) { shows(screen, "✔ " + tx(app, "sa_dev")) && shows(screen, tx(app, "sa_found").replace("%s", "127.0.0.1")) }
        click(screen, "ssok")                    // installer app set up
        click(screen, "ssok")                    // source added
        assertTrue(shows(screen, "➜ " + tx(app, "sa_install")))
        // The receiver connects only once the screen is listening; hello is sent after TvSender
        // has recorded the connection.
        val tv = TvReceiverStandIn("tizen", "1.0.0", "QE55Q80").connect()
        stops += tv::close
        until { TvSender.lastSeen != null }
        tv.hello()
        until(1000) { shows(screen, "✔ " + tx(app, "sa_ready")) }

        click(screen, "sspc")
        click(screen, "sssave")
        // Save starts a document picker for a result instead of writing a file itself.
        val pick = shadowOf(screen).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.intent.action)
        assertEquals("CyraNix-Samsung-1.0.0-nepodepsany.wgt", pick.intent.getStringExtra(Intent.EXTRA_TITLE))
        // The document the user picked, as the system's document provider hands it over.
        val doc = Uri.parse("content://com.android.externalstorage.documents/document/primary%3ACyraNix.wgt")
        // Writes the resolver makes to doc land in saved.
        val saved = ByteArrayOutputStream().also { shadowOf(app.contentResolver).registerOutputStream(doc, it) }
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(doc))
        assertTrue(shows(screen, tx(app, "ss_saved")))
        // The saved package is byte for byte the shipped asset.
        assertTrue(saved.toByteArray().contentEquals(app.assets.open("samsung/receiver.wgt").readBytes()))
    }
}
