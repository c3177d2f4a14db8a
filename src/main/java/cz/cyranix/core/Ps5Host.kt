/*
 * Holds one saved console record and turns it into, and back from, a single pipe-joined line;
 * parse returns null instead of throwing on any malformed line.
 */
package cz.cyranix.core

import java.util.Base64

// Serialized as pipe-joined fields; the name is stored Base64-encoded.
data class Ps5Host(val ip: String, val name: String, val registKey: ByteArray, val morning: ByteArray, val mac: ByteArray) {
    fun serialize(): String =
        listOf(ip, Base64.getEncoder().encodeToString(name.toByteArray(Charsets.UTF_8)),
            Ps5.hex(registKey), Ps5.hex(morning), Ps5.hex(mac)).joinToString("|")
    fun withIp(newIp: String) = copy(ip = newIp)
    /**
     * Comparing the serialized text makes the byte arrays compare by content, which data class
     * equality on arrays would not do.
     */
    override fun equals(other: Any?) = other is Ps5Host && other.serialize() == serialize()
    override fun hashCode() = serialize().hashCode()

    companion object {
        fun parse(s: String?): Ps5Host? {
            if (s.isNullOrEmpty()) return null
            val f = s.split(*charArrayOf('|'))
            if (f.size != 5) return null
            return try {
                val key = Ps5.unhex(f[2]) ?: return null
                val morning = Ps5.unhex(f[3]) ?: return null
                val mac = Ps5.unhex(f[4]) ?: return null
                // Key and morning must be exactly 16 bytes; the MAC length is not checked.
                if (!Ps5.validHost(f[0]) || key.size != 16 || morning.size != 16) return null
                Ps5Host(f[0], String(Base64.getDecoder().decode(f[1]), Charsets.UTF_8), key, morning, mac)
            } catch (e: Exception) { null }
        }
    }
}
