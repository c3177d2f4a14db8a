/*
 * StreamReader turns an H.264 stream into a current grayscale frame and serves crops, luma
 * averages, color samples and stills from it. Input passes through feed, push and drain. A codec
 * with direct output copies frames in drain itself; a codec that renders into the ImageReader
 * surface delivers them through onImage on its own handler thread. Frames decoded elsewhere arrive
 * through feedRaw and feedI420. Every path copies the luma plane into yBuf under frameLock and
 * bumps frameSerial, and each grab method keeps its own serial so it returns null until a newer
 * frame exists. Color and still requests are queued from other threads and answered by the next
 * frame that carries chroma. start must run before feed, and stop releases the codec, the reader
 * and the thread.
 */
package cz.cyranix

import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.media.Image
import android.media.ImageReader
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.Log
import cz.cyranix.core.DiagLog
import cz.cyranix.core.FrameSignature
import cz.cyranix.core.H264
import cz.cyranix.core.NameColor
import cz.cyranix.core.PhoneMotion
import cz.cyranix.core.SnapBatches
import cz.cyranix.core.Yuv
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * width and height configure both the decoder format and the ImageReader. The size actually stored
 * per frame comes from each output frame or caller, so frameW and frameH can differ from them.
 */
class StreamReader(private val width: Int, private val height: Int) {

    /**
     * The thread starts at construction and runs the ImageReader callbacks. stop quits it.
     */
    private val thread = HandlerThread("tp-video").apply { start() }
    private val handler = Handler(thread.looper)

    /**
     * codecLock guards codec, reader and all decoder bookkeeping. start, feed and stop hold it, so
     * openCodec, closeCodec, push and drain always run under it.
     */
    private val codecLock = Any()
    private var codec: MediaCodec? = null
    private var reader: ImageReader? = null
    /**
     * info is reused for every dequeueOutputBuffer call. handleRaw reads info.offset, so it has to
     * run inside drain before the next dequeue overwrites it.
     */
    private val info = MediaCodec.BufferInfo()

    /**
     * pts is a counter raised by one for each queued input buffer and reset to 0 when a codec
     * opens; it is not a clock.
     */
    private var pts = 0L

    /**
     * frameLock guards the frame fields below and every buffer used by the grab methods.
     */
    private val frameLock = Any()
    /**
     * yBuf only grows and is never shrunk. Rows are yStride bytes apart, and only frameW by frameH
     * of it is meaningful.
     */
    private var yBuf = ByteArray(0)
    private var yStride = 0
    private var frameW = 0
    private var frameH = 0
    /**
     * frameSerial rises with each stored frame. grabbedSerial remembers the last frame handed out
     * by grab, and wantsFrame compares the two.
     */
    private var frameSerial = 0L
    private var grabbedSerial = -1L
    /**
     * grab reuses argb and bmp while the crop size stays the same, so the bitmap in a Crop is
     * overwritten by the next grab.
     */
    private var argb = IntArray(0)
    private var bmp: Bitmap? = null

    /**
     * lastFrameAt is in uptimeMillis and is also updated for frames reported through frameSkipped.
     */
    @Volatile var lastFrameAt: Long = 0L
        private set

    /**
     * decoded counts frames stored or skipped, and fed counts feed calls made after start.
     * Compared with fedAtOpen and decodedAtOpen, they reveal a codec that takes input but yields
     * nothing.
     */
    @Volatile var decoded: Long = 0L
        private set
    @Volatile var fed: Long = 0L
        private set

    @Volatile var lastError: String? = null
        private set
    @Volatile var decoderName: String = "?"
        private set

    /**
     * needKey is set by waitForKey. While it holds, feed drops input without NAL type 5 until
     * KEY_WAIT_MS has passed since needKeySince.
     */
    @Volatile var needKey = false
        private set
    private var needKeySince = 0L
    private var keySkipped = 0
    /**
     * header holds the first buffer ever fed or the latest one containing NAL type 7. It is pushed
     * into every freshly opened codec.
     */
    private var header: ByteArray? = null
    /**
     * When eager is set, wantsFrame always answers true.
     */
    @Volatile var eager = false
    /**
     * bufferMode is true when the codec outputs to its own buffers rather than the reader surface.
     * drain then copies each frame itself instead of rendering it.
     */
    private var bufferMode = false

    /**
     * openCodec tries workingPlan first on every reopen. fedAtOpen and decodedAtOpen snapshot the
     * counters at that moment, and badPlans collects plans that never produced a frame.
     */
    private var workingPlan: Plan? = null
    private var fedAtOpen = 0L
    private var decodedAtOpen = 0L
    private val badPlans = HashSet<Plan>()

    /**
     * A null codecName means the default decoder for the type. As a data class, Plan compares by
     * value, which distinct() and badPlans rely on.
     */
    private data class Plan(val codecName: String?, val surface: Boolean)

    /**
     * Crop is filled by grab: a gray bitmap, its origin in full-frame pixels, the frame size, a
     * 1024-entry signature and pixels per signature cell. A 320x64 crop gives 20480 / 1024 = 20.
     */
    class Crop(
        val bmp: Bitmap,
        val x0: Int,
        val y0: Int,
        val fullW: Int,
        val fullH: Int,
        val sig: IntArray,
        val cellPixels: Int,
    )

    /**
     * colorRequests also serves as the lock for stillWanted. colorPending is volatile so frame
     * handlers can skip locking when nothing is queued.
     */
    private val colorRequests = ArrayList<ColorRequest>()
    @Volatile private var colorPending = false

    /**
     * colorResult receives the name, the color or null, and the time taken in microseconds of the
     * latest request that had no callback.
     */
    @Volatile var colorResult: Triple<String, Int?, Long>? = null

    /**
     * Only one still request can be pending; a later colorStill replaces the earlier callback.
     */
    @Volatile private var stillWanted: ((Bitmap?) -> Unit)? = null
    @Volatile private var stillMaxW = 1280

    /**
     * colorSnapshot is a half-size preview. It is refreshed at most once per 1500 ms, and only
     * while UiState reports visible and previewWanted. lastColorAt stamps the last refresh.
     */
    @Volatile var colorSnapshot: Bitmap? = null
        private set
    private var lastColorAt = 0L

