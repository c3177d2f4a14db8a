/*
 * Runs the Xbox sign-in and streaming path against XboxStandIn with Robolectric's native graphics.
 * The helpers search the view tree: views lists a view and all its descendants depth first, shown
 * picks a visible TextView containing a text, and overlay gathers the visible texts of windows
 * added through the WindowManager. waitFor sleeps 50 ms and then moves the main looper 50 ms, so
 * real threads and the app's clock advance together. Three tests cover streaming, a refused
 * sign-in and a rejected refresh token.
 */
package cz.cyranix

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import cz.cyranix.core.Console
import cz.cyranix.core.Ps5
import cz.cyranix.core.XboxFail
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import standin.StandIns
import standin.XboxStandIn

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class XboxConsoleTest {
    private val c = RuntimeEnvironment.getApplication()

    @Before fun hosts() { StandIns.start(); XboxStandIn.register() }
    /**
     * System properties outlive a test, so the stub lines set during streaming are removed after
     * each one.
     */
    @After fun clear() { System.clearProperty("webrtc.stub.lines") }

    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /**
     * Returns null when no shown view contains the text.
     */
    private fun shown(a: Activity, text: String) =
        views(a.window.decorView).firstOrNull { (it as? TextView)?.text?.toString()?.contains(text) == true && it.isShown }

    /** Waits in real time, the app's clock moving with it. */
    private fun waitFor(what: String, ms: Long = 20_000, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!ok()) {
            check(System.currentTimeMillis() < end) { "no $what" }
            Thread.sleep(50); shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
        }
    }

    private fun overlay() = Shadow.extract<ShadowWindowManagerImpl>(c.getSystemService(WindowManager::class.java)).views
        .flatMap { views(it) }.filter { it is TextView && it.isShown }.map { (it as TextView).text.toString() }

    /** Sign-in on the Xbox page: the code is shown and entered at the sign-in address (a wrong one is
     *  refused there), the only console is chosen, and Start streams from it through XboxLink: the
     *  game's subtitle lines are read from its picture and shown translated over the game. */
    @Test fun signInChooseConsoleAndStream() {
        Prefs.setWizardDone(c, true)
        Prefs.setConsole(c, Console.XBOX)
        val ctl = Robolectric.buildActivity(MainActivity::class.java).setup()
        val a = ctl.get()
        shown(a, tx(a, "xb_login_btn"))!!.performClick()
        // The sign-in code appears asynchronously in the view tagged xcode.
        waitFor("code") { views(a.window.decorView).any { it.tag == "xcode" } }
        val code = (views(a.window.decorView).first { it.tag == "xcode" } as TextView).text.toString()
        assertTrue(shown(a, "microsoft.com/link") != null)
        // At the sign-in address, a made-up code is answered with 400 and the code shown in the
        // app with 200.
        assertEquals(400, XboxAccount.http("POST", "https://www.microsoft.com/link", "code=AAAA0000").first)
        assertEquals(200, XboxAccount.http("POST", "https://www.microsoft.com/link", "code=$code").first)
        // Once signed in, the only console is chosen and named in the xb_chosen text, and its id
        // is stored.
        waitFor("console") { shown(a, tx(a, "xb_chosen").replace("%s", XboxStandIn.consoleName)) != null }
        assertEquals(XboxStandIn.consoleId, XboxAccount.consoleId(a))
        assertTrue(shown(a, XboxStandIn.gamertag) != null)

        ShadowSettings.setCanDrawOverlays(true)
        // Two subtitle lines separated by |; each is later expected in the overlay with a [cs]
        // prefix.
        System.setProperty("webrtc.stub.lines", "Marek: We need money, Jonas.|The marshals will find us before dawn.")
        shown(a, tx(a, "b_start"))!!.performClick()
        // Start only starts a service, so the test builds TranslatorService from that intent and
        // runs its start command itself.
        val start = shadowOf(c).nextStartedService
        val svc = Robolectric.buildService(TranslatorService::class.java, start).create().startCommand(0, 1).get()
        waitFor("stream") { XboxLink.state == Ps5.Link.CONNECTED }
        ctl.pause().stop()   // the user goes to the game
        // The line waits are long: up to 120 s for the first line and 60 s for the second.
        waitFor("first line", 120_000) { overlay().any { "[cs] We need money, Jonas." in it } }
        waitFor("second line", 60_000) { overlay().any { "[cs] The marshals will find us before dawn." in it } }
        svc.onDestroy()
    }

    /** A sign-in the account refuses ends the wait with the failure text. */
    @Test fun refusedSignInShowsFailure() {
        Prefs.setWizardDone(c, true)
        Prefs.setConsole(c, Console.XBOX)
        // The property makes XboxStandIn refuse the sign-in.
        System.setProperty(XboxStandIn.SIGNIN_PROPERTY, "refused")
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shown(a, tx(a, "xb_login_btn"))!!.performClick()
        waitFor("failure") { shown(a, tx(a, "xb_login_fail")) != null }
        assertFalse(XboxAccount.signedIn(a))
    }

    /** A refresh token the service no longer takes signs the account out and reports AUTH. */
    @Test fun rejectedRefreshSignsOut() {
        // Starts signed out and stores a refresh token the service refuses; consoles must then
        // throw XboxException with AUTH and leave the account signed out.
        XboxAccount.signOut(c)
        c.getSharedPreferences("xbox", 0).edit().putString("refresh", "odvolany").commit()
        val e = runCatching { XboxAccount.consoles(c) }.exceptionOrNull() as XboxAccount.XboxException
        assertEquals(XboxFail.AUTH, e.fail)
        assertFalse(XboxAccount.signedIn(c))
    }
}
