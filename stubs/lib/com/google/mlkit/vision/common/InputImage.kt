// Stand-in for ML Kit's InputImage (ML Kit is not served): holds the picture as ARGB pixels, turned
// upright by its rotation, for the stand-in text recognizer.
package com.google.mlkit.vision.common

import android.graphics.Bitmap
import android.media.Image

class InputImage private constructor(val width: Int, val height: Int, val pixels: IntArray) {
    companion object {
        fun fromBitmap(bitmap: Bitmap, rotation: Int): InputImage {
            val w = bitmap.width
            val h = bitmap.height
            val px = IntArray(w * h)
            bitmap.getPixels(px, 0, w, 0, 0, w, h)
            return rotated(w, h, px, rotation)
        }

        /** A camera frame: its luma plane as grey pixels. */
        fun fromMediaImage(image: Image, rotation: Int): InputImage {
            val plane = image.planes[0]
            val buf = plane.buffer
            val w = image.width
            val h = image.height
            val px = IntArray(w * h) { i ->
                val y = buf.get((i / w) * plane.rowStride + (i % w) * plane.pixelStride).toInt() and 0xFF
                (0xFF shl 24) or (y shl 16) or (y shl 8) or y
            }
            return rotated(w, h, px, rotation)
        }

        private fun rotated(w: Int, h: Int, px: IntArray, rotation: Int): InputImage = when (rotation) {
            90 -> InputImage(h, w, IntArray(w * h) { i -> px[(h - 1 - i % h) * w + i / h] })
            180 -> InputImage(w, h, IntArray(w * h) { i -> px[w * h - 1 - i] })
            270 -> InputImage(h, w, IntArray(w * h) { i -> px[(i % h) * w + (w - 1 - i / h)] })
            else -> InputImage(w, h, px)
        }
    }
}
