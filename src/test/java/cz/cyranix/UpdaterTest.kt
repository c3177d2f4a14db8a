/*
 * Drives the self-update path with real APKs: keytool, aapt and apksigner build and sign them in a
 * temporary folder, and WebHostsStandIn serves the version file and the APK. serveUpdate must run
 * before Updater.start, because it sets the installed signer, checks for an offer of code 286 and
 * publishes the APK at the offer's URL. A build with the matching key reaches INSTALLING and then
 * IDLE through MainActivity, and a build with another key fails. A TEST-channel build is offered
 * and notified only to a tester.
 */
package cz.cyranix

import android.app.NotificationManager
import android.content.Intent
import android.content.pm.Signature
import cz.cyranix.core.DiagLog
import cz.cyranix.core.UpdateCheck
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.StandIns
import standin.WebHostsStandIn
import java.io.File
import java.security.KeyStore

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowApkFd::class, ShadowApkPread::class, ShadowApkCommit::class])
class UpdaterTest {
    /**
     * JUnit deletes this folder after each test, so every test generates its own keys and APKs.
     */
    @get:Rule val tmp = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()

    @Before fun setUp() { StandIns.start(); WebHostsStandIn.register(); WebHostsStandIn.reset() }

    /**
     * Runs an external tool that shares the test's console, waits for it to end, and throws with
     * the tool's name on a nonzero exit; the tools must be on the PATH.
     */
    private fun run(vararg cmd: String) = check(ProcessBuilder(*cmd).inheritIO().start().waitFor() == 0) { cmd[0] }

    /** The certificate of key [key] (made on first use). */
    private fun cert(key: String): ByteArray {
        // The keystore is made only once per key name, so cert and apk calls with the same name in
        // one test share a key pair, while another name gives another self-signed certificate.
        val ks = File(tmp.root, "$key.p12")
        if (!ks.exists()) run("keytool", "-genkeypair", "-keystore", ks.path, "-storetype", "PKCS12", "-storepass", "heslo1",
            "-alias", key, "-dname", "CN=$key", "-keyalg", "RSA", "-validity", "3650")
        return KeyStore.getInstance("PKCS12").apply { ks.inputStream().use { load(it, "heslo1".toCharArray()) } }.getCertificate(key).encoded
    }

    /** An APK of this package with version code [code], signed (scheme v2) with key [key]. */
    private fun apk(code: Int, key: String): ByteArray {
        cert(key)
        val d = tmp.newFolder()
        File(d, "AndroidManifest.xml").writeText("""<manifest xmlns:android="http://schemas.android.com/apk/res/android" """ +
            """package="${app.packageName}" android:versionCode="$code"><uses-sdk android:minSdkVersion="26" """ +
            """android:targetSdkVersion="29"/><application/></manifest>""")
        run("aapt", "package", "-M", "$d/AndroidManifest.xml", "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", "$d/u.apk")
        // Signs u.apk in place; with v4 signing off, no separate .idsig file is written.
        run("apksigner", "sign", "--ks", File(tmp.root, "$key.p12").path, "--ks-pass", "pass:heslo1", "--v4-signing-enabled", "false", "$d/u.apk")
        return File(d, "u.apk").readBytes()
    }

    /** The installed app is signed with [cert]; the newer build is served as [apk]; returns its URL. */
    private fun serveUpdate(apk: ByteArray, cert: ByteArray): String {
        // Sets the installed package's signer, which the refused-update test shows Updater
        // compares with the downloaded APK's signer.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(Signature(cert))
        // Code 286 is one above 285, which the third test serves on the stable channel as a
        // version that offers nothing.
        WebHostsStandIn.serve(UpdateCheck.url(UpdateCheck.Channel.STABLE, "version.txt"), "286 1.0.01")
        val offer = Updater.offer(Prefs.testChannel(app))!!
        assertEquals(286, offer.remote.code)
        return UpdateCheck.url(offer.channel, Updater.apkFile()).also { WebHostsStandIn.serve(it, apk) }
    }

    @Test fun newerVersionIsDownloadedVerifiedInstalledAndReportedToMainActivity() {
        val url = serveUpdate(apk(286, "app"), cert("app"))
        val mark = DiagLog.mark()
        Updater.start(app, url, false) {}
        // The mark limits the log search to lines written after start; the wait also ends on
        // FAILED, which the next assert then rejects.
        waitWeb { Updater.state == Updater.State.FAILED || DiagLog.since(mark).any { "UPD|committed" in it } }
        assertEquals(Updater.State.INSTALLING, Updater.state)
        // The installer's answer to the session's receiver (ShadowApkCommit).
        val status = shadowOf(app).nextStartedActivity
        assertEquals(Updater.ACTION_STATUS, status.action)
        // Creating MainActivity with the installer's status intent is what returns the state to
        // IDLE.
        Robolectric.buildActivity(MainActivity::class.java, status).create()
        assertEquals(Updater.State.IDLE, Updater.state)
        // Once replaced, the app opens again.
        UpdatedReceiver().onReceive(app, Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test fun updateSignedWithAnotherKeyIsRefused() {
        val url = serveUpdate(apk(286, "other"), cert("app"))
        Updater.start(app, url, false) {}
        waitWeb { !Updater.busy }
        assertEquals(Updater.State.FAILED, Updater.state)
        assertEquals("upd_sig", Updater.problem)
        // No installer session remains after the refusal.
        assertEquals(0, app.packageManager.packageInstaller.mySessions.size)
    }

    @Test fun sameVersionOffersNothingButATesterIsToldOfTheNewerTestBuild() {
        WebHostsStandIn.serve(UpdateCheck.url(UpdateCheck.Channel.STABLE, "version.txt"), "285 1.0.00")
        WebHostsStandIn.serve(UpdateCheck.url(UpdateCheck.Channel.TEST, "version.txt"), "287 1.0.02-test")
        val nm = app.getSystemService(NotificationManager::class.java)
        assertNull(Updater.offer(Prefs.testChannel(app)))
        waitWeb { !UiState.visible }    // the job tells only while no screen of the app is shown
        UpdateNotifier.check(app)
        assertEquals(0, shadowOf(nm).allNotifications.size)
        Tester.set(app, true)
        assertEquals(UpdateCheck.Channel.TEST, Updater.offer(Prefs.testChannel(app))!!.channel)
        UpdateNotifier.check(app)
        assertEquals(1, shadowOf(nm).allNotifications.size)
    }
}
