package cz.cyranix

import android.content.Context
import cz.cyranix.core.TvAnnounce
import cz.cyranix.core.TvProfiles
import org.json.JSONObject

/**
 * Přepínání profilů nastavení podle ohlášené TV. Profily se ukládají
 * jako JSON pod klíčem `p_<id>`; prefix `p_` brání srážce s klíčem
 * „active".
 */
object TvProfile {

    private const val ACTIVE = "active"

    private fun store(c: Context) =
        c.applicationContext.getSharedPreferences("tv_profily", Context.MODE_PRIVATE)

    private fun main(c: Context) =
        c.applicationContext.getSharedPreferences(
            "test_preklad",
            Context.MODE_PRIVATE,
        )

    /** Profil aktuálně načtený do nastavení. */
    fun active(c: Context): String? = store(c).getString(ACTIVE, null)

    /** Název aktivního profilu — jen když je posílání zapnuté. */
    fun activeName(c: Context): String? =
        active(c)?.takeIf { Prefs.tvSend(c) }?.let { TvProfiles.display(it) }

    /**
     * Jedna výměna profilů při ohlášení TV. Rozhodnutí dělá
     * `TvProfiles.decide`: případně uloží aktuální nastavení do profilu
     * `saveTo` a načte profil `loadFrom`. Vrací true, když se nastavení
     * z profilu načetlo.
     */
    @Synchronized
    fun onAnnounce(c: Context, a: TvAnnounce): Boolean {
        if (!Prefs.tvSend(c)) return false
        val d = TvProfiles.decide(active(c), TvProfiles.id(a)) ?: return false

        val src = main(c)
        // This snapshot is taken before the settings are overwritten below, so the saved profile
        // holds the values from before the switch.
        val prefs = src.all
        val p = store(c)
        val ed = p.edit()
        d.saveTo?.let { dst ->
            // přepisují se jen klíče z TvProfiles.KEYS, ostatní obsah
            // uloženého profilu zůstává
            val saved = p.getString("p_$dst", null)
                ?.let { runCatching { JSONObject(it) }.getOrNull() }
                ?: JSONObject()
            TvProfiles.KEYS.forEach {
                saved.remove(it)
                // A key that is missing from the settings is also removed from the saved profile.
                prefs[it]?.let { v -> saved.put(it, v) }
            }
            ed.putString("p_$dst", saved.toString())
        }
        // The active profile is switched even when loading below fails.
        ed.putString(ACTIVE, d.loadFrom).apply()

        // If the profile is missing or unreadable, the settings stay unchanged and the result is
        // false.
        val text = p.getString("p_" + d.loadFrom, null) ?: return false
        val o = runCatching { JSONObject(text) }.getOrNull() ?: return false
        val ue = src.edit()
        TvProfiles.KEYS.forEach { k ->
            if (!o.has(k)) { ue.remove(k); return@forEach }
            val v = o.get(k)
            when (v) {
                is Boolean -> ue.putBoolean(k, v)
                is Int -> ue.putInt(k, v)
                is Long -> ue.putInt(k, v.toInt())
                is String -> ue.putString(k, v)
            }
        }
        ue.apply()
        return true
    }
}
