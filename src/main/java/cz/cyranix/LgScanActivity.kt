package cz.cyranix

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.ImageReader
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.util.Size
import android.view.Gravity
import android.view.Surface
import android.view.TextureView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import cz.cyranix.core.LgScan
import cz.cyranix.core.LgScanResult
import cz.cyranix.core.LgScanVote
import cz.cyranix.core.Ps5CodeScan
import cz.cyranix.core.Ps5CodeVote

/**
 * Reads an address and password from an LG TV's screen with on-device ML Kit OCR
 * (see `LgScan` for the parsing and `LgScanVote` for the vote across frames). In the PS5 modes
 * it reads a console code or address instead.
 *
 * When the camera can't be opened it finishes with RESULT_CANCELED and `EXTRA_FAILED`, so the
 * caller can fall back to manual entry.
 */
class LgScanActivity : Activity() {

    companion object {
        /** Whether a camera scan can be offered: not on a TV, and only with a camera. */
        fun available(c: Context): Boolean = try {
            val pm = c.packageManager
            val leanback = pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
                ((c.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) ==
                    Configuration.UI_MODE_TYPE_TELEVISION)
            // TVs are excluded even when they report a camera.
            !leanback && pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
        } catch (_: Exception) { false }

        // Extras on the launching intent.
        const val EXTRA_MODE = "mode"
        const val MODE_PS5 = "ps5"        // read a PS5 console code
        const val MODE_PS5_IP = "ps5ip"   // read the console's address

        // Result extras.
        const val EXTRA_IP = "ip"
        const val EXTRA_PASS = "pass"
        const val EXTRA_UNSURE = "unsure"
        const val EXTRA_CODE = "code"     // the PS5 code
        const val EXTRA_FAILED = "failed" // RESULT_CANCELED because the camera could not be opened
    }

