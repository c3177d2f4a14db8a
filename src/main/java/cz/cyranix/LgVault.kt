package cz.cyranix

import android.content.Context
import cz.cyranix.core.LgDevTime
import java.util.Base64

/**
 * What the app keeps about paired LG TVs, per address: the SSH key and the pinned host key,
 * the developer-mode session token and its remaining time, and the times of the last checks.
 * Kept in the app's private preferences.
 */
class LgVault(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /** Adresa naposledy spárované TV; "" = žádná. */
    val lastIp: String get() = prefs.getString("last_ip", "").orEmpty()

    fun setLastIp(ip: String) = prefs.edit().putString("last_ip", ip).apply()

    /** Spárováno = uložený klíč SSH i otisk TV. */
    fun paired(ip: String): Boolean = sshKey(ip) != null && hostKey(ip) != null

    /** A fresh copy of the stored private SSH key, or null. */
    fun sshKey(ip: String): ByteArray? =
        prefs.getString("ssh_$ip", null)?.let { runCatching { Base64.getDecoder().decode(it) }.getOrNull() }

    /** Pinned host key fingerprint ("SHA256:…"), or null. */
    fun hostKey(ip: String): String? = prefs.getString("host_$ip", null)

    /** Stores the pin and the key; [key] is copied, so the caller may wipe it. */
    fun savePairing(ip: String, fingerprint: String, key: ByteArray) {
        prefs.edit()
            .putString("host_$ip", fingerprint)
            .putString("ssh_$ip", Base64.getEncoder().encodeToString(key))
            .apply()
    }

    /** Session token of the developer mode, or null. */
    fun token(ip: String): String? = prefs.getString("token_$ip", null)

    fun saveToken(ip: String, token: String) = prefs.edit().putString("token_$ip", token).apply()

    /** Last read remaining developer-mode time, or null. */
    fun devTime(ip: String): LgDevTime? {
        if (!prefs.contains("dev_s_$ip") || !prefs.contains("dev_at_$ip")) return null
        return LgDevTime(prefs.getLong("dev_s_$ip", 0L), prefs.getLong("dev_at_$ip", 0L))
    }

    fun saveDevTime(ip: String, time: LgDevTime) {
        prefs.edit().putLong("dev_s_$ip", time.seconds).putLong("dev_at_$ip", time.checkedAt).apply()
    }

    /** Time of the last check of the remaining time; 0 = never. */
    fun lastTry(ip: String): Long = prefs.getLong("try_$ip", 0L)

    fun setLastTry(ip: String, t: Long) = prefs.edit().putLong("try_$ip", t).apply()

    /** Time of the last renewal attempt; 0 = never. */
    fun renewTry(ip: String): Long = prefs.getLong("renew_$ip", 0L)

    fun setRenewTry(ip: String, t: Long) = prefs.edit().putLong("renew_$ip", t).apply()

    /** Version of the app found or installed on the TV. */
    fun setTvVersion(ip: String, version: String) = prefs.edit().putString("version_$ip", version).apply()

    private companion object {
        const val FILE = "lg_trezor"
    }
}
