/*
 * Draws a test card with a time-dependent subtitle into a bitmap, converts it to planar YUV and,
 * on one background thread, pushes it through an H.264 encoder whose output chunks go to sink. If
 * the encoder throws, produces nothing within four seconds, or nothing has been decoded after 25
 * seconds, the codec is released and the same thread falls back to passing the Y plane to rawSink.
 * start launches the thread and stop clears running and waits briefly for it. Other threads read
 * progress through the volatile fields sent, raw and error.
 */
package cz.cyranix

import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.Image
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.SystemClock
import android.util.Log

import cz.cyranix.core.DemoGame
import cz.cyranix.core.Yuv

import kotlin.math.max

/**
 * Ukázkové h.264 video s titulkem podle času ukázky.  Snímky s kartičkou
 * (TestCard) se kódují a Annex B data jdou přes `sink`.  Když kodér selže,
 * ukázka pokračuje surovými YUV snímky přes `rawSink`.
 */
class DemoFeeder(
    private val width: Int,
    private val height: Int,
    private val sink: (ByteArray) -> Boolean,
    private val rawSink: (ByteArray, Int, Int) -> Unit,
    private val decodedCount: () -> Long,
) {
    /**
     * Loop condition for both run and runRaw. Clearing it ends the current loop at its next check.
     */
    @Volatile
    private var running = false
    private var thread: Thread? = null

    /**
     * In encoder mode this counts output buffers that carried data, not input frames. In raw mode
     * it counts calls to rawSink. The four-second watchdog compares it to zero.
     */
    @Volatile
    var sent: Long = 0
        private set

    /** Kodér neběžel — demo se vyrábí z bitmapy bez videa. */
    @Volatile
    var raw = false
        private set

    /**
     * Holds the exception class and message from whichever mode stopped last. The raw mode
     * prefixes it with "raw".
     */
    @Volatile
    var error: String? = null
        private set

    /**
     * Does nothing while running is set, so a second call does not spawn a second thread.
     */
    fun start() {
        if (running) return
        running = true
        thread = Thread({ run() }, "tp-demo").also { it.start() }
    }

    /**
     * Waits at most 1.5 s for the thread. The reference is dropped even if the thread has not
     * finished yet.
     */
    fun stop() {
        running = false
        try {
            thread?.join(1500)
        } catch (_: Exception) {
        }
        thread = null
    }

    /**
     * Any exception, including the two watchdog throws, ends the encoder loop. The codec is
     * stopped and released, and if running is still true the thread continues in runRaw.
     */
    private fun run() {
        var codec: MediaCodec? = null
        try {
            codec = MediaCodec.createEncoderByType(MIME)
            val fmt =
                MediaFormat.createVideoFormat(MIME, width, height).apply {
                    setInteger(
                        MediaFormat.KEY_COLOR_FORMAT,
                        MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible,
                    )
                    setInteger(MediaFormat.KEY_BIT_RATE, 4_000_000)
                    setInteger(MediaFormat.KEY_FRAME_RATE, FPS)
                    setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
                }
            codec.configure(fmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            codec.start()

            val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val cv = Canvas(bmp)
            val argb = IntArray(width * height)
            val y = ByteArray(width * height)
            // Chroma planes are quarter size for 4:2:0. For example, 640×480 gives 307200 luma
            // bytes and 76800 bytes each for U and V.
            val u = ByteArray(width * height / 4)
            val v = ByteArray(width * height / 4)
            val info = MediaCodec.BufferInfo()
            val demoStart = SystemClock.uptimeMillis()
            var frame = 0L
            var lastText: String? = null

            while (running) {
                val loopStart = SystemClock.uptimeMillis()

                // Kodér, který za první čtyři vteřiny nevydá nic, se vzdává.
                if (sent == 0L && loopStart - demoStart > 4000)
                    throw IllegalStateException("kodér nevydal žádné video")

                // Po 25 vteřinách bez jediného dekódovaného snímku se vzdává také.
                if (loopStart - demoStart > 25000 && decodedCount() == 0L)
                    throw IllegalStateException("video se nedaří dekódovat")

                // Zdroj je čas videa, ne předpis textu.  Surová kartička
                // se překresluje jen tehdy, když se změní to, co je vidět.
                val text = DemoGame.subtitleAt(loopStart - epoch)
                // Redraw and YUV conversion happen only when the subtitle changes. Otherwise the
                // previous y, u and v buffers are fed again.
                if (text != lastText) {
                    TestCard.draw(cv, width.toFloat(), height.toFloat(), text)
                    bmp.getPixels(argb, 0, width, 0, 0, width, height)
                    Yuv.fromArgb(argb, width, height, y, u, v)
                    lastText = text
                }

                // --- encoder: YUV -> h.264 Annex B ---
                val ii = codec.dequeueInputBuffer(20_000)
                // A negative index means no input buffer freed up within 20 ms, and this iteration
                // only drains output.
                if (ii >= 0) {
                    val image = codec.getInputImage(ii)
                    if (image != null) {
                        fill(image.planes[0], y, width, height)
                        fill(image.planes[1], u, width / 2, height / 2)
                        fill(image.planes[2], v, width / 2, height / 2)
                        // Presentation time in microseconds from the frame counter, not the wall
                        // clock. At 10 FPS, frame 3 gets 300000.
                        val pts = 1_000_000L * frame / FPS
                        // Declared size is the full 4:2:0 frame. For 640×480 that is 460800 bytes.
                        codec.queueInputBuffer(ii, 0, width * height * 3 / 2, pts, 0)
                        frame++
                    } else {
                        // Bez přístupu k image se vrátí prázdný vstup.
                        codec.queueInputBuffer(ii, 0, 0, 1_000_000L * frame / FPS, 0)
                    }
                }
                // Drains every output buffer already available without waiting, since the timeout
                // is 0. Any negative status, including format-change notices, ends the drain.
                while (true) {
                    val oi = codec.dequeueOutputBuffer(info, 0)
                    if (oi < 0) break
                    val nal = codec.getOutputBuffer(oi)
                    if (nal != null && info.size > 0) {
                        val data = ByteArray(info.size)
                        // The chunk starts at info.offset inside the codec buffer, so it is copied
                        // out before the buffer goes back to the codec.
                        nal.position(info.offset)
                        nal.get(data, 0, info.size)
                        sink(data)
                        sent++
                    }
                    // Every dequeued index is released, even empty ones, or the codec would run
                    // out of output buffers.
                    codec.releaseOutputBuffer(oi, false)
                }

                val spent = SystemClock.uptimeMillis() - loopStart
                // Paces the loop at about 100 ms per iteration. If 30 ms were spent it sleeps 70
                // ms; if 98 ms were spent it still sleeps the minimum of 5 ms.
                Thread.sleep(max(5L, 1000L / FPS - spent))
            }
        } catch (e: Exception) {
            // A null message becomes empty, so the text is at least the class name.
            error = "${e.javaClass.simpleName}: ${e.message ?: ""}"
            Log.e(TAG, "ukázkové video", e)
        } finally {
            // stop and release are guarded separately so a failing stop does not skip release.
            try {
                codec?.stop()
            } catch (_: Exception) {
            }
            try {
                codec?.release()
            } catch (_: Exception) {
            }
        }

        // Kodér skončil, ale ukázka má dál běžet — pokračovat bez videa.
        if (running) runRaw()
    }

    /**
     * Kodér se nerozešel — dát alespoň surové snímky (TestCard) přes rawSink.
     */
    private fun runRaw() {
        // Set before the loop so observers know no encoded video will follow.
        raw = true
        try {
            val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val cv = Canvas(bmp)
            val argb = IntArray(width * height)
            val y = ByteArray(width * height)
            val u = ByteArray(width * height / 4)
            val v = ByteArray(width * height / 4)
            var lastText: String? = null
            while (running) {
                val text = DemoGame.subtitleAt(SystemClock.uptimeMillis() - epoch)
                if (text != lastText) {
                    TestCard.draw(cv, width.toFloat(), height.toFloat(), text)
                    bmp.getPixels(argb, 0, width, 0, 0, width, height)
                    Yuv.fromArgb(argb, width, height, y, u, v)
                    lastText = text
                }
                // Only the luma plane is handed on. u and v are computed but not passed.
                rawSink(y, width, height)
                sent++
                Thread.sleep(1000L / FPS)
            }
        } catch (e: Exception) {
            error = "raw ${e.javaClass.simpleName}: ${e.message ?: ""}"
            Log.e(TAG, "ukázka bez videa", e)
        }
    }

    /** Kopie roviny ze src do image.planes[i], respektující stride/pixelStride. */
    private fun fill(plane: Image.Plane, src: ByteArray, w: Int, h: Int) {
        val buf = plane.buffer
        val rowStride = plane.rowStride
        val pixelStride = plane.pixelStride
        // With pixelStride 1, each row is one bulk copy placed at row * rowStride, which skips any
        // row padding.
        if (pixelStride == 1) {
            for (row in 0 until h) {
                buf.position(row * rowStride)
                buf.put(src, row * w, w)
            }
        } else {
            for (row in 0 until h) {
                // With a larger pixelStride, such as 2 for interleaved chroma, bytes are written
                // one at a time with absolute puts every pixelStride bytes.
                var pos = row * rowStride
                val base = row * w
                for (col in 0 until w) {
                    buf.put(pos, src[base + col])
                    pos += pixelStride
                }
            }
        }
    }

    /**
     * epoch is set once when the class is first loaded and is shared by all instances. Subtitles
     * follow time since then rather than since this feeder started.
     */
    companion object {
        private const val FPS = 10
        private const val MIME = MediaFormat.MIMETYPE_VIDEO_AVC
        private const val TAG = "TestPreklad"

        /** Jedna časová osa pro video i kartičku — oba se tahají ze stejného
         * [DemoGame], takže si nemůžou rozjet. */
        val epoch = SystemClock.uptimeMillis()
    }
}
