// The host's H.264 decoder, which Robolectric lacks: register() adds one for "video/avc" to
// Robolectric's ShadowMediaCodec, so StreamReader's own MediaCodec path (feed, push, drain, handleRaw)
// decodes the stream. jcodec does the decoding; each output buffer holds one picture as I420, and the
// output format gives its size. StartApp and the tests call it at their start (Robolectric clears the
// codecs after each test).
package cz.cyranix

import android.media.MediaCrypto
import android.media.MediaFormat
import android.view.Surface
import org.jcodec.codecs.h264.H264Decoder
import org.jcodec.common.model.ColorSpace
import org.jcodec.common.model.Picture
import org.robolectric.shadows.ShadowMediaCodec
import java.nio.ByteBuffer

object H264Host {
    fun register() = ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC,
        ShadowMediaCodec.CodecConfig(1920 * 1080, 1920 * 1088 * 3 / 2, Decoder()))

    private class Decoder : ShadowMediaCodec.CodecConfig.Codec {
        private var decoder = H264Decoder()
        private var format: MediaFormat? = null
        private val planes = Picture.create(1920, 1088, ColorSpace.YUV420J).data
        private val row = ByteArray(1920)

        override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
            this.format = format
            decoder = H264Decoder()
        }

        /** One access unit in, its picture out; input it cannot decode (yet) gives an empty buffer. */
        override fun process(input: ByteBuffer, output: ByteBuffer) {
            val au = ByteBuffer.allocate(input.remaining()).put(input).flip()
            val pic = try { decoder.decodeFrame(au, planes) } catch (_: Exception) { null } ?: return
            val w = pic.croppedWidth
            val h = pic.croppedHeight
            format?.setInteger(MediaFormat.KEY_WIDTH, w)
            format?.setInteger(MediaFormat.KEY_HEIGHT, h)
            for (p in 0..2) {
                val data = pic.getPlaneData(p)
                val stride = pic.getPlaneWidth(p)
                val pw = if (p == 0) w else w / 2
                for (y in 0 until if (p == 0) h else h / 2) {
                    for (x in 0 until pw) row[x] = (data[y * stride + x] + 128).toByte()
                    output.put(row, 0, pw)
                }
            }
        }
    }
}
