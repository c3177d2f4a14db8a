package cz.cyranix.core

/** Annex B NAL unit scanning. A segment opening mid-GOP doesn't decode as a whole (mosaic).
 *  Annex B only: avcC/MP4 would need the parameter sets from the track format. */
object H264 {
    const val IDR = 5
    const val SPS = 7

    /** NAL unit types found after 00 00 01 start codes within the first [limit] bytes. */
    fun nalTypes(buf: ByteArray, limit: Int = 4096): Set<Int> {
        val found = HashSet<Int>()
        // Only the first limit bytes are scanned, so an IDR that starts later is not seen.
        val coded = buf.size.coerceAtMost(limit)
        var i = 0
        while (i + 3 < coded) {
            if (buf[i] == 0.toByte() && buf[i + 1] == 0.toByte() && buf[i + 2] == 1.toByte()) {
                // The low five bits of the NAL header byte are nal_unit_type.
                found.add(buf[i + 3].toInt() and 0x1f)
                // Four-byte 00 00 00 01 start codes are found too, through their 00 00 01 tail.
                i += 3
            } else i++
        }
        return found
    }

    /** Whether [buf] holds an IDR slice within the scanned prefix. */
    fun isKey(buf: ByteArray): Boolean = IDR in nalTypes(buf)
}