    private val recognizer by lazy { TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS) }
    private val vote = LgScanVote()
    private var found = LgScanResult()
    private var code: String? = null
    /**
     * These are written on the main thread and read on the camera handler thread.
     */
    @Volatile private var paused = false
    @Volatile private var busy = false
    private var finished = false

    private val mode: String? by lazy { intent?.getStringExtra(EXTRA_MODE) }
    private val ps5 get() = mode == MODE_PS5 || mode == MODE_PS5_IP
    private val ps5ip get() = mode == MODE_PS5_IP

    private val codeVote = Ps5CodeVote()

    private lateinit var ui: Ui
    private lateinit var texture: TextureView
    private lateinit var status: TextView
    private lateinit var buttons: LinearLayout

    private var camera: CameraDevice? = null
    private var session: CameraCaptureSession? = null
    private var reader: ImageReader? = null
    private var thread: HandlerThread? = null
    private var handler: Handler? = null

    /** The stream the TextureView shows: the largest one matching the analysis frame's aspect ratio. */
    private var previewSize = Size(1280, 720)
    private var sensorRotation = 90

    private fun t(key: String) = tx(this, key)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ui = Ui(this)

        val root = FrameLayout(this).apply { setBackgroundColor(Theme.BG) }
        texture = TextureView(this)
        root.addView(texture, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))

        val bottom = ui.vbox().apply {
            setBackgroundColor(0xE6000000.toInt())
            setPadding(ui.dp(20), ui.dp(16), ui.dp(20), ui.dp(20))
        }
        bottom.addView(ui.text(
            t(when {
                ps5ip -> "km_aim_ps5ip"
                ps5 -> "km_aim_ps5"
                else -> "km_aim"
            }), 15f, Theme.MUTED))
        status = ui.text("", 18f, Theme.TEXT, bold = true).also { bottom.addView(it, ui.lp(top = 10)) }
        buttons = ui.vbox().also { bottom.addView(it, ui.lp(top = 6)) }
        root.addView(bottom, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))

        setContentView(root)
        // The transform depends on the view size, so it is redone whenever the view is laid out
        // again.
        texture.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> transform() }
        showFound() // an empty state to start from — nothing read yet
    }

    override fun onResume() {
        super.onResume()
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Without the permission this finishes with no result set, so the caller gets
            // RESULT_CANCELED without EXTRA_FAILED.
            finish(); return
        }
        // A fresh thread is started on each resume; close() quits it on pause.
        thread = HandlerThread("tp-lg-scan").also { it.start() }
        handler = Handler(thread!!.looper)
        // The surface may already be up; otherwise wait for it before opening the camera.
        if (texture.isAvailable) open()
        else texture.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(s: SurfaceTexture, w: Int, h: Int) = open()
            override fun onSurfaceTextureSizeChanged(s: SurfaceTexture, w: Int, h: Int) = transform()
            // Returning true lets the TextureView release the SurfaceTexture itself.
            override fun onSurfaceTextureDestroyed(s: SurfaceTexture) = true
            override fun onSurfaceTextureUpdated(s: SurfaceTexture) {}
        }
    }

    /**
     * The camera is released before the activity pauses.
     */
    override fun onPause() { close(); super.onPause() }

    override fun onDestroy() {
        try { recognizer.close() } catch (_: Exception) {}
        super.onDestroy()
    }

    // -- camera ----------------------------------------------------------------

    private fun pickCamera(m: CameraManager): String? {
        val ids = m.cameraIdList
        // Prefer back-facing; fall back to anything.
        return ids.firstOrNull { m.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) ==
            CameraCharacteristics.LENS_FACING_BACK } ?: ids.firstOrNull()
    }

    private fun pickSize(sizes: Array<Size>): Size {
        // The largest size up to 1920x1080; without one, the smallest available.
        val capped = sizes.filter { it.width <= 1920 && it.height <= 1080 }
        // With an empty list the !! throws. Because open() calls this inside its try, that ends in
        // fail().
        return capped.maxByOrNull { it.width * it.height } ?: sizes.minByOrNull { it.width * it.height }!!
    }

    @SuppressLint("MissingPermission") // checked in onResume
    private fun open() {
        // handler is null once close() has run, so an open() arriving late does nothing.
        val h = handler ?: return
        try {
            val m = getSystemService(CAMERA_SERVICE) as CameraManager
            val id = pickCamera(m) ?: return fail()
            val ch = m.getCameraCharacteristics(id)
            val map = ch.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP) ?: return fail()
            // Most back cameras are mounted at 90, so that is the fallback when the orientation
            // isn't reported.
            sensorRotation = ch.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 90

            val analysisSize = pickSize(map.getOutputSizes(ImageFormat.YUV_420_888))
            // Preview in the same aspect ratio, so the CenterCrop transform below is exact.
            val previewSizes = map.getOutputSizes(SurfaceTexture::class.java)
            val sameRatio = previewSizes.filter {
                it.width <= 1920 && it.height <= 1080 &&
                    it.width * analysisSize.height == it.height * analysisSize.width
            }
            previewSize = sameRatio.maxByOrNull { it.width * it.height }
                ?: pickSize(previewSizes)

            reader = ImageReader.newInstance(analysisSize.width, analysisSize.height,
                ImageFormat.YUV_420_888, 3).apply { setOnImageAvailableListener({ r -> onImage(r) }, h) }

            // The transform depends on the previewSize just picked, and it has to run on the UI
            // thread.
            runOnUiThread { transform() }

            m.openCamera(id, object : CameraDevice.StateCallback() {
                override fun onOpened(device: CameraDevice) {
                    // handler differs from h once close() has run; the late device is released.
                    if (handler !== h) { device.close(); return }
                    camera = device; startSession(device)
                }
                override fun onDisconnected(device: CameraDevice) { device.close(); camera = null }
                // Only an error reports failure. A disconnect just drops the device.
                override fun onError(device: CameraDevice, error: Int) { device.close(); camera = null; fail() }
            }, h)
        } catch (_: Exception) { fail() }
    }

    private fun startSession(device: CameraDevice) {
        try {
            val st = texture.surfaceTexture ?: return fail()
            st.setDefaultBufferSize(previewSize.width, previewSize.height)
            val preview = Surface(st)
            // reader is null if close() already ran.
            val r = reader ?: return
            @Suppress("DEPRECATION")
            device.createCaptureSession(listOf(preview, r.surface),
                object : CameraCaptureSession.StateCallback() {
                    override fun onConfigured(s: CameraCaptureSession) {
                        session = s
                        try {
                            val req = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
                                addTarget(preview); addTarget(r.surface)
                                set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
                            }
                            s.setRepeatingRequest(req.build(), null, handler)
                        } catch (_: Exception) { fail() }
                    }
                    override fun onConfigureFailed(s: CameraCaptureSession) = fail()
                }, handler)
        } catch (_: Exception) { fail() }
    }

    /** Degrees to rotate the analysis frame so ML Kit reads it upright. The preview is rotated by
     *  the transform instead. */
    @Suppress("DEPRECATION") // defaultDisplay
    private fun rotation(): Int {
        val deviceDeg = when (windowManager.defaultDisplay.rotation) {
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> 0
        }
        // Subtracting the display rotation from the sensor mount gives how far the frame is from
        // upright. For example, a sensor at 90 gives 90 in ROTATION_0, 0 in ROTATION_90 and (90 -
        // 270 + 360) % 360 = 180 in ROTATION_270.
        return ((sensorRotation - deviceDeg) + 360) % 360
    }

    // -- detection ---------------------------------------------------------------

    /** Frames are analysed one at a time; those arriving while busy, paused or finished are dropped. */
    private fun onImage(r: ImageReader) {
        val image = try { r.acquireLatestImage() } catch (_: Exception) { null } ?: return
        // Only one frame is in recognition at a time. acquireLatestImage already skips stale
        // frames, and any that arrive during a recognition are closed at once so the reader's
        // buffers don't run out.
        if (busy || paused || finished) { image.close(); return }
        busy = true
        // The image is closed once recognition ends; a reader replaced meanwhile by close() is
        // closed here.
        val input = try {
            InputImage.fromMediaImage(image, rotation())
        } catch (_: Exception) {
            image.close(); busy = false; return
        }
        val task = recognizer.process(input)
        task.addOnSuccessListener { result ->
            image.close(); busy = false
            // The old reader is closed here, when close() ran while this frame was busy. Its
            // result is dropped because the session it came from is gone.
            if (reader != r) { r.close(); return@addOnSuccessListener }
            val lines = result.textBlocks.flatMap { b -> b.lines.map { it.text } }
            if (ps5) {
                onCode(if (ps5ip) Ps5CodeScan.ip(lines) else Ps5CodeScan.parse(lines))
            } else onRead(LgScan.parse(lines))
        }.addOnFailureListener { image.close(); busy = false; if (reader != r) r.close() }
    }

    /** Fold one read in. What is shown follows the vote; pausing waits on a *complete* vote. */
    private fun onRead(r: LgScanResult) {
        if (paused || finished) return
        vote.add(r)
        val voted = vote.current()
        // The screen is redrawn only when the vote changes, not on every frame.
        if (voted == found) return
        found = voted
        // A partial read keeps scanning so the missing field can still be found.
        if (voted.complete) paused = true
        runOnUiThread { showFound() }
    }

    private fun onCode(c: String?) {
        if (paused || finished) return
        val voted = codeVote.add(c)
        if (voted == code) return
        code = voted
        // A voted code pauses scanning until the user uses it or scans again.
        if (voted != null) paused = true
        runOnUiThread { showFound() }
    }

    private fun showFound() {
        if (ps5) {
            status.text = when {
                ps5ip -> t("km_found_ps5ip").replace("%s", code ?: t("km_none"))
                // A space after the first four characters.
                else -> t("km_found_code").replace("%s", code?.let {
                    "${it.substring(0, 4)} ${it.substring(4)}"
                } ?: t("km_none"))
            }
            status.setTextColor(Theme.TEXT)

            buttons.removeAllViews()
            if (code != null) buttons.addView(ui.button(t("km_use"), primary = true) { deliver() },
                ui.lp(top = 8))
            if (paused) buttons.addView(ui.button(t("km_again")) {
                // Scanning again clears the vote so earlier frames don't carry over.
                codeVote.clear(); code = null; paused = false; showFound()
            }, ui.lp(top = 8))
            buttons.addView(ui.button(t("wz_back")) { finish() }, ui.lp(top = 8))
            // The first button gets focus so a key press acts on it directly.
            buttons.getChildAt(0)?.requestFocus()
            return
        }

        val none = t("km_none")
        status.text = buildString {
            append(t("km_found_ip").replace("%s", found.ip ?: none)); append('\n')
            append(t("km_found_pass").replace("%s", found.pass ?: none))
            if (found.passUnsure) append("\n").append(t("km_unsure"))
        }
        status.setTextColor(if (found.passUnsure) Theme.WARN else Theme.TEXT)

        buttons.removeAllViews()
        if (!found.empty) buttons.addView(ui.button(t("km_use"), primary = true) { deliver() },
            ui.lp(top = 8))
        if (paused) buttons.addView(ui.button(t("km_again")) {
            // This clears the vote and the shown result, so the next read starts fresh.
            vote.clear(); found = LgScanResult(); paused = false; showFound()
        }, ui.lp(top = 8))
        buttons.addView(ui.button(t("wz_back")) { finish() }, ui.lp(top = 8))
        buttons.getChildAt(0)?.requestFocus()
    }

    private fun deliver() {
        // This guards against a double tap delivering twice.
        if (finished) return
        finished = true
        val data = Intent()
        code?.let { data.putExtra(EXTRA_CODE, it) }
        found.ip?.let { data.putExtra(EXTRA_IP, it) }
        found.pass?.let { data.putExtra(EXTRA_PASS, it) }
        // This is always set, even in the PS5 modes, so the caller can read it without checking.
        data.putExtra(EXTRA_UNSURE, found.passUnsure)
        setResult(RESULT_OK, data)
        finish()
    }

    /** Report a broken camera and let the caller take over. */
    private fun fail() {
        // fail() can run from the camera thread, hence runOnUiThread. The isFinishing check stops
        // a second failure, or one after deliver(), from overwriting the result.
        runOnUiThread { if (!isFinishing) { setResult(RESULT_CANCELED, Intent().putExtra(EXTRA_FAILED, true)); finish() } }
    }

    private fun close() {
        try { session?.close() } catch (_: Exception) {}; session = null
        try { camera?.close() } catch (_: Exception) {}; camera = null
        // A frame still in recognition finds reader != r when it ends and closes that reader itself.
        if (!busy) try { reader?.close() } catch (_: Exception) {}
        reader = null
        thread?.quitSafely(); thread = null; handler = null
    }

    // -- preview transform ---------------------------------------------------------

    /**
     * The preview arrives in sensor orientation. Rotate it to match the display and scale it to fill
     * the view without distorting (CenterCrop).
     */
    private fun transform() {
        val vw = texture.width.toFloat(); val vh = texture.height.toFloat()
        // Before layout the view has zero size and there is nothing to fit.
        if (vw <= 0 || vh <= 0) return
        val rotation = windowManager.defaultDisplay.rotation
        val bw = previewSize.width.toFloat(); val bh = previewSize.height.toFloat()
        val m = Matrix()
        val cx = vw / 2f; val cy = vh / 2f
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            val srcW = bh; val srcH = bw
            val buf = RectF(0f, 0f, vw, vh)
            val buffer = RectF(0f, 0f, srcW, srcH)
            buffer.offset(cx - buffer.centerX(), cy - buffer.centerY())
            m.setRectToRect(buf, buffer, Matrix.ScaleToFit.FILL)
            // Cover the view with the rotated buffer. For example, a 2340x1080 view with a
            // 1280x720 preview gives max(1080/720, 2340/1280) = 1.828.
            val s = Math.max(vh / srcW, vw / srcH)
            m.postScale(s, s, cx, cy)
            // ROTATION_90 (1) gives -90 degrees and ROTATION_270 (3) gives +90.
            m.postRotate(90f * (rotation - 2), cx, cy)
        } else {
            // In portrait the buffer arrives rotated, so its width on screen is bh. For example, a
            // 1080x2340 view with a 1280x720 preview gives scale 1.828, sx = 720*1.828/1080 = 1.22
            // and sy = 1280*1.828/2340 = 1.0.
            val scale = Math.max(vw / bh, vh / bw)
            m.setScale(bh * scale / vw, bw * scale / vh, cx, cy)
            if (rotation == Surface.ROTATION_180) m.postRotate(180f, cx, cy)
        }
        texture.setTransform(m)
    }
}
