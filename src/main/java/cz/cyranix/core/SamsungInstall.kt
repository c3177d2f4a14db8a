/*
 * Checks a Tizen WGT archive against its JSON manifest and returns a SamsungBundle only if every
 * check passes, otherwise null. The checks run in order: manifest fields, size and ZIP header,
 * SHA-256, then no signature entries.
 */
package cz.cyranix.core

/** Ověří manifest a archiv WGT pro Tizen včetně jeho SHA-256. */
object SamsungInstall {
    private const val MAX_SIZE = 4 * 1024 * 1024

    fun bundle(manifest: String, data: ByteArray): SamsungBundle? {
        val doc = MiniJson.obj(manifest) ?: return null
        val version = doc["version"] as? String ?: return null
        val id = doc["id"] as? String ?: return null
        val file = doc["file"] as? String ?: return null
        // The size must equal the manifest's and lie between 22 bytes (the smallest ZIP end
        // record) and 4 MiB. The data must start with the ZIP magic "PK".
        if ((doc["schema"] as? Long) != 1L || doc["platform"] != "tizen" || id != "CyraNix1.CyraNix" ||
            !version.matches(Regex("[0-9]{1,8}\\.[0-9]{1,8}\\.[0-9]{1,8}")) || doc["signed"] != false ||
            file != SamsungWgt.fileName(version) || (doc["size"] as? Long) != data.size.toLong() ||
            data.size !in 22..MAX_SIZE || data[0] != 0x50.toByte() || data[1] != 0x4B.toByte()
        ) return null
        val sha256 = LgIpk.sha256(data)
        if (doc["sha256"] != sha256) return null
        // Any signature entry rejects the archive, which matches the manifest's required
        // signed=false.
        if (SamsungWgt.names(data).any { SamsungWgt.isSignature(it) }) return null
        return SamsungBundle(id, version, file, sha256, data)
    }

}
