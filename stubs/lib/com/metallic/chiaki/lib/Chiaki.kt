// Stand-in for the chiaki Remote Play library (not served; it talks to a real PS5, which can't be had
// here). No protocol is rebuilt: the "console" is reached at any host. A Session connects on its own
// thread (ConnectedEvent) and then hands the video callback H.264 Annex B access units of the game's
// picture at the profile's size, five a second, made with jcodec: the app's test card
// (cz.cyranix.TestCard) with the current subtitle line drawn in its subtitle bar, as an IDR with SPS and
// PPS at first, after requestIdr and whenever the line changes, else a P frame that repeats the picture.
// It writes its log to the given log file.
// Switches (system properties):
//   chiaki.stub.pin   the console's login PIN: when set, the session asks for it (LoginPinRequestEvent)
//                     until setLoginPin gives it, with pinIncorrect = true after a wrong one;
//   chiaki.stub.quit  "<QuitReason name or value>[:<text>]": while set, the console refuses the session
//                     (or ends a running one) with that reason and text;
//   chiaki.stub.lines the game's subtitle lines separated by '|', each shown for 6 s in turn (none: no
//                     subtitle).
// stop() ends a session with QuitEvent(STOPPED).
package com.metallic.chiaki.lib

import android.graphics.Bitmap
import android.graphics.Canvas
import cz.cyranix.TestCard
import cz.cyranix.core.Yuv
import org.jcodec.codecs.h264.H264Encoder
import org.jcodec.codecs.h264.H264Utils
import org.jcodec.codecs.h264.io.model.PictureParameterSet
import org.jcodec.codecs.h264.io.model.RefPicMarking
import org.jcodec.codecs.h264.io.model.SeqParameterSet
import org.jcodec.codecs.h264.io.model.SliceHeader
import org.jcodec.codecs.h264.io.model.SliceType
import org.jcodec.codecs.h264.io.write.CAVLCWriter
import org.jcodec.codecs.h264.io.write.SliceHeaderWriter
import org.jcodec.common.io.BitWriter
import org.jcodec.common.model.ColorSpace
import org.jcodec.common.model.Picture
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

enum class VideoResolutionPreset(val width: Int, val height: Int, val bitrate: Int) {
    RES_720P(1280, 720, 10000), RES_1080P(1920, 1080, 15000)
}

enum class VideoFPSPreset(val value: Int) { FPS_30(30) }

enum class Codec { CODEC_H264 }

data class ConnectVideoProfile(val width: Int, val height: Int, val maxFPS: Int, val bitrate: Int, val codec: Codec) {
    companion object {
        fun preset(resolution: VideoResolutionPreset, fps: VideoFPSPreset, codec: Codec) =
            ConnectVideoProfile(resolution.width, resolution.height, fps.value, resolution.bitrate, codec)
    }
}

class ConnectInfo(
    val ps5: Boolean,
    val host: String,
    val registKey: ByteArray,
    val morning: ByteArray,
    val videoProfile: ConnectVideoProfile
)

enum class ErrorCode(val value: Int) {
    SUCCESS(0), UNKNOWN(1), PARSE_ADDR(2), UNINITIALIZED(18);

    fun isSuccess() = this == SUCCESS
}

class CreateError(val errorCode: ErrorCode) : Exception("Failed to create Session: $errorCode")

enum class QuitReason(val value: Int, private val text: String) {
    NONE(0, "None"),
    STOPPED(1, "Stopped"),
    SESSION_REQUEST_UNKNOWN(2, "Unknown session request error"),
    SESSION_REQUEST_CONNECTION_REFUSED(3, "Connection refused"),
    SESSION_REQUEST_RP_IN_USE(4, "Remote Play on the console is already in use"),
    SESSION_REQUEST_RP_CRASH(5, "Remote Play on the console has crashed"),
    SESSION_REQUEST_RP_VERSION_MISMATCH(6, "RP-Version mismatch"),
    CTRL_UNKNOWN(7, "Unknown ctrl error"),
    CTRL_CONNECT_FAILED(8, "Ctrl connect failed"),
    CTRL_CONNECTION_REFUSED(9, "Ctrl connection refused"),
    STREAM_CONNECTION_UNKNOWN(10, "Unknown stream connection error"),
    STREAM_CONNECTION_REMOTE_DISCONNECTED(11, "Remote disconnected from the stream connection"),
    STREAM_CONNECTION_REMOTE_SHUTDOWN(12, "Remote shut down the stream connection");

    override fun toString() = text
}

sealed class Event
data object ConnectedEvent : Event()
data class LoginPinRequestEvent(val pinIncorrect: Boolean) : Event()
data class QuitEvent(val reason: QuitReason, val reasonString: String?) : Event()

/** Library log: [callback] gets each line whose level is in [levelMask]. */
class ChiakiLog(val levelMask: Int, val callback: (level: Int, text: String) -> Unit) {
    enum class Level(val value: Int) {
        DEBUG(1 shl 4), VERBOSE(1 shl 3), INFO(1 shl 2), WARNING(1 shl 1), ERROR(1), ALL(0x1f)
    }

