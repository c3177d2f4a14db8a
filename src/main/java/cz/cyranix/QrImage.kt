package cz.cyranix

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

/** QR kód textu jako bitmapa (černé moduly na bílé, úzký okraj). */
object QrImage {
    private const val SIZE = 512

    /** Bitmapa s QR kódem, nebo null, když se kód nepodaří vytvořit. */
    fun bitmap(text: String): Bitmap? = try {
        val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, SIZE, SIZE,
            mapOf(EncodeHintType.MARGIN to 1, EncodeHintType.CHARACTER_SET to "UTF-8"))
        val w = m.width
        val px = IntArray(w * m.height) { if (m[it % w, it / w]) Color.BLACK else Color.WHITE }
        Bitmap.createBitmap(px, w, m.height, Bitmap.Config.ARGB_8888)
    } catch (_: Exception) {
        null
    }
}
