package cz.cyranix

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cz.cyranix.core.Console
import cz.cyranix.core.Ps5
import cz.cyranix.core.XboxFail
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StandIns
import standin.XboxStandIn

@RunWith(RobolectricTestRunner::class)
class XboxConsoleTest {
    private val c = RuntimeEnvironment.getApplication()

    @Before fun hosts() { StandIns.start(); XboxStandIn.register() }

    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private fun shown(a: Activity, text: String) =
        views(a.window.decorView).firstOrNull { (it as? TextView)?.text?.toString()?.contains(text) == true && it.isShown }

    private fun waitFor(what: String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!ok()) {
            check(System.currentTimeMillis() < end) { "no $what" }
            Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** Sign-in on the Xbox page: the code is shown, the user approves it, the only console is chosen,
     *  and Start streams from it through XboxLink. */
    @Test fun signInChooseConsoleAndStream() {
        Prefs.setWizardDone(c, true)
        Prefs.setConsole(c, Console.XBOX)
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shown(a, tx(a, "xb_login_btn"))!!.performClick()
        waitFor("code") { views(a.window.decorView).any { it.tag == "xcode" } }
        val code = (views(a.window.decorView).first { it.tag == "xcode" } as TextView).text.toString()
        assertTrue(shown(a, "microsoft.com/link") != null)
        assertTrue(XboxStandIn.approve(code))
        waitFor("console") { shown(a, tx(a, "xb_chosen").replace("%s", XboxStandIn.consoleName)) != null }
        assertEquals(XboxStandIn.consoleId, XboxAccount.consoleId(a))
        assertTrue(shown(a, XboxStandIn.gamertag) != null)

        shown(a, tx(a, "b_start"))!!.performClick()
        val start = shadowOf(c).nextStartedService
        val svc = Robolectric.buildService(TranslatorService::class.java, start).create().startCommand(0, 1).get()
        waitFor("stream") { XboxLink.state == Ps5.Link.CONNECTED }
        svc.onDestroy()
    }

    /** A refresh token the service no longer takes signs the account out and reports AUTH. */
    @Test fun rejectedRefreshSignsOut() {
        XboxAccount.signOut(c)
        c.getSharedPreferences("xbox", 0).edit().putString("refresh", "odvolany").commit()
        val e = runCatching { XboxAccount.consoles(c) }.exceptionOrNull() as XboxAccount.XboxException
        assertEquals(XboxFail.AUTH, e.fail)
        assertFalse(XboxAccount.signedIn(c))
    }
}
