/*
 * Handles an incoming scan link. It parses the link into a target, asks for camera permission if
 * needed, and starts LgScanActivity to read a code. It then posts the code to the target on a
 * background thread and closes. Control runs from onCreate through an optional permission request
 * to scan() and then onActivityResult. target, set in onCreate, is the only state carried between
 * these steps. An unparseable link finishes silently, while camera or permission failures show a
 * toast before finishing.
 */
package cz.cyranix

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.Toast
import cz.cyranix.core.LoginClient
import cz.cyranix.core.PhoneLogin
import cz.cyranix.core.SetupPage

/**
 * Skenování kódu: odkaz přijde sem, kamerou se přečte kód a odešle se na cíl
 * uvedený v odkazu.
 */
class ScanCodeActivity : Activity() {

    companion object {
        private const val REQ_CAMERA = 51
        private const val REQ_SCAN = 52
    }

    private var target: PhoneLogin.Target? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        target = SetupPage.parseScanLink(intent?.dataString)
        if (target == null) { finish(); return }
        // After recreation the permission request or scanner launch is already under way, so
        // starting it again here would open a second prompt or camera screen.
        if (savedInstanceState != null) return
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            scan()
        } else {
            @Suppress("DEPRECATION")
            requestPermissions(arrayOf(Manifest.permission.CAMERA), REQ_CAMERA)
        }
    }

    private fun scan() {
        try {
            // Vlastní skener (LgScanActivity) v režimu ps5.
            startActivityForResult(Intent(this, LgScanActivity::class.java).putExtra("mode", "ps5"), REQ_SCAN)
        } catch (e: Exception) {
            toast(tx("km_cam_fail")); finish()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != REQ_CAMERA) return
        // An empty grantResults, which happens when the request is cancelled, counts as denied
        // because firstOrNull returns null.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) scan()
        else { toast(tx("km_denied")); finish() }
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQ_SCAN) return
        // Kód se odešle v pozadí, aktivita se hned zavře.
        val pin = SetupPage.pin(data?.getStringExtra("code"))
        val t = target
        // The application context is captured because the activity finishes immediately, so the
        // background thread's toast must not rely on the finished activity.
        val app = applicationContext
        if (resultCode == RESULT_OK && pin != null && t != null) {
            Thread({
                val ok = runCatching {
                    // Success needs HTTP 200 and a body of exactly "OK" after trimming, and any
                    // exception becomes false through getOrDefault. The pin is zero-padded to 8
                    // characters, so a pin whose text is 1234 is sent as 00001234.
                    LoginClient.request(t.host, t.port, "POST", PhoneLogin.path(t.key),
                        PhoneLogin.form(mapOf("op" to "kod", "pin" to pin.toString().padStart(8, '0')))
                    ).let { (c, b) -> c == 200 && b.trim() == "OK" }
                }.getOrDefault(false)
                runOnUiThread {
                    Toast.makeText(app, app.tx(if (ok) "sp_scan_sent" else "sp_off"), Toast.LENGTH_LONG).show()
                }
            }, "tp-scan-send").start()
        }
        else if (data?.getBooleanExtra("failed", false) == true) toast(tx("km_cam_fail"))
        // This runs on every result, even while the send is still in progress, so the screen
        // closes at once and the outcome appears later as a toast.
        finish()
    }

    private fun toast(text: String) = Toast.makeText(applicationContext, text, Toast.LENGTH_LONG).show()
}