    /**
     * left, top, right and bottom are fractions of the frame. done runs on whichever thread
     * delivers the frame; without it the result goes to colorResult.
     */
    class ColorRequest(
        val name: String,
        val left: Float,
        val top: Float,
        val right: Float,
        val bottom: Float,
        val done: ((Int?, Long) -> Unit)? = null,
    )

    fun requestColor(r: ColorRequest) {
        synchronized(colorRequests) {
            // A request without a callback replaces any earlier one without a callback
            if (r.done == null) colorRequests.removeAll { it.done == null }
            colorRequests.add(r)
            // The queue is capped at 24 entries, oldest dropped first, so a 25th request evicts
            // the one at index 0.
            while (colorRequests.size > 24) colorRequests.removeAt(0)
            colorPending = true
        }
    }

    /**
     * Returns null at once when nothing is pending. Otherwise it copies and empties the list under
     * the lock, so each request is answered by exactly one frame.
     */
    private fun takeColorRequests(): List<ColorRequest>? {
        if (!colorPending) return null
        var out = emptyList<ColorRequest>()
        synchronized(colorRequests) {
            // The flag is cleared inside the lock, so a request added just after the copy sets it
            // again for the next frame.
            colorPending = false
            out = ArrayList(colorRequests)
            colorRequests.clear()
        }
        return out
    }

    /**
     * An exception thrown by a callback is swallowed by runCatching and never reaches the frame
     * path.
     */
    private fun deliverColor(r: ColorRequest, c: Int?, micros: Long) {
        r.done?.let { done -> runCatching { done(c, micros) } }
            ?: run { colorResult = Triple(r.name, c, micros) }
    }

    /**
     * Samples a grid of at most about 49 columns by 17 rows. The y accessor takes full-resolution
     * coordinates, while u and v get half coordinates for 4:2:0 chroma.
     */
    private fun sampleColor(
        r: ColorRequest, w: Int, h: Int,
        y: (Int, Int) -> Int, u: (Int, Int) -> Int, v: (Int, Int) -> Int,
    ) {
        val t = System.nanoTime()
        // Coercion keeps the rectangle at least one pixel wide and tall, even for fractions out of
        // range or given in the wrong order.
        val x0 = (r.left * w).toInt().coerceIn(0, w - 1)
        val x1 = (r.right * w).toInt().coerceIn(x0 + 1, w)
        var cy0 = (r.top * h).toInt().coerceIn(0, h - 1)
        val cy1 = (r.bottom * h).toInt().coerceIn(cy0 + 1, h)
        // For w 1280 and fractions 0.1 to 0.3, x0 is 128 and x1 is 384, so st is 256 / 48 = 5 and
        // columns run 128, 133 and on to 383, 52 in all.
        val st = maxOf(1, (x1 - x0) / 48)
        val stY = maxOf(1, (cy1 - cy0) / 16)

        // n is an upper bound on the grid size. idx counts the samples actually taken, and only
        // that many reach fromSamples.
        val n = ((x1 - x0) / st + 1) * ((cy1 - cy0) / stY + 1)
        val Ys = IntArray(n); val Us = IntArray(n); val Vs = IntArray(n)
        var idx = 0
        while (cy0 < cy1) {
            var x = x0
            while (x < x1 && idx < n) {
                Ys[idx] = y(x, cy0); Us[idx] = u(x / 2, cy0 / 2); Vs[idx] = v(x / 2, cy0 / 2)
                idx++
                x += st
            }
            cy0 += stY
        }
        val rgb = NameColor.fromSamples(Ys, Us, Vs, idx)
        deliverColor(r, rgb, (System.nanoTime() - t) / 1000L)
    }

    /**
     * A volatile read skips the lock when no still is wanted. Taking and clearing under the lock
     * means only one frame serves each request.
     */
    private fun takeStill(): ((Bitmap?) -> Unit)? {
        if (stillWanted == null) return null
        var w: ((Bitmap?) -> Unit)?
        synchronized(colorRequests) { w = stillWanted; stillWanted = null }
        return w
    }

    /**
     * Blocks for up to waitMs for the next frame with chroma to answer. Called on a thread that
     * delivers frames, it can only time out. handleRaw and feedRaw answer stills with null.
     */
    fun colorStill(maxW: Int, waitMs: Long): Bitmap? {
        val holder = AtomicReference<Bitmap?>(null)
        val latch = CountDownLatch(1)
        val cancelled = AtomicBoolean(false)
        // A bitmap that arrives after the wait gave up is recycled right away
        val cb: (Bitmap?) -> Unit = { b ->
            if (cancelled.get()) b?.recycle() else holder.set(b)
            latch.countDown()
        }
        // stillMaxW is written before the callback is published, so the frame that takes the
        // callback reads the new width.
        stillMaxW = maxW
        synchronized(colorRequests) { stillWanted = cb }
        val done = try { latch.await(waitMs, TimeUnit.MILLISECONDS) } catch (_: InterruptedException) { false }
        // On timeout the callback is withdrawn if still registered. cancelled makes a late
        // delivery recycle its bitmap, and getAndSet collects one that arrived between the timeout
        // and the cancel.
        if (!done) {
            synchronized(colorRequests) { if (stillWanted === cb) stillWanted = null }
            cancelled.set(true)
            return holder.getAndSet(null)
        }
        return holder.get()
    }

    /**
     * Nearest-neighbour downscale to at most maxW wide with the aspect ratio kept. For 1920x1080
     * and maxW 1280 the result is 1280x720. Any failure yields null.
     */
    private fun colorScaled(
        w: Int, h: Int, maxW: Int,
        y: (Int, Int) -> Int, u: (Int, Int) -> Int, v: (Int, Int) -> Int,
    ): Bitmap? {
        return try {
            val sw = minOf(w, maxW)
            val sh = maxOf(1, (h.toLong() * sw / w).toInt())
            val px = IntArray(sw * sh)
            var i = 0
            for (sy in 0 until sh) {
                // Long arithmetic keeps sy * h from overflowing on large frames.
                val y0 = (sy.toLong() * h / sh).toInt()
                for (sx in 0 until sw) {
                    val x0 = (sx.toLong() * w / sw).toInt()
                    px[i++] = Yuv.pixel(y(x0, y0), u(x0 / 2, y0 / 2), v(x0 / 2, y0 / 2))
                }
            }
            Bitmap.createBitmap(sw, sh, Bitmap.Config.ARGB_8888).apply {
                setPixels(px, 0, sw, 0, 0, sw, sh)
            }
        } catch (e: Throwable) { null }
    }

