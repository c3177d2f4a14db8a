/*
 * Runs web jobs while TranslatorService runs the demo. In the first, snapshot batches are recorded
 * by SnapRecorder and sent by ReportSender as a single upload, which WebHostsStandIn receives. In
 * the second, a newer game list replaces GameProfiles, is stored in filesDir and makes the running
 * service reload. setUp resets WebHostsStandIn's uploads, so single() sees only this test's
 * upload. tearDown waits until no app screen is visible before destroying the service, then stops
 * RemoteHost.
 */
package cz.cyranix

import android.app.Activity
import android.content.Intent
import cz.cyranix.core.GameProfiles
import cz.cyranix.core.ReportUpload
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import standin.StandIns
import standin.WebHostsStandIn
import java.io.File

/** Web jobs of a running translator (the demo as its source). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DemoWebJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * It is lateinit because only tests that call startDemo set it; tearDown checks isInitialized
     * first.
     */
    private lateinit var service: ServiceController<TranslatorService>

    @Before fun setUp() { StandIns.start(); WebHostsStandIn.register(); WebHostsStandIn.reset() }

    private fun startDemo() {
        service = Robolectric.buildService(TranslatorService::class.java, Intent("cz.cyranix.START_DEMO")).create().startCommand(0, 1)
        assertTrue(TranslatorService.running)
    }

    /** Stopped while no screen of the app is shown, the service frees the TV port; its web page is stopped too. */
    @After fun tearDown() {
        // The wait comes first because the TV port is freed only when no app screen is shown.
        if (::service.isInitialized) { waitWeb { !UiState.visible }; service.destroy() }
        RemoteHost.stop()
    }

    @Test fun snapshotsAreRecordedAndSentAsABatch() {
        startDemo()
        // The second SNAPS is sent once at least two snapshots exist; only then is the batch
        // folder read.
        service.get().onStartCommand(Intent("cz.cyranix.SNAPS"), 0, 2)
        waitWeb { SnapRecorder.count >= 2 }
        service.get().onStartCommand(Intent("cz.cyranix.SNAPS"), 0, 3)
        val batch = SnapRecorder.root(app).listFiles()!!.single()
        val recorded = batch.list()!!.filter { it.endsWith(".jpg") || it == "index.txt" }.map { "snimky/$it" }
        val a = Robolectric.buildActivity(Activity::class.java).setup().get()
        ReportSender.sendLatest(a, Ui(a))
        // The send is done only when the upload's code appears in the latest dialog.
        waitWeb { WebHostsStandIn.uploads.isNotEmpty() && WebHostsStandIn.uploads[0].code in shownTexts(ShadowDialog.getLatestDialog().window!!.decorView) }
        val up = WebHostsStandIn.uploads.single()
        assertEquals(ReportUpload.KIND_SNAPS, up.kind)
        // At least three entries: two or more .jpg files plus index.txt.
        assertTrue(recorded.size >= 3 && up.entries.keys.containsAll(recorded))
        assertTrue(!batch.exists())   // a sent batch is deleted
    }

    @Test fun newerGameListIsStoredAndTheRunningServiceReloads() {
        // GameListUpdate reads the newer list from this folder.
        System.setProperty("standin.files", "stubs/hosts/web")   // the README's example folder, read when asked
        startDemo()
        GameListUpdate.check(app) {}   // the settings row "game list"
        waitWeb { GameListUpdate.state == GameListUpdate.State.UPDATED }
        assertEquals(listOf("western", "pristav"), GameProfiles.GAMES.map { it.id })
        assertTrue(File(app.filesDir, "hry-profily.json").readText().contains("western"))
        // Started services are drained in order until the RELOAD one turns up.
        waitWeb { generateSequence { shadowOf(app).nextStartedService }.any { it.action == "cz.cyranix.RELOAD" } }
    }
}
