/*
 * Prepares process-wide state when the app starts. It installs crash logging, points the TV log
 * and read feed at files in the app's private storage, loads the feed, and applies stored
 * preferences. It also resumes log sharing and loads the game list. Finally, it renders the
 * support QR code on a background thread.
 */
package cz.cyranix

import android.app.Application
import android.graphics.Bitmap
import android.util.Base64
import cz.cyranix.core.HelpLinks
import cz.cyranix.core.ReadFeed
import cz.cyranix.core.TvLog
import cz.cyranix.core.TvSender
import java.io.ByteArrayOutputStream
import java.io.File

/** Procesová inicializácia TP. */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        CrashLog.install(this)
        TvLog.file = File(filesDir, "tv-zaznam.txt")
        ReadFeed.file = File(filesDir, "titulky-cteni.tsv")
        // Loads only after the file is set on the line above, so the read goes to that path.
        ReadFeed.load()
        // Each runCatching wrapper swallows its failure, so one failing service does not abort the
        // rest of onCreate.
        runCatching { Tester.refresh(this) }
        // Zdrojový jazyk offline prekladu sa nastaví raz pri štarte.
        runCatching { OfflineTranslator.source = Prefs.sourceLang(this) }
        runCatching { NetLogShare.resume(this) }
        GameListUpdate.load(this)
        // QR kód podpory sa vytvorí raz na pozadí a pošle sa ako data URI.
        Thread({
            // Any failure in building the QR or encoding it as Base64 is swallowed, and the
            // support message is then left unset.
            runCatching {
                QrImage.bitmap(HelpLinks.SUPPORT)?.let { qr ->
                    val png = ByteArrayOutputStream().also {
                        qr.compress(Bitmap.CompressFormat.PNG, 100, it)
                    }.toByteArray()
                    val data = "data:image/png;base64," +
                        Base64.encodeToString(png, Base64.NO_WRAP)
                    TvSender.setSupport(TvSender.supportMessage(data))
                }
            }
        }, "tp-kafe").start()
    }
}
