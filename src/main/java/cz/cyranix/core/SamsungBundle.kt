package cz.cyranix.core

/** Balíček pro Tizen, jehož manifest a archiv prošly kontrolami. */
class SamsungBundle(
    val id: String,
    val version: String,
    val fileName: String,
    val sha256: String,
    val data: ByteArray,
)
