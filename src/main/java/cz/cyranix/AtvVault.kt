package cz.cyranix

import android.content.Context
import cz.cyranix.core.AtvInstall
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.interfaces.RSAPrivateCrtKey
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64

/**
 * What the app keeps for installing on Android TVs: this device's ADB key and, per address,
 * whether the TV already allowed it, the model and the installed version.
 * Kept in the app's private preferences.
 */
class AtvVault(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /**
     * The ADB key: the RSA 2048 private key and its public key in ADB's text form. Made on
     * first use and kept, so a TV that allowed it once does not ask again.
     */
    fun adbKey(): Pair<PrivateKey, String> = synchronized(LOCK) {
        val key = prefs.getString("adb_key", null)?.let { stored ->
            runCatching {
                KeyFactory.getInstance("RSA")
                    .generatePrivate(PKCS8EncodedKeySpec(Base64.getDecoder().decode(stored))) as RSAPrivateCrtKey
            }.getOrNull()
        } ?: (KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }
            .generateKeyPair().private as RSAPrivateCrtKey).also {
            prefs.edit().putString("adb_key", Base64.getEncoder().encodeToString(it.encoded)).commit()
        }
        key to AtvInstall.adbPublicKey(key.modulus, key.publicExponent)
    }

    /** Zda TV na adrese už klíč ADB povolila. */
    fun allowed(ip: String): Boolean = prefs.getBoolean("allowed_$ip", false)

    fun setAllowed(ip: String, v: Boolean) = prefs.edit().putBoolean("allowed_$ip", v).apply()

    /** Address of the TV last installed to; "" = none. */
    val lastIp: String get() = prefs.getString("last_ip", "").orEmpty()

    fun setLastIp(ip: String) = prefs.edit().putString("last_ip", ip).apply()

    fun setModel(ip: String, model: String) = prefs.edit().putString("model_$ip", model).apply()

    /** Version of the app on the TV: the shown [name] and the version [code]. */
    fun setTvVersion(ip: String, name: String, code: Long) =
        prefs.edit().putString("version_$ip", name).putLong("code_$ip", code).apply()

    private companion object {
        const val FILE = "atv_trezor"
        val LOCK = Any()
    }
}