    internal fun log(level: Level, text: String) {
        if (levelMask and level.value != 0) callback(level.value, text)
    }

    companion object {
        fun formatLog(level: Int, text: String): String {
            val tag = when (level) {
                Level.DEBUG.value -> "D"
                Level.VERBOSE.value -> "V"
                Level.INFO.value -> "I"
                Level.WARNING.value -> "W"
                Level.ERROR.value -> "E"
                else -> "?"
            }
            return "[$tag] $text"
        }
    }
}

class DiscoveryService private constructor() {
    companion object {
        /** The stand-in console never rests, so there is nothing to wake: only the host is checked. */
        fun wakeup(service: DiscoveryService?, host: String, userCredential: ULong, ps5: Boolean): ErrorCode =
            if (host.isBlank()) ErrorCode.PARSE_ADDR else ErrorCode.SUCCESS
    }
}

class Session(private val info: ConnectInfo, logFile: String?, logVerbose: Boolean) {
    companion object {
        const val PIN_PROPERTY = "chiaki.stub.pin"
        const val QUIT_PROPERTY = "chiaki.stub.quit"
        const val LINES_PROPERTY = "chiaki.stub.lines"
        private const val LINE_MS = 6000L
    }

    private val lock = ReentrantLock()
    private val wake = lock.newCondition()
    private var thread: Thread? = null
    private var stopped = false
    private var pin: String? = null
    @Volatile private var eventCallback: ((Event) -> Unit)? = null
    @Volatile private var videoCallback: ((ByteArray) -> Boolean)? = null
    @Volatile private var streaming = false
    @Volatile private var keyWanted = true

    private val log = ChiakiLog(
        if (logVerbose) ChiakiLog.Level.ALL.value
        else ChiakiLog.Level.ALL.value and (ChiakiLog.Level.VERBOSE.value or ChiakiLog.Level.DEBUG.value).inv()
    ) { level, text ->
        if (logFile != null) try { File(logFile).appendText(ChiakiLog.formatLog(level, text) + "\n") } catch (_: Exception) {}
    }

    init {
        if (info.host.isBlank()) throw CreateError(ErrorCode.PARSE_ADDR)
    }

    fun setEventCallback(callback: ((Event) -> Unit)?) { eventCallback = callback }

    fun setVideoCallback(callback: ((ByteArray) -> Boolean)?) { videoCallback = callback }

    fun start(): ErrorCode = lock.withLock {
        if (thread != null) return ErrorCode.UNKNOWN
        thread = Thread({ run() }, "chiaki-session").apply { isDaemon = true; start() }
        ErrorCode.SUCCESS
    }

    /** Asks for a key frame; the next access unit starts with SPS, PPS and an IDR slice. */
    fun requestIdr(): Int {
        if (!streaming) return ErrorCode.UNINITIALIZED.value
        keyWanted = true
        return ErrorCode.SUCCESS.value
    }

    fun setLoginPin(pin: String) = lock.withLock { this.pin = pin; wake.signalAll() }

    fun stop() = lock.withLock { stopped = true; wake.signalAll() }

    /** Stops the session and waits for its thread to end. */
    fun dispose() {
        stop()
        val t = lock.withLock { thread }
        if (t != null && t !== Thread.currentThread()) t.join()
    }

    private fun event(e: Event) = eventCallback?.invoke(e)

    private fun quit(reason: QuitReason, text: String?) {
        streaming = false
        log.log(if (reason == QuitReason.STOPPED) ChiakiLog.Level.INFO else ChiakiLog.Level.ERROR, "Session quit: $reason${text?.let { " ($it)" }.orEmpty()}")
        event(QuitEvent(reason, text))
    }

    /** The reason and text set in [QUIT_PROPERTY], or null. */
    private fun quitOrder(): Pair<QuitReason, String?>? {
        val order = System.getProperty(QUIT_PROPERTY)?.takeIf { it.isNotBlank() } ?: return null
        val key = order.substringBefore(':').trim()
        val reason = QuitReason.values().firstOrNull { it.name == key || it.value.toString() == key } ?: return null
        return reason to order.substringAfter(':', "").ifBlank { null }
    }

