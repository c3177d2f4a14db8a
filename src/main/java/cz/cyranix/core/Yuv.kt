package cz.cyranix.core

/**
 * YUV <-> opaque 0xAARRGGBB conversion, BT.601 limited range. Pure and platform-free so the
 * exact semantics can be pinned by unit tests.
 */
object Yuv {

    /** One pixel from limited-range BT.601; luma below 16 is treated as black. */
    fun pixel(y: Int, u: Int, v: Int): Int {
        // Clamping keeps c non-negative, so luma below 16 cannot produce negative RGB.
        val c = (y - 16).coerceAtLeast(0)
        val d = u - 128
        val e = v - 128
        // Coefficients are fixed-point scaled by 256, and +128 rounds before the shift. For
        // example, y=235, u=v=128 gives (298*219+128)>>8 = 255.
        val r = ((298 * c + 409 * e + 128) shr 8).coerceIn(0, 255)
        val g = ((298 * c - 100 * d - 208 * e + 128) shr 8).coerceIn(0, 255)
        val b = ((298 * c + 516 * d + 128) shr 8).coerceIn(0, 255)
        return (0xFF shl 24) or (r shl 16) or (g shl 8) or b
    }

    /** 0xAARRGGBB IntArray -> packed I420 planes written into [y],[u],[v]. */
    fun fromArgb(argb: IntArray, w: Int, h: Int, y: ByteArray, u: ByteArray, v: ByteArray) {
        var yi = 0
        for (yy in 0 until h) {
            for (xx in 0 until w) {
                val p = argb[yy * w + xx]
                val r = (p shr 16) and 0xFF
                val g = (p shr 8) and 0xFF
                val b = p and 0xFF
                y[yi++] = (((66 * r + 129 * g + 25 * b + 128) shr 8) + 16).coerceIn(0, 255).toByte()
                // Chroma comes from the top-left pixel of each 2x2 block, not an average. The
                // planes are indexed with a row stride of w/2.
                if (yy % 2 == 0 && xx % 2 == 0) {
                    val i = (yy / 2) * (w / 2) + xx / 2
                    u[i] = (((-38 * r - 74 * g + 112 * b + 128) shr 8) + 128).coerceIn(0, 255).toByte()
                    v[i] = (((112 * r - 94 * g - 18 * b + 128) shr 8) + 128).coerceIn(0, 255).toByte()
                }
            }
        }
    }
}