    /**
     * Hands the current luma plane to SnapBatches.thumb. The result is null when no frame is
     * stored or the call throws.
     */
    fun thumb(): IntArray? = try {
        synchronized(frameLock) {
            if (frameW > 0 && frameH > 0) SnapBatches.thumb(yBuf, yStride, frameW, frameH) else null
        }
    } catch (e: Throwable) { null }

    /**
     * Zeroing the size makes every grab method return null until the next frame arrives; yBuf
     * itself is kept.
     */
    fun clearFrames() {
        synchronized(frameLock) { frameW = 0; frameH = 0 }
        colorSnapshot = null
    }

    val frameWidth: Int get() = synchronized(frameLock) { frameW }
    val frameHeight: Int get() = synchronized(frameLock) { frameH }

    /**
     * The reader holds three YUV_420_888 images and calls back on the handler thread. When
     * openDecoder is false, only feedRaw and feedI420 frames are expected. On failure it returns
     * false with lastError set.
     */
    fun start(openDecoder: Boolean = true): Boolean {
        synchronized(codecLock) {
            return try {
                val ir = ImageReader.newInstance(width, height, ImageFormat.YUV_420_888, 3)
                ir.setOnImageAvailableListener({ r -> onImage(r) }, handler)
                // reader is assigned before openCodec, because surface plans need its surface. If
                // openCodec throws, reader stays set and the next feed tries to open a codec
                // again.
                reader = ir
                if (openDecoder) openCodec() else decoderName = "WebRTC"
                true
            } catch (e: Exception) {
                lastError = "${e.javaClass.simpleName}: ${e.message ?: ""}"
                Log.e("TestPreklad", "dekodér", e); false
            }
        }
    }

    /**
     * Matches the platform software codec prefixes. Those decoders are never paired with surface
     * output.
     */
    private fun isSoftware(name: String): Boolean =
        name.startsWith("OMX.google.", ignoreCase = true) ||
            name.startsWith("c2.android.", ignoreCase = true)

    /**
     * Lists every decoder that accepts MIME, or an empty list if the codec list cannot be read.
     */
    private fun decoderNames(): List<String> = try {
        MediaCodecList(MediaCodecList.ALL_CODECS)
            .codecInfos
            .filter { !it.isEncoder && it.supportedTypes.any { t -> t.equals(MIME, ignoreCase = true) } }
            .map { it.name }
    } catch (e: Exception) { emptyList() }

