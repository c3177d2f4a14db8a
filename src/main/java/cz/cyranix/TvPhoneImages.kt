package cz.cyranix

import android.graphics.Bitmap
import android.util.Base64
import java.io.ByteArrayOutputStream

/**
 * Enkódování bitmap z telefonu do kompaktních JPEG data-URL. Bitmapy
 * širší než MAX_W se zmenší na tuto šířku a celkový objem omezuje
 * rozpočet BUDGET.
 */
object TvPhoneImages {

    private const val MAX_W = 240
    private const val BUDGET = 45_000  // znaků data-URL celkem

    /** null tam, kde bitmapa chybí, enkódování selhalo nebo se
        nevešla do rozpočtu. */
    fun encode(images: List<Bitmap?>): List<String?> {
        var spent = 0
        return images.map { bmp ->
            if (bmp == null || bmp.isRecycled) {
                null
            } else {
                try {
                    val scaled = if (bmp.width > MAX_W) {
                        val w = MAX_W
                        // Example: 1080x1920 becomes 240x426, since 1920*240/1080 = 426 in integer
                        // division. A 4000x2 bitmap would give 0, which is raised to 1.
                        val h = (bmp.height * w / bmp.width).coerceAtLeast(1)
                        Bitmap.createScaledBitmap(bmp, w, h, true)
                    } else {
                        bmp
                    }

                    val bos = ByteArrayOutputStream()
                    scaled.compress(Bitmap.CompressFormat.JPEG, 60, bos)
                    // Only the scaled copy is recycled. The caller's bitmap stays usable.
                    if (scaled != bmp) scaled.recycle()

                    val data = "data:image/jpeg;base64," +
                        Base64.encodeToString(
                            bos.toByteArray(), Base64.NO_WRAP,
                        )

                    // The budget is filled in list order. A rejected image uses nothing, so a
                    // later, smaller one can still fit. The result keeps the input's length and
                    // order.
                    if (spent + data.length <= BUDGET) {
                        spent += data.length
                        data
                    } else {
                        null  // nevejde se do rozpočtu
                    }
                } catch (_: Throwable) {
                    null
                }
            }
        }
    }
}
