/*
 * Tests the TV's setup server and the phone helpers that talk to it under Robolectric, all over
 * loopback. tv() gives the device a loopback network, creates TranslatorService and reads the
 * page's port back from its address. get and post then send keyed requests to that port through
 * LoginClient. signIn and appLink pull links out of the served HTML, and the phone side is driven
 * by starting PhoneHelperActivity or ScanCodeActivity with those links. waitFor polls in real time
 * while running the main looper, because callbacks and state changes arrive after a request has
 * returned.
 */
package cz.cyranix

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cz.cyranix.core.Hosts
import cz.cyranix.core.LoginClient
import cz.cyranix.core.MiniJson
import cz.cyranix.core.PhoneLogin
import cz.cyranix.core.Ps5
import cz.cyranix.core.RemoteSetup
import cz.cyranix.core.SetupPage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import standin.DeeplStandIn
import standin.PsnStandIn
import standin.StandIns
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import java.util.zip.ZipInputStream

/** The TV's setup page, the phone as remote, the PSN account, the scanned PIN and log sharing, on loopback. */
@RunWith(RobolectricTestRunner::class)
class PhoneSetupTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use reads the key from Prefs again instead of fixing it when the test
     * object is built.
     */
    private val key get() = Prefs.remoteKey(app)
    /** The page's port as the TV shows it (8766, or a free one when another process holds 8766). */
    private var port = RemoteHost.PORT

    @Before fun hosts() { StandIns.start(); PsnStandIn.register() }

    /**
     * Stops the page server and drops both callbacks, so lambdas set by one test are not called
     * during the next.
     */
    @After fun off() { RemoteHost.stop(); RemoteHost.onChanged = null; RemoteHost.onStep = null }

    /** The device's network: its address is this machine's loopback. */
    private fun lan() {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setLinkProperties(cm.activeNetwork, LinkProperties().apply { addLinkAddress(LinkAddress("127.0.0.1/8")) })
    }

    /** The TV as TranslatorService starts it; returns its setup page. */
    private fun tv(): String {
        lan()
        Robolectric.buildService(TranslatorService::class.java).create()
        // Read back from the address the TV would show, so later get and post calls reach the port
        // actually in use.
        port = Uri.parse(RemoteHost.pageUrl(app)).port
        return get(PhoneLogin.path(key)).second
    }

    private fun get(path: String) = LoginClient.request("127.0.0.1", port, "GET", path)
    /**
     * Sends the fields form-encoded as a POST to the page path for key k, which defaults to the
     * device's own key. Returns only the body, which the tests compare to answers such as OK, BAD
     * or a number.
     */
    private fun post(vararg f: Pair<String, String>, k: String = key) =
        LoginClient.request("127.0.0.1", port, "POST", PhoneLogin.path(k), PhoneLogin.form(mapOf(*f))).second

    /** The user opens the page's PSN sign-in link, signs in as [user] and gets the redirect address. */
    private fun signIn(page: String, user: String): String {
        // Takes the href of the element with id l and undoes the &amp; escaping. user= is appended
        // to it directly, so that href must already end where a query parameter can follow.
        val login = Regex("id=\"l\"[^>]*href=\"([^\"]*)\"").find(page)!!.groupValues[1].replace("&amp;", "&")
        return (URL(Hosts.url("${login}user=$user")).openConnection() as HttpURLConnection).inputStream.reader().readText()
    }

    /** The app link behind one of the page's `intent://` buttons. */
    private fun appLink(page: String, id: String) = Regex("id=\"$id\".*?href=\"intent://([^#\"]*)").find(page)!!
        .groupValues[1].replace("&amp;", "&").let { "cyranix://$it" }

    /**
     * Polls what for up to 15 s of real time. Each round runs main-looper work due within 100 ms,
     * then sleeps 20 ms so other threads can move on. Past the limit, check fails with "timed
     * out".
     */
    private fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!what()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            Thread.sleep(20)
        }
    }

    private fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    /**
     * Texts of every TextView in the window, whether shown or not.
     */
    private fun texts(a: Activity) = views(a.window.decorView).mapNotNull { (it as? TextView)?.text?.toString() }

    @Test
    fun setupPageShowsStateAndTakesChanges() {
        val page = tv()
        assertTrue(page.contains(tx(app, "rs_page_title")))
        val info = MiniJson.obj(post("op" to SetupPage.OP_INFO))!!
        assertEquals(null, info["acc"])
        assertTrue(info["web"] is Map<*, *>)

        var changed = 0
        RemoteHost.onChanged = { changed++ }
        // The pref is already written when the post answers OK, but onChanged may run later, hence
        // the wait before the stav snapshot is checked.
        assertEquals("OK", post("op" to "zmen", "data" to RemoteSetup.encode(mapOf("text_size" to 41))))
        assertEquals(41, Prefs.textSize(app))
        waitFor { changed == 1 }
        assertEquals(41, RemoteSetup.parseSnapshot(post("op" to "stav"))!!.values["text_size"])

        var step = -1
        RemoteHost.onStep = { step = it }
        // With the TV at step 2, posting krok 3 is answered with 3, and onStep then receives 3.
        RemoteHost.tvStep = 2
        assertEquals("3", post("op" to "krok", "krok" to "3"))
        waitFor { step == 3 }

        assertEquals("OK", post("op" to SetupPage.OP_ACCOUNT, "url" to signIn(page, "Tester")))
        assertEquals("Tester", MiniJson.obj(post("op" to SetupPage.OP_INFO))!!["acc"])
        assertNotNull(Ps5.parseAccountId(Prefs.psnId(app)))
    }

    @Test
    fun setupPageRefusesBadInputAndStopsAfterTooManyWrongKeys() {
        val page = tv()
        // A text_size sent as an array rather than a number is answered BAD.
        assertEquals("BAD", post("op" to "zmen", "data" to "{\"text_size\":[\"i\",\"41\"]}"))
        // Putting 0 after code= changes the sign-in code, so the account post is answered BAD.
        assertEquals("BAD", post("op" to SetupPage.OP_ACCOUNT, "url" to signIn(page, "Tester").replace("code=", "code=0")))
        // A key joined from two fresh ones does not match the device's key, and its page is
        // answered 404.
        val wrong = PhoneLogin.newKey() + PhoneLogin.newKey()
        assertEquals(404, get(PhoneLogin.path(wrong)).first)
        // After 40 more wrong keys, with their errors ignored, even the right key's request fails:
        // the server no longer answers.
        repeat(40) { runCatching { get(PhoneLogin.path(wrong)) } }
        assertTrue(runCatching { get(PhoneLogin.path(key)) }.isFailure)
    }

    @Test
    fun tvLinkMakesThePhoneARemoteOfTheTvSettings() {
        Prefs.setTextSize(app, 33)
        val page = tv()
        // The appmode link opens PhoneHelperActivity, which then starts an activity with
        // dalkove=true. peekNextStartedActivity looks at it without taking it off the queue.
        val phone = Robolectric.buildActivity(PhoneHelperActivity::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse(appLink(page, "appmode")))).setup().get()
        waitFor { shadowOf(phone).peekNextStartedActivity()?.getBooleanExtra("dalkove", false) == true }
        try {
            // TV and phone share one process and one set of prefs here. So 33 must survive
            // connecting, and a later change is marked by the REMOTE|set text_size log line before
            // the client settles back to OK.
            assertEquals(33, Prefs.textSize(app))
            Prefs.setTextSize(app, 44)
            waitFor { ShadowLog.getLogsForTag("TP_TEST").any { it.msg == "REMOTE|set text_size" } }
            waitFor { RemoteClient.state == RemoteClient.State.OK }
            // A key that DeepL refuses is refused by the TV too, which stays without a key.
            DeeplStandIn.register()
            DeeplKey.save(app, "0f1e2d3c-4b5a-6978-8695-a4b3c2d1e0f9:fx")
            waitFor { RemoteClient.state == RemoteClient.State.DEEPL_REJECTED }
            assertFalse(DeeplKey.has(app))
        } finally {
            RemoteClient.disconnect(app)
        }
    }

    @Test
    fun sharedRedirectGivesAnAccountThatIsSentToTheTv() {
        val page = tv()
        val ctl = Robolectric.buildActivity(PhoneHelperActivity::class.java, Intent(Intent.ACTION_SEND)
            .setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Signed in: " + signIn(page, "Tester"))).setup()
        waitFor { tx(app, "ps5_acc_done") in texts(ctl.get()) }
        assertEquals("Tester", Prefs.phoneAccounts(app).single().name)

        // The page's app link, handed to the same activity by newIntent, brings up the wp_send
        // button. Tapping it sends the saved account; the activity then finishes, and the TV holds
        // that account's id and name.
        ctl.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(appLink(page, "app"))))
        views(ctl.get().window.decorView).first { (it as? TextView)?.text == tx(app, "wp_send") }.performClick()
        waitFor { ctl.get().isFinishing }
        assertEquals(Prefs.phoneAccounts(app).single().id, Prefs.psnId(app))
        assertEquals("Tester", Prefs.psnName(app))
    }

    @Test
    fun sharedRedirectWithABadCodeShowsTheError() {
        // A redirect whose code the sign-in host does not accept shows wp_bad and saves no
        // account.
        val phone = Robolectric.buildActivity(PhoneHelperActivity::class.java, Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "https://remoteplay.dl.playstation.net/remoteplay/redirect?code=0123456789abcdef")).setup().get()
        waitFor { tx(app, "wp_bad") in texts(phone) }
        assertTrue(Prefs.phoneAccounts(app).isEmpty())
    }

    @Test
    fun openedRedirectLinkSavesTheAccountOrShowsTheError() {
        val page = tv()
        // The browser hands the PSN sign-in's redirect link to the app: without a code it is refused.
        val ctl = Robolectric.buildActivity(PhoneHelperActivity::class.java, Intent(Intent.ACTION_VIEW,
            Uri.parse("https://remoteplay.dl.playstation.net/remoteplay/redirect?error=access_denied"))).setup()
        waitFor { tx(app, "wp_bad") in texts(ctl.get()) }
        ctl.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(signIn(page, "Tester"))))
        waitFor { tx(app, "ps5_acc_done") in texts(ctl.get()) }
        assertEquals("Tester", Prefs.phoneAccounts(app).single().name)
    }

    @Test
    fun scannedPinIsPostedToTheTv() {
        // The TV already has a PSN account, made from eight bytes of 7.
        Prefs.setPsnAccount(app, Ps5.accountIdToBase64(ByteArray(8) { 7 }), "Tester")
        val page = tv()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val scan = Robolectric.buildActivity(ScanCodeActivity::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse(appLink(page, "scan")))).setup().get()
        val asked = shadowOf(scan).nextStartedActivityForResult
        assertEquals(LgScanActivity::class.java.name, asked.intent.component!!.className)
        // The scanner's answer keeps the space between the two groups of four digits. The
        // sp_scan_sent toast and a pair state other than IDLE show that the TV got it.
        shadowOf(scan).receiveResult(asked.intent, Activity.RESULT_OK, Intent().putExtra("code", "1234 5678"))
        waitFor { ShadowToast.getTextOfLatestToast() == tx(app, "sp_scan_sent") }
        assertNotEquals(SetupPage.Pair.IDLE, RemoteHost.pair)
    }

    @Test
    fun logSharingServesTheRightCodeOnly() {
        lan()
        // One recorded batch with an index and a single picture, which the zip served for n=1 must
        // hold exactly.
        File(SnapRecorder.root(app), "davka-1-120000").apply {
            mkdirs(); File(this, "index.txt").writeText("1"); File(this, "snimek-0001.jpg").writeBytes(byteArrayOf(1, 2))
        }
        assertEquals(NetLogShare.Result.OK, NetLogShare.enable(app))
        try {
            val url = NetLogShare.url(app)!!
            val k = Uri.parse(url).getQueryParameter("k")
            fun open(path: String) = URL("http://127.0.0.1:${Uri.parse(url).port}$path").openConnection() as HttpURLConnection
            assertTrue(URL(url).readText().contains("==="))
            assertTrue(open("/hlaseni?k=$k").inputStream.reader().readText().contains("hlaseni.txt?k=$k"))
            val zip = ZipInputStream(open("/davka.zip?k=$k&n=1").inputStream)
            assertEquals(setOf("index.txt", "snimek-0001.jpg"), generateSequence { zip.nextEntry?.name }.toSet())
            // A wrong code, the real one reversed with x appended, gets 403.
            assertEquals(403, open("/zaznam?k=${k!!.reversed()}x").responseCode)
        } finally {
            // Sharing is turned off even if an assertion fails.
            NetLogShare.disable(app)
        }
    }
}
