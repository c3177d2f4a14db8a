package cz.cyranix.core

/**
 * A downloaded LG bundle: its version, the SHA-256 of the image and the image data.
 */
class LgBundle(val version: String, val sha256: String, val data: ByteArray)
