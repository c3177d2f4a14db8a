package cz.cyranix

import android.content.Context
import android.content.SharedPreferences
import cz.cyranix.core.Deepl

/**
 * The user's DeepL key, its on/off switch and the result of the last key check.
 *
 * Like [Prefs], the file is picked on every call: while the phone controls a TV
 * ([RemoteClient]) it is [RemoteClient.DEEPL_FILE] and changes also go to the TV;
 * [has] then tells whether the TV holds a key. Otherwise the device's own file.
 */
object DeeplKey {

    private const val FILE = "deepl"

    /** Soubor: při dálkovém ovládání deepl_dalkove, jinak vlastní soubor zařízení. */
    private fun sharedPrefs(c: Context): SharedPreferences =
        c.applicationContext.getSharedPreferences(
            if (RemoteClient.on(c)) RemoteClient.DEEPL_FILE else FILE,
            Context.MODE_PRIVATE)

    /** Zda je DeepL zapnutý; bez volby vypnutý. */
    fun enabled(c: Context): Boolean = sharedPrefs(c).getBoolean("on", false)

    /** Zda je klíč uložený; při dálkovém ovládání podle poslední odpovědi TV. */
    fun has(c: Context): Boolean =
        if (RemoteClient.on(c)) RemoteClient.tvHasDeeplKey else get(c) != null

    /** Uložený klíč, nebo null. */
    fun get(c: Context): String? = sharedPrefs(c).getString("key", null)?.takeIf { it.isNotEmpty() }

    fun setEnabled(c: Context, on: Boolean) {
        sharedPrefs(c).edit().putBoolean("on", on).apply()
        // RemoteClient ignores this without remote control.
        RemoteClient.deeplOn(on)
    }

    /**
     * Stores [key] and forgets the check of the previous one. A new key starts with a clean
     * backoff; under remote control the key is sent to the TV.
     */
    fun save(c: Context, key: String) {
        sharedPrefs(c).edit().putString("key", key)
            .remove("left").remove("limit").remove("problem").apply()
        DeeplTranslator.newKey()
        RemoteClient.deeplKey(key)
    }

    /** Remembers what the last key check reported: the usage or the problem. */
    fun saveCheck(c: Context, check: DeeplTranslator.Check) {
        val e = sharedPrefs(c).edit().remove("left").remove("limit").remove("problem")
        check.usage?.let { e.putLong("left", it.left).putLong("limit", it.limit) }
        check.problem?.let { e.putString("problem", it.name) }
        e.apply()
    }

    /** Usage from the last check, or null when it reported a problem or none was made. */
    fun lastUsage(c: Context): Deepl.Usage? {
        val p = sharedPrefs(c)
        if (!p.contains("left") || !p.contains("limit")) return null
        return Deepl.Usage(p.getLong("left", 0L), p.getLong("limit", 0L))
    }

    /** Problem from the last check, or null. */
    fun lastProblem(c: Context): Deepl.Problem? =
        sharedPrefs(c).getString("problem", null)
            ?.let { name -> Deepl.Problem.values().firstOrNull { it.name == name } }
}