    private fun run() {
        val p = info.videoProfile
        log.log(ChiakiLog.Level.INFO, "Starting session request for ${if (info.ps5) "PS5" else "PS4"}")
        log.log(ChiakiLog.Level.INFO, "Connecting to ${info.host}, ${p.width}x${p.height}@${p.maxFPS} ${p.bitrate} kbps")
        quitOrder()?.let { (reason, text) ->
            log.log(ChiakiLog.Level.ERROR, "Session request failed: $reason")
            return quit(reason, text)
        }

        val expected = System.getProperty(PIN_PROPERTY).orEmpty()
        if (expected.isNotEmpty()) {
            var incorrect = false
            while (true) {
                log.log(ChiakiLog.Level.INFO, "Login PIN requested")
                event(LoginPinRequestEvent(incorrect))
                val given = lock.withLock {
                    while (pin == null && !stopped) wake.await()
                    pin.also { pin = null }
                }
                if (given == null) return quit(QuitReason.STOPPED, null)
                if (given == expected) break
                log.log(ChiakiLog.Level.WARNING, "Login PIN incorrect")
                incorrect = true
            }
        }

        log.log(ChiakiLog.Level.INFO, "Session successfully connected")
        streaming = true
        event(ConnectedEvent)
        // At most 5 frames a second, not the profile's 30: the decoder on this machine is software.
        val frameMs = 1000L / p.maxFPS.coerceIn(1, 5)
        val video = Video(p.width, p.height)
        val lines = System.getProperty(LINES_PROPERTY).orEmpty().split('|').map { it.trim() }.filter { it.isNotEmpty() }
        val since = System.currentTimeMillis()
        while (true) {
            quitOrder()?.let { (reason, text) -> return quit(reason, text) }
            val ended = lock.withLock {
                if (!stopped) wake.await(frameMs, TimeUnit.MILLISECONDS)
                stopped
            }
            if (ended) return quit(QuitReason.STOPPED, null)
            val key = keyWanted
            keyWanted = false
            val line = if (lines.isEmpty()) "" else lines[((System.currentTimeMillis() - since) / LINE_MS % lines.size).toInt()]
            videoCallback?.invoke(video.frame(line, key))
        }
    }
}

/** The game's picture as H.264 access units of [w] x [h], each with a 00 00 00 01 start code. */
private class Video(private val w: Int, private val h: Int) {
    private val encoder = H264Encoder.createH264Encoder()
    /** The IDR access unit (SPS, PPS, slice) of each subtitle line drawn so far. */
    private val keys = HashMap<String, ByteArray>()
    private var sps: SeqParameterSet? = null
    private var pps: PictureParameterSet? = null
    private var shown: String? = null
    /** Frames since the last IDR. */
    private var n = 0

    fun frame(line: String, key: Boolean): ByteArray {
        if (key || line != shown || sps == null) {
            shown = line; n = 0
            return keys.getOrPut(line) { picture(line) }
        }
        return repeat(++n)
    }

    /** The test card with [line] in its subtitle bar, encoded as an IDR. */
    private fun picture(line: String): ByteArray {
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        TestCard.draw(Canvas(bmp), w.toFloat(), h.toFloat(), line)
        val argb = IntArray(w * h).also { bmp.getPixels(it, 0, w, 0, 0, w, h) }
        val pic = Picture.create(w, h, ColorSpace.YUV420J)
        Yuv.fromArgb(argb, w, h, pic.getPlaneData(0), pic.getPlaneData(1), pic.getPlaneData(2))
        // jcodec holds samples as signed bytes, 0..255 shifted down by 128.
        for (plane in pic.data) for (i in plane.indices) plane[i] = (plane[i] + 128).toByte()
        val data = encoder.encodeIDRFrame(pic, ByteBuffer.allocate(w * h * 2))
        val au = ByteArray(data.remaining()).also { data.get(it) }
        // Read from a copy: unescaping works in place.
        for (nal in H264Utils.splitFrame(ByteBuffer.wrap(au.copyOf()))) {
            val type = nal.get(nal.position()).toInt() and 0x1f
            val body = nal.duplicate().apply { get() }.also { H264Utils.unescapeNAL(it) }
            if (type == 7) sps = SeqParameterSet.read(body)
            if (type == 8) pps = PictureParameterSet.read(body)
        }
        return au
    }

    /** P frame [k] after the IDR: every macroblock skipped, so the decoder repeats the picture. */
    private fun repeat(k: Int): ByteArray {
        val s = sps!!
        val header = SliceHeader().apply {
            sps = s; pps = this@Video.pps; sliceType = SliceType.P
            frameNum = k % (1 shl (s.log2MaxFrameNumMinus4 + 4))
            picOrderCntLsb = 2 * k % (1 shl (s.log2MaxPicOrderCntLsbMinus4 + 4))
            refPicMarkingNonIDR = RefPicMarking(arrayOf())
        }
        val rbsp = ByteBuffer.allocate(64)
        val bits = BitWriter(rbsp)
        SliceHeaderWriter.write(header, false, 2, bits)
        CAVLCWriter.writeUE(bits, (s.picWidthInMbsMinus1 + 1) * (s.picHeightInMapUnitsMinus1 + 1))   // mb_skip_run
        CAVLCWriter.writeTrailingBits(bits)
        rbsp.flip()
        val nal = ByteBuffer.allocate(96).also { H264Utils.escapeNAL(rbsp, it); it.flip() }
        return byteArrayOf(0, 0, 0, 1, 0x41) + ByteArray(nal.remaining()).also { nal.get(it) }
    }
}
