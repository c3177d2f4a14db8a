/*
 * Checks DiagActivity's report from the press of "send" to the upload. A sent report is saved as
 * CyraNix-hlaseni.txt, uploaded as KIND_REPORT with a "hlaseni.txt" entry equal to the saved text,
 * and its code is shown in the sender dialog. Sharing passes the same text through a content URI.
 * With WebHostsStandIn.perDay at 0, the refusal E_LIMIT is shown and no upload is stored.
 */
package cz.cyranix

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.view.View
import cz.cyranix.core.ReportUpload
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.StandIns
import standin.WebHostsStandIn
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DiagReportTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before fun setUp() { StandIns.start(); WebHostsStandIn.register(); WebHostsStandIn.reset() }

    /** Opens the diagnostics screen, presses "send" and confirms; returns the sender window. */
    private fun sendReport(): Pair<DiagActivity, Dialog> {
        val a = Robolectric.buildActivity(DiagActivity::class.java).setup().get()
        a.window.decorView.findViewWithTag<View>("diagsend").performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // The dialog is tapped only once it shows the send label.
        waitWeb { tx(app, "snd_send") in shownTexts(dialog.window!!.decorView) }
        tapText(dialog.window!!.decorView, tx(app, "snd_send"))
        return a to dialog
    }

    @Test fun reportIsSavedSharedThroughTheProviderAndSentWithItsCodeShown() {
        val (a, dialog) = sendReport()
        // The report goes to the app's external files folder, or to filesDir when that folder is
        // null.
        val saved = File(a.getExternalFilesDir(null) ?: a.filesDir, "CyraNix-hlaseni.txt").readText()
        waitWeb { WebHostsStandIn.uploads.isNotEmpty() && WebHostsStandIn.uploads[0].code in shownTexts(dialog.window!!.decorView) }
        val up = WebHostsStandIn.uploads.single()
        assertEquals(ReportUpload.KIND_REPORT, up.kind)
        assertEquals(saved, String(up.entries.getValue("hlaseni.txt")))

        a.window.decorView.findViewWithTag<View>("diagshare").performClick()
        // Sharing goes through a chooser; the real send intent is its EXTRA_INTENT.
        val send = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The shared URI is read back through the content resolver and must equal the saved file.
        assertEquals(saved, app.contentResolver.openInputStream(uri)!!.reader().readText())
    }

    @Test fun refusedUploadIsReported() {
        // A per-day allowance of zero makes the upload host refuse every report.
        WebHostsStandIn.perDay = 0
        val (_, dialog) = sendReport()
        waitWeb { tx(app, ReportUpload.E_LIMIT) in shownTexts(dialog.window!!.decorView) }
        assertTrue(WebHostsStandIn.uploads.isEmpty())
    }
}