    private fun openCodec() {
        // Order: last working plan, default and every decoder with direct output, then surface output on hardware
        val plans = ArrayList<Plan>()
        workingPlan?.let { plans.add(it) }
        plans.add(Plan(null, surface = false))
        val names = decoderNames()
        names.forEach { plans.add(Plan(it, surface = false)) }
        plans.add(Plan(null, surface = true))
        names.filterNot { isSoftware(it) }.forEach { plans.add(Plan(it, surface = true)) }

        var last: Exception? = null
        val tried = StringBuilder()
        // Once every plan is marked bad the marks are cleared, so there is always something left
        // to try.
        if (plans.distinct().all { it in badPlans }) badPlans.clear()
        for (plan in plans.distinct()) {
            if (plan in badPlans) continue
            var c: MediaCodec? = null
            try {
                c = if (plan.codecName == null) MediaCodec.createDecoderByType(MIME)
                    else MediaCodec.createByCodecName(plan.codecName)
                // The default decoder is chosen by type and may turn out to be software, so its
                // name is checked after creation.
                if (plan.surface) {
                    val n = try { c.name } catch (_: Exception) { "" }
                    if (isSoftware(n)) throw IllegalStateException("softwarový dekodér + plocha")
                }
                val format = MediaFormat.createVideoFormat(MIME, width, height)
                format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, width * height)
                // The flexible YUV format is requested only for direct output, so that
                // getOutputImage can return an Image in drain.
                if (!plan.surface) format.setInteger(
                    MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible
                )
                val surface = if (plan.surface) (reader ?: throw IllegalStateException("reader")).surface else null
                c.configure(format, surface, null, 0)
                c.start()
                codec = c
                bufferMode = !plan.surface
                workingPlan = plan
                decoderName = (try { c.name } catch (_: Exception) { "?" }) +
                    (if (plan.surface) "" else " (přímý výstup)")
                // pts restarts for the new codec, and the counters are snapshotted for stall
                // detection in feed.
                pts = 0L; fedAtOpen = fed; decodedAtOpen = decoded
                if (tried.isNotEmpty()) Log.i("TestPreklad", "dekodér: nešlo ${tried}→ jde $decoderName")
                return
            } catch (e: Exception) {
                last = e
                tried.append(plan.codecName ?: "výchozí").append(if (plan.surface) "/plocha " else "/přímo ")
                try { c?.release() } catch (_: Exception) { }
            }
        }
        // When every plan fails, the last exception is rethrown for feed to catch and report.
        workingPlan = null
        throw last ?: IllegalStateException("žádný dekodér H.264")
    }

    /**
     * Clears the field before stopping, so an exception in stop or release never leaves a dead
     * codec in place. A second call does nothing.
     */
    private fun closeCodec() {
        val c = codec ?: return
        codec = null
        try { c.stop() } catch (_: Exception) { }
        try { c.release() } catch (_: Exception) { }
    }

    /**
     * Returns false before start, on a codec error, or when no input buffer frees up in time. It
     * returns true for input dropped on purpose while waiting for a key frame.
     */
    fun feed(buf: ByteArray): Boolean {
        synchronized(codecLock) {
            if (reader == null) return false
            val types = H264.nalTypes(buf)
            // NAL type 5 marks an IDR slice, the point where a new decoder can begin.
            val starts = types.contains(H264.IDR)
            if (header == null || types.contains(H264.SPS)) header = buf
            fed++
            // After a decoder reset, skip input until a key frame arrives or the wait runs out
            if (needKey) {
                // After a reset at time 0, buffers without an IDR at 1 s are counted and dropped,
                // while any buffer arriving after 5 s is decoded regardless.
                val waited = SystemClock.elapsedRealtime() - needKeySince
                if (!starts && waited < KEY_WAIT_MS) { keySkipped++; return true }
                needKey = false
                report(
                    if (starts) "DEC|klíčový snímek po ${waited} ms, přeskočeno $keySkipped"
                    else "DEC|klíčový snímek nepřišel do ${KEY_WAIT_MS / 1000} s, dekóduji dál"
                )
                if (starts) lastError = null
            }
            try {
                // A decoder that took many buffers without a single frame is marked bad and replaced
                if (codec != null && fed - fedAtOpen > 90L && decoded == decodedAtOpen) {
                    workingPlan?.let { badPlans.add(it) }
                    Log.w("TestPreklad", "dekodér $decoderName nevydává obraz, zkouším jiný")
                    workingPlan = null
                    closeCodec()
                    waitForKey("nevydává obraz")
                    if (!starts) return true
                    needKey = false
                }
                // The codec is opened lazily here. The saved header is pushed first unless it is
                // the very buffer being fed.
                val c = codec ?: run {
                    openCodec()
                    header?.let { if (it !== buf) push(codec!!, it) }
                    codec!!
                }
                // Output is drained once per feed, so frames the codec finishes later are
                // collected on following calls.
                val ok = push(c, buf)
                drain(c)
                return ok
            } catch (e: Exception) {
                // The error code and transient flag of a CodecException go into lastError. The
                // codec is closed, and the next feed reopens one once a key frame arrives or the
                // wait runs out.
                val ce = e as? MediaCodec.CodecException
                val extra = if (ce != null)
                    " ${ce.errorCode}${if (ce.isTransient) " přechodná" else ""}" else ""
                lastError = e.javaClass.simpleName + extra
                Log.w("TestPreklad", "dekódování", e)
                closeCodec()
                waitForKey("${e.javaClass.simpleName}$extra")
                return false
            }
        }
    }

    /**
     * An existing wait keeps its start time, so repeated failures cannot stretch the KEY_WAIT_MS
     * window.
     */
    private fun waitForKey(why: String) {
        if (!needKey) { needKey = true; needKeySince = SystemClock.elapsedRealtime(); keySkipped = 0 }
        report("DEC|nový dekodér ($why) · čekám na klíčový snímek")
    }

    /**
     * Each message goes to logcat, DiagLog and EventFile.
     */
    private fun report(msg: String) {
        Log.i("TP_TEST", msg); DiagLog.add(msg); EventFile.add(msg)
    }

    /**
     * Spreads buf over as many input buffers as needed, each with a new pts. With 64 KB input
     * buffers, a 100 KB buffer takes two queue calls.
     */
    private fun push(c: MediaCodec, buf: ByteArray): Boolean {
        var pos = 0
        while (pos < buf.size) {
            val idx = c.dequeueInputBuffer(20_000)
            // If no input buffer frees up within 20 ms, pending output is drained and the rest of
            // buf is dropped.
            if (idx < 0) { drain(c); return false }
            val input = c.getInputBuffer(idx) ?: return false
            input.clear()
            val n = minOf(input.remaining(), buf.size - pos)
            input.put(buf, pos, n)
            c.queueInputBuffer(idx, 0, n, pts++, 0)
            pos += n
        }
        return true
    }

    /**
     * Non-blocking loop that handles every ready output and returns on the first negative index
     * other than the two change notices. Those are ignored because each frame reads its own size
     * and format.
     */
    private fun drain(c: MediaCodec) {
        while (true) {
            val outIndex = c.dequeueOutputBuffer(info, 0)
            when {
                outIndex >= 0 -> if (bufferMode) {
                    try {
                        if (info.size != 0) {
                            val img = c.getOutputImage(outIndex)
                            if (img != null) handleImage(img) else handleRaw(c, outIndex)
                        }
                    } catch (e: Exception) {
                        lastError = "obraz: ${e.javaClass.simpleName}"
                    }
                    // The buffer is released even after a failed copy, so the codec never runs
                    // short of output buffers.
                    c.releaseOutputBuffer(outIndex, false)
                } else {
                    // In surface mode, non-empty frames are rendered to the reader surface and
                    // reach onImage on the handler thread.
                    c.releaseOutputBuffer(outIndex, info.size != 0)
                }
                outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> { }
                outIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED -> { }
                else -> return
            }
        }
    }

    // Copies the luma plane of an output buffer that has no Image view
    private fun handleRaw(c: MediaCodec, index: Int) {
        val buf = c.getOutputBuffer(index) ?: return
        val f = c.outputFormat
        // g reads an integer key from the output format, falling back to d when the key is absent.
        fun g(k: String, d: Int) = if (f.containsKey(k)) f.getInteger(k) else d
        val w = g(MediaFormat.KEY_WIDTH, width)
        val h = g(MediaFormat.KEY_HEIGHT, height)
        // Crop bounds are inclusive, hence the +1: crop-left 0 and crop-right 1919 give 1920.
        val cw = if (f.containsKey("crop-right")) g("crop-right", w - 1) - g("crop-left", 0) + 1 else w
        val ch = if (f.containsKey("crop-bottom")) g("crop-bottom", h - 1) - g("crop-top", 0) + 1 else h
        val stride = maxOf(g(MediaFormat.KEY_STRIDE, w), cw)
        if (cw <= 0 || ch <= 0) return
        val dup = buf.duplicate()
        dup.position(info.offset)
        // The last row may be shorter than stride. With stride 2048, 1080 rows and width 1920, at
        // least 2048 * 1079 + 1920 bytes must be present.
        val n = minOf(dup.remaining(), stride * ch)
        if (n < stride * (ch - 1) + cw) return
        synchronized(frameLock) {
            if (yBuf.size < stride * ch) yBuf = ByteArray(stride * ch)
            dup.get(yBuf, 0, n)
            yStride = stride; frameW = cw; frameH = ch; frameSerial++
        }
        decoded++
        val now = SystemClock.uptimeMillis()
        lastFrameAt = now
        // Raw buffers give no chroma here, so a pending still gets null while color requests stay
        // queued.
        takeStill()?.invoke(null)
        if (UiState.visible && UiState.previewWanted && now - lastColorAt > 1500L) {
            lastColorAt = now
            colorSnapshot = grayHalf()
        }
    }

    /**
     * Takes every other pixel of every other row as opaque gray, so odd dimensions round down.
     */
    private fun grayHalf(): Bitmap? = try { synchronized(frameLock) {
        val w = frameW / 2; val h = frameH / 2
        val px = IntArray(w * h)
        var i = 0
        for (y in 0 until h) for (x in 0 until w) {
            val g = yBuf[(y * 2) * yStride + x * 2].toInt() and 0xff
            px[i++] = 0xff000000.toInt() or (g shl 16) or (g shl 8) or g
        }
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { setPixels(px, 0, w, 0, 0, w, h) }
    } } catch (e: Exception) { null }

    /**
     * acquireLatestImage drops older queued images. The image is always closed, which frees one of
     * the reader's three slots.
     */
    private fun onImage(r: ImageReader) {
        val img = try { r.acquireLatestImage() } catch (e: Exception) { null } ?: return
        try { handleImage(img) }
        catch (e: Exception) { lastError = "obraz: ${e.javaClass.simpleName}" }
        finally { img.close() }
    }

    /**
     * Uses the crop size when it fits inside the image, otherwise the full size. Only luma is
     * copied; color requests and stills read the Image planes directly, with pixelStride covering
     * interleaved chroma.
     */
    private fun handleImage(img: Image) {
        val crop = img.cropRect
        val w = if (crop.width() in 1..img.width) crop.width() else img.width
        val h = if (crop.height() in 1..img.height) crop.height() else img.height
        val yPlane = img.planes[0]
        val stride = yPlane.rowStride
        val dup = yPlane.buffer.duplicate()
        // The final row of the plane may stop short of stride * h, so only the bytes actually
        // present are copied.
        val n = minOf(dup.remaining(), stride * h)
        synchronized(frameLock) {
            if (yBuf.size < stride * h) yBuf = ByteArray(stride * h)
            dup.get(yBuf, 0, n)
            yStride = stride; frameW = w; frameH = h; frameSerial++
        }
        decoded++
        val now = SystemClock.uptimeMillis()
        lastFrameAt = now
        // A request that throws is answered with a null color and 0 microseconds.
        takeColorRequests()?.forEach { r ->
            try {
                val pY = img.planes[0]; val pU = img.planes[1]; val pV = img.planes[2]
                val yb = pY.buffer; val ub = pU.buffer; val vb = pV.buffer
                sampleColor(r, w, h,
                    { x, y -> yb.get(y * pY.rowStride + x * pY.pixelStride).toInt() and 0xff },
                    { x, y -> ub.get(y * pU.rowStride + x * pU.pixelStride).toInt() and 0xff },
                    { x, y -> vb.get(y * pV.rowStride + x * pV.pixelStride).toInt() and 0xff })
            } catch (e: Throwable) { deliverColor(r, null, 0L) }
        }
        // Same nearest-neighbour scaling as colorScaled, but reading the planes with their row and
        // pixel strides.
        takeStill()?.let { cb ->
            cb(try {
                val pY = img.planes[0]; val pU = img.planes[1]; val pV = img.planes[2]
                val yb = pY.buffer; val ub = pU.buffer; val vb = pV.buffer
                val maxW = stillMaxW
                val sw = minOf(w, maxW)
                val sh = maxOf(1, (h.toLong() * sw / w).toInt())
                val px = IntArray(sw * sh)
                var i = 0
                for (sy in 0 until sh) {
                    val y0 = (sy.toLong() * h / sh).toInt()
                    for (sx in 0 until sw) {
                        val x0 = (sx.toLong() * w / sw).toInt()
                        val yy = yb.get(y0 * pY.rowStride + x0 * pY.pixelStride).toInt() and 0xff
                        val uu = ub.get((y0 / 2) * pU.rowStride + (x0 / 2) * pU.pixelStride).toInt() and 0xff
                        val vv = vb.get((y0 / 2) * pV.rowStride + (x0 / 2) * pV.pixelStride).toInt() and 0xff
                        px[i++] = Yuv.pixel(yy, uu, vv)
                    }
                }
                Bitmap.createBitmap(sw, sh, Bitmap.Config.ARGB_8888)
                    .apply { setPixels(px, 0, sw, 0, 0, sw, sh) }
            } catch (e: Throwable) { null })
        }
        if (UiState.visible && UiState.previewWanted && now - lastColorAt > 1500L) {
            lastColorAt = now; colorSnapshot = colorHalf(img)
        }
    }

    /**
     * y must hold at least w * h tightly packed luma bytes, or arraycopy throws. There is no
     * chroma, so pending stills get null and color requests wait.
     */
    fun feedRaw(y: ByteArray, w: Int, h: Int) {
        synchronized(frameLock) {
            if (yBuf.size < w * h) yBuf = ByteArray(w * h)
            System.arraycopy(y, 0, yBuf, 0, w * h)
            yStride = w; frameW = w; frameH = h; frameSerial++
        }
        decoded++
        lastFrameAt = SystemClock.uptimeMillis()
        takeStill()?.invoke(null)
    }

    // True when the caller should copy the next frame in rather than skip it
    fun wantsFrame(): Boolean {
        // Each check names a consumer that still needs a frame copied: preview refresh, pending
        // color or still requests, or grab.
        if (eager) return true
        val now = SystemClock.uptimeMillis()
        if (UiState.visible && UiState.previewWanted && now - lastColorAt > 1500L) return true
        if (colorPending || stillWanted != null) return true
        // True before the first frame, or once grab has taken the stored frame and grabbedSerial
        // equals frameSerial.
        synchronized(frameLock) { return frameW == 0 || grabbedSerial == frameSerial }
    }

    /**
     * Keeps decoded and lastFrameAt moving for frames the caller chose not to copy; the stored
     * frame stays unchanged.
     */
    fun frameSkipped() {
        decoded++
        lastFrameAt = SystemClock.uptimeMillis()
    }

    /**
     * Expects planar 4:2:0 data with chroma pixel stride 1. Luma is copied from position 0 with
     * absolute offsets, so the buffers' positions play no part.
     */
    fun feedI420(
        y: ByteBuffer, stride: Int,
        u: ByteBuffer, uStride: Int,
        v: ByteBuffer, vStride: Int,
        w: Int, h: Int,
    ) {
        // Refuses empty sizes, a stride narrower than the width, and a luma buffer too short for h
        // rows.
        if (w <= 0 || h <= 0 || stride < w) return
        val dup = y.duplicate(); dup.position(0)
        val n = minOf(dup.remaining(), stride * h)
        if (n < stride * (h - 1) + w) return
        synchronized(frameLock) {
            if (yBuf.size < stride * h) yBuf = ByteArray(stride * h)
            dup.get(yBuf, 0, n)
            yStride = stride; frameW = w; frameH = h; frameSerial++
        }
        decoded++
        val now = SystemClock.uptimeMillis()
        lastFrameAt = now
        takeColorRequests()?.forEach { r ->
            try {
                // Color sampling reads luma from the copy in yBuf, while the still below reads the
                // caller's buffer.
                sampleColor(r, w, h,
                    { x, yy -> yBuf[yy * stride + x].toInt() and 0xff },
                    { x, yy -> u.get((yy / 2) * uStride + x / 2).toInt() and 0xff },
                    { x, yy -> v.get((yy / 2) * vStride + x / 2).toInt() and 0xff })
            } catch (e: Throwable) { deliverColor(r, null, 0L) }
        }
        takeStill()?.let { cb ->
            val maxW = stillMaxW
            cb(colorScaled(w, h, maxW,
                { x, yy -> y.get(yy * stride + x).toInt() and 0xff },
                { x, yy -> u.get((yy / 2) * uStride + x / 2).toInt() and 0xff },
                { x, yy -> v.get((yy / 2) * vStride + x / 2).toInt() and 0xff }))
        }
        if (UiState.visible && UiState.previewWanted && now - lastColorAt > 1500L) {
            lastColorAt = now
            // Chroma is half resolution, so half-size pixel sx,sy indexes it directly, with no
            // further halving.
            colorSnapshot = try {
                val sw = w / 2; val sh = h / 2
                val px = IntArray(sw * sh)
                var i = 0
                for (sy in 0 until sh) for (sx in 0 until sw) {
                    val yy = yBuf[(sy * 2) * stride + sx * 2].toInt() and 0xff
                    val uu = u.get(sy * uStride + sx).toInt() and 0xff
                    val vv = v.get(sy * vStride + sx).toInt() and 0xff
                    px[i++] = Yuv.pixel(yy, uu, vv)
                }
                Bitmap.createBitmap(sw, sh, Bitmap.Config.ARGB_8888)
                    .apply { setPixels(px, 0, sw, 0, 0, sw, sh) }
            } catch (e: Exception) { null }
        }
    }

    /**
     * Half-size color preview that samples every other luma pixel and row, with chroma at the
     * matching half coordinates.
     */
    private fun colorHalf(img: Image): Bitmap? = try {
        val w = img.width / 2; val h = img.height / 2
        val pY = img.planes[0]; val pU = img.planes[1]; val pV = img.planes[2]
        val yb = pY.buffer; val ub = pU.buffer; val vb = pV.buffer
        val px = IntArray(w * h)
        var i = 0
        for (y in 0 until h) {
            val yRow = y * 2 * pY.rowStride
            val uRow = y * pU.rowStride
            val vRow = y * pV.rowStride
            for (x in 0 until w) {
                val yy = yb.get(yRow + x * 2 * pY.pixelStride).toInt() and 0xff
                val uu = ub.get(uRow + x * pU.pixelStride).toInt() and 0xff
                val vv = vb.get(vRow + x * pV.pixelStride).toInt() and 0xff
                px[i++] = Yuv.pixel(yy, uu, vv)
            }
        }
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { setPixels(px, 0, w, 0, 0, w, h) }
    } catch (e: Exception) { null }

    /**
     * Returns a new gray bitmap downsampled by an integer step. For frameW 1920 and maxW 1280 the
     * step is 2, giving 960x540.
     */
    fun still(maxW: Int = 1280): Bitmap? = try { synchronized(frameLock) {
        if (frameW <= 0 || frameH <= 0) return null
        val step = maxOf(1, (frameW + maxW - 1) / maxW)
        val w = frameW / step; val h = frameH / step
        val px = IntArray(w * h)
        var i = 0
        for (y in 0 until h) for (x in 0 until w) {
            val g = yBuf[y * step * yStride + x * step].toInt() and 0xff
            px[i++] = 0xff000000.toInt() or (g shl 16) or (g shl 8) or g
        }
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { setPixels(px, 0, w, 0, 0, w, h) }
    } } catch (e: Throwable) { null }

    /**
     * bmp and gray share pixel data that the next call of the same grab reuses. gray holds opaque
     * ARGB with equal channels. All coordinates are in the downscaled space whose frame is fullW
     * by fullH.
     */
    class MenuCrop(
        val bmp: Bitmap, val gray: IntArray,
        val x0: Int, val y0: Int, val w: Int, val h: Int,
        val fullW: Int, val fullH: Int,
    )

    /**
     * State reused across grabMenu calls, separate from the other grab methods.
     */
    private var menuBmp: Bitmap? = null
    private var menuArgb = IntArray(0)
    private var menuSerial = -1L

    /**
     * Returns the band from the top of the frame down to the fraction bottom, once per frame. At
     * 1920x1080 with bottom 0.25 and maxW 960, the step is 2 and the result is 960 by 135.
     */
    fun grabMenu(bottom: Float, maxW: Int = 960): MenuCrop? {
        synchronized(frameLock) {
            if (frameW <= 0 || frameH <= 0) return null
            if (menuSerial == frameSerial) return null
            menuSerial = frameSerial
            val step = maxOf(1, (frameW + maxW - 1) / maxW)
            val h = (frameH * bottom).toInt().coerceIn(1, frameH)
            val w = frameW / step
            val rows = h / step
            if (menuArgb.size != w * rows) menuArgb = IntArray(w * rows)
            var i = 0
            for (y in 0 until rows) {
                val row = y * step * yStride
                for (x in 0 until w) {
                    val g = yBuf[row + x * step].toInt() and 0xff
                    menuArgb[i++] = (0xff shl 24) or (g shl 16) or (g shl 8) or g
                }
            }
            var bmp = menuBmp
            if (bmp == null || bmp.width != w || bmp.height != rows) {
                bmp = Bitmap.createBitmap(w, rows, Bitmap.Config.ARGB_8888)
                menuBmp = bmp
            }
            bmp.setPixels(menuArgb, 0, w, 0, 0, w, rows)
            return MenuCrop(bmp, menuArgb, 0, 0, w, rows, w, frameH / step)
        }
    }

    /**
     * Each grab method owns its buffers and serial, so one consumer taking a frame does not hide
     * it from the others.
     */
    private var cornerBmp: Bitmap? = null
    private var cornerArgb = IntArray(0)
    private var cornerSerial = -1L

    private var worldBmp: Bitmap? = null
    private var worldArgb = IntArray(0)
    private var worldSerial = -1L

    /**
     * Returns the region from (left, top) to the bottom-right corner, with the step chosen from
     * its width. At 1920 wide with left 0.5, the step is 2 and the width 480.
     */
    fun grabCorner(left: Float, top: Float, maxW: Int = 800): MenuCrop? {
        synchronized(frameLock) {
            if (frameW <= 0 || frameH <= 0) return null
            if (cornerSerial == frameSerial) return null
            cornerSerial = frameSerial
            val x0 = (frameW * left).toInt().coerceIn(0, frameW - 1)
            val y0 = (frameH * top).toInt().coerceIn(0, frameH - 1)
            val step = maxOf(1, (frameW - x0 + maxW - 1) / maxW)
            val w = (frameW - x0) / step
            val rows = (frameH - y0) / step
            if (w <= 0 || rows <= 0) return null
            if (cornerArgb.size != w * rows) cornerArgb = IntArray(w * rows)
            var i = 0
            for (y in 0 until rows) {
                val row = (y0 + y * step) * yStride + x0
                for (x in 0 until w) {
                    val g = yBuf[row + x * step].toInt() and 0xff
                    cornerArgb[i++] = (0xff shl 24) or (g shl 16) or (g shl 8) or g
                }
            }
            var bmp = cornerBmp
            if (bmp == null || bmp.width != w || bmp.height != rows) {
                bmp = Bitmap.createBitmap(w, rows, Bitmap.Config.ARGB_8888)
                cornerBmp = bmp
            }
            bmp.setPixels(cornerArgb, 0, w, 0, 0, w, rows)
            return MenuCrop(bmp, cornerArgb, x0 / step, y0 / step, w, rows,
                frameW / step, frameH / step)
        }
    }

    /**
     * Crops any fractional rectangle once per frame, scaling so the width stays at or below maxW.
     */
    fun grabWorld(left: Float, top: Float, right: Float, bottom: Float, maxW: Int = 1500): MenuCrop? {
        synchronized(frameLock) {
            if (frameW <= 0 || frameH <= 0) return null
            if (worldSerial == frameSerial) return null
            worldSerial = frameSerial
            val x0 = (frameW * left).toInt().coerceIn(0, frameW - 1)
            val y0 = (frameH * top).toInt().coerceIn(0, frameH - 1)
            val x1 = (frameW * right).toInt().coerceIn(x0 + 1, frameW)
            val y1 = (frameH * bottom).toInt().coerceIn(y0 + 1, frameH)
            val step = maxOf(1, ((x1 - x0) + maxW - 1) / maxW)
            val w = (x1 - x0) / step
            val rows = (y1 - y0) / step
            if (w <= 0 || rows <= 0) return null
            if (worldArgb.size != w * rows) worldArgb = IntArray(w * rows)
            var i = 0
            for (y in 0 until rows) {
                val row = (y0 + y * step) * yStride + x0
                for (x in 0 until w) {
                    val g = yBuf[row + x * step].toInt() and 0xff
                    worldArgb[i++] = (0xff shl 24) or (g shl 16) or (g shl 8) or g
                }
            }
            var bmp = worldBmp
            if (bmp == null || bmp.width != w || bmp.height != rows) {
                bmp = Bitmap.createBitmap(w, rows, Bitmap.Config.ARGB_8888)
                worldBmp = bmp
            }
            bmp.setPixels(worldArgb, 0, w, 0, 0, w, rows)
            return MenuCrop(bmp, worldArgb, x0 / step, y0 / step, w, rows,
                frameW / step, frameH / step)
        }
    }

    private var phoneBmp: Bitmap? = null
    private var phoneArgb = IntArray(0)
    private var phoneSerial = -1L

    /**
     * Same crop as grabWorld, with its own buffers, serial and default width limit.
     */
    fun grabPhone(left: Float, top: Float, right: Float, bottom: Float, maxW: Int = 1300): MenuCrop? {
        synchronized(frameLock) {
            if (frameW <= 0 || frameH <= 0) return null
            if (phoneSerial == frameSerial) return null
            phoneSerial = frameSerial
            val x0 = (frameW * left).toInt().coerceIn(0, frameW - 1)
            val y0 = (frameH * top).toInt().coerceIn(0, frameH - 1)
            val x1 = (frameW * right).toInt().coerceIn(x0 + 1, frameW)
            val y1 = (frameH * bottom).toInt().coerceIn(y0 + 1, frameH)
            val step = maxOf(1, ((x1 - x0) + maxW - 1) / maxW)
            val w = (x1 - x0) / step
            val rows = (y1 - y0) / step
            if (w <= 0 || rows <= 0) return null
            if (phoneArgb.size != w * rows) phoneArgb = IntArray(w * rows)
            var i = 0
            for (y in 0 until rows) {
                val row = (y0 + y * step) * yStride + x0
                for (x in 0 until w) {
                    val g = yBuf[row + x * step].toInt() and 0xff
                    phoneArgb[i++] = (0xff shl 24) or (g shl 16) or (g shl 8) or g
                }
            }
            var bmp = phoneBmp
            if (bmp == null || bmp.width != w || bmp.height != rows) {
                bmp = Bitmap.createBitmap(w, rows, Bitmap.Config.ARGB_8888)
                phoneBmp = bmp
            }
            bmp.setPixels(phoneArgb, 0, w, 0, 0, w, rows)
            return MenuCrop(bmp, phoneArgb, x0 / step, y0 / step, w, rows,
                frameW / step, frameH / step)
        }
    }

    /**
     * Per-key buffers and serial, so each caller of grabArea gets its own once-per-frame gate.
     */
    private class AreaBuf {
        var bmp: Bitmap? = null
        var argb = IntArray(0)
        var serial = -1L
    }

    private val areaBufs = HashMap<String, AreaBuf>()

    fun grabArea(key: String, left: Float, top: Float, right: Float, bottom: Float, maxW: Int = 1300): MenuCrop? {
        synchronized(frameLock) {
            // The entry for a key is created before the frame check, so it exists even when null
            // is returned.
            val buf = areaBufs.getOrPut(key) { AreaBuf() }
            if (frameW <= 0 || frameH <= 0) return null
            if (buf.serial == frameSerial) return null
            buf.serial = frameSerial
            val x0 = (frameW * left).toInt().coerceIn(0, frameW - 1)
            val y0 = (frameH * top).toInt().coerceIn(0, frameH - 1)
            val x1 = (frameW * right).toInt().coerceIn(x0 + 1, frameW)
            val y1 = (frameH * bottom).toInt().coerceIn(y0 + 1, frameH)
            val step = maxOf(1, ((x1 - x0) + maxW - 1) / maxW)
            val w = (x1 - x0) / step
            val rows = (y1 - y0) / step
            if (w <= 0 || rows <= 0) return null
            if (buf.argb.size != w * rows) buf.argb = IntArray(w * rows)
            val px = buf.argb
            var i = 0
            for (y in 0 until rows) {
                val row = (y0 + y * step) * yStride + x0
                for (x in 0 until w) {
                    val g = yBuf[row + x * step].toInt() and 0xff
                    px[i++] = (0xff shl 24) or (g shl 16) or (g shl 8) or g
                }
            }
            var bmp = buf.bmp
            if (bmp == null || bmp.width != w || bmp.height != rows) {
                bmp = Bitmap.createBitmap(w, rows, Bitmap.Config.ARGB_8888)
                buf.bmp = bmp
            }
            bmp.setPixels(px, 0, w, 0, 0, w, rows)
            return MenuCrop(bmp, px, x0 / step, y0 / step, w, rows,
                frameW / step, frameH / step)
        }
    }

    private var sampleSerial = -1L

    /**
     * sampleGray answers once per frame and otherwise returns null; grayNow below measures on
     * every call.
     */
    fun sampleGray(rects: List<FloatArray>): IntArray? {
        synchronized(frameLock) {
            if (frameW <= 0 || frameH <= 0) return null
            if (sampleSerial == frameSerial) return null
            sampleSerial = frameSerial
            return measureGray(rects)
        }
    }

    fun grayNow(rects: List<FloatArray>): IntArray? {
        synchronized(frameLock) {
            if (frameW <= 0 || frameH <= 0) return null
            return measureGray(rects)
        }
    }

    /**
     * The pixel callback takes box-local coordinates, truncates them to integers and reads luma
     * from the current frame.
     */
    fun grayProfile(box: FloatArray): PhoneMotion.Profile? {
        synchronized(frameLock) {
            if (frameW <= 0 || frameH <= 0) return null
            val x0 = (box[0] * frameW).toInt().coerceIn(0, frameW - 1)
            val x1 = (box[2] * frameW).toInt().coerceIn(x0 + 1, frameW)
            val y0 = (box[1] * frameH).toInt().coerceIn(0, frameH - 1)
            val y1 = (box[3] * frameH).toInt().coerceIn(y0 + 1, frameH)
            return PhoneMotion.profile(box, x1 - x0, y1 - y0) { fx, fy ->
                val sx = fx.toInt(); val sy = fy.toInt()
                yBuf[(y0 + sy) * yStride + (x0 + sx)].toInt() and 0xff
            }
        }
    }

    // Average luma of each rectangle (fractions of the frame), sampled on a coarse grid
    private fun measureGray(rects: List<FloatArray>): IntArray {
        val out = IntArray(rects.size)
        for (r in rects.indices) {
            val b = rects[r]
            val x0 = (b[0] * frameW).toInt().coerceIn(0, frameW - 1)
            val x1 = (b[2] * frameW).toInt().coerceIn(x0 + 1, frameW)
            val y0 = (b[1] * frameH).toInt().coerceIn(0, frameH - 1)
            val y1 = (b[3] * frameH).toInt().coerceIn(y0 + 1, frameH)
            // A rectangle 240 wide and 40 tall gets step 10 and rowStep 10, so 24 columns by 4
            // rows make 96 samples.
            val step = maxOf(1, (x1 - x0) / 24)
            val rowStep = maxOf(1, (y1 - y0) / 4)
            var sum = 0L
            var n = 0
            var yy = y0
            while (yy < y1) {
                val row = yy * yStride
                var xx = x0
                while (xx < x1) { sum += yBuf[row + xx].toInt() and 0xff; n++; xx += step }
                yy += rowStep
            }
            out[r] = if (n == 0) 0 else (sum / n).toInt()
        }
        return out
    }

    /**
     * Answers once per frame and marks it taken for wantsFrame. FrameSignature.cropGray fills the
     * gray pixels and the 1024-entry signature in one pass.
     */
    fun grab(left: Float, top: Float, right: Float, bottom: Float): Crop? {
        synchronized(frameLock) {
            if (frameW <= 0 || frameH <= 0) return null
            if (grabbedSerial == frameSerial) return null
            grabbedSerial = frameSerial
            val x0 = (frameW * left).toInt().coerceIn(0, frameW - 1)
            val x1 = (frameW * right).toInt().coerceIn(x0 + 1, frameW)
            val y0 = (frameH * top).toInt().coerceIn(0, frameH - 1)
            val y1 = (frameH * bottom).toInt().coerceIn(y0 + 1, frameH)
            val w = x1 - x0
            val h = y1 - y0
            if (argb.size != w * h) argb = IntArray(w * h)
            val sig = IntArray(FrameSignature.SIZE)
            FrameSignature.cropGray(yBuf, yStride, x0, y0, w, h, argb, sig)
            var b = bmp
            if (b == null || b.width != w || b.height != h) {
                b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888); bmp = b
            }
            b.setPixels(argb, 0, w, 0, 0, w, h)
            // cellPixels is the crop area over the 1024 signature cells, at least 1.
            return Crop(b, x0, y0, frameW, frameH, sig, maxOf(1, (w * h) / FrameSignature.SIZE))
        }
    }

    /**
     * Codec and reader are released under codecLock, so no feed runs at the same time. After this,
     * feed returns false.
     */
    fun stop() {
        synchronized(codecLock) {
            closeCodec()
            try { reader?.close() } catch (_: Exception) { }
            reader = null
        }
        thread.quitSafely()
    }

    companion object {
        /**
         * MIME is the H.264 video type. KEY_WAIT_MS bounds how long feed drops input while waiting
         * for an IDR.
         */
        private const val MIME = "video/avc"
        private const val KEY_WAIT_MS = 5_000L
        private const val TAG = "TestPreklad"
    }
}
