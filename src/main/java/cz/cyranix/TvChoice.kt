package cz.cyranix

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import cz.cyranix.core.TvAnnounce
import cz.cyranix.core.TvCheck
import cz.cyranix.core.TvSender
import cz.cyranix.core.TvType
import java.util.concurrent.ConcurrentHashMap

/**
 * Volba a stav cílové aplikace pro vysílání na TV: zápis [Prefs.tvType],
 * zapamatování naposled viděné TV a porovnání její verze s dodávaným balíkem.
 */
object TvChoice {
    fun label(c: Context, type: TvType): String = tx(c, "tv_type_${type.key}")

    /** Přepne cílovou aplikaci; běží-li překlad, nechá službu přenačíst nastavení. */
    fun set(activity: Activity, t: TvType) {
        Prefs.setTvType(activity, t)
        if (TranslatorService.running)
            activity.startService(Intent(activity, TranslatorService::class.java)
                .setAction("cz.cyranix.RELOAD"))
    }

    /**
     * Okno s výběrem cílové TV. Selže-li zobrazení okna, přepne se rovnou
     * na další typ v pořadí.
     */
    fun show(activity: Activity, onPicked: (TvType) -> Unit = {}) {
        val types = TvType.values().toList()
        val cur = types.indexOf(Prefs.tvType(activity))
        try {
            AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle(tx(activity, "tv_type"))
                .setSingleChoiceItems(
                    types.map { label(activity, it) }.toTypedArray(), cur) { d, i ->
                    d.dismiss()
                    pick(activity, types, onPicked, i)
                }
                .show()
        } catch (_: Exception) {
            // If the dialog cannot be shown, the next type is picked, wrapping around. With three
            // types and the current at index 2, index 0 is chosen; a current type missing from the
            // list (-1) also gives 0.
            pick(activity, types, onPicked, (cur + 1) % types.size)
        }
    }

    private fun pick(activity: Activity, types: List<TvType>,
                     onPicked: (TvType) -> Unit, i: Int) {
        set(activity, types[i]); onPicked(types[i])
    }

    /** Naposled ohlášená TV, jen pokud patří k platformě daného cíle. */
    private fun liveOf(type: TvType): TvAnnounce? {
        val t = TvSender.lastSeen ?: return null
        return t.announce?.takeIf { it.platform == type.platform }
    }

    /** Zda se cílová TV už někdy ohlásila. */
    fun seen(c: Context, type: TvType): Boolean {
        // Stores the latest matching announcement first, so a TV announced in this session counts
        // as seen before the check.
        remember(c, type)
        // A type without a platform is never seen.
        return type.platform?.let { Prefs.tvSeen(c, it) } != null
    }
    /** Uloží model a verzi naposled ohlášené TV pro platformu cíle. */
    private fun remember(c: Context, type: TvType) {
        val a = liveOf(type) ?: return
        val p = type.platform ?: return
        // Stored as "model · version", e.g. "A · 1.2"; a missing part is dropped together with the
        // separator.
        val v = listOfNotNull(a.model, a.version).joinToString(" · ")
        // Writes only when the value changed.
        if (Prefs.tvSeen(c, p) != v) Prefs.setTvSeen(c, p, v)
    }
    /** Cíl vysílá, ale TV se ještě nikdy neohlásila. */
    fun needsInstall(c: Context, type: TvType = Prefs.tvType(c)): Boolean =
        type.sends && !seen(c, type)

    // Verze dodávaných balíků se zjišťuje jednou a ukládá; prázdný řetězec = verze neznámá.
    private val bundled = ConcurrentHashMap<TvType, String>()
    /** Verze dodávaného balíku pro cíl, nebo null, když ji nelze zjistit. */
    fun bundledVersion(c: Context, type: TvType): String? = bundled.getOrPut(type) {
        // An unknown version is cached as an empty string, so TvPackages.version is not asked
        // again for that type until forgetBundled; ifEmpty turns it back into null.
        TvPackages.version(c, type) ?: ""
    }.ifEmpty { null }
    /** Zapomene uložené verze dodávaných balíků. */
    fun forgetBundled() = bundled.clear()

    /**
     * Needs at least two numeric parts: "1.2" and "1.2.3" match, "7" and "1.2b" do not.
     */
    private val VERSION = Regex("""\d+(\.\d+)+""")
    /** Verze z uloženého „model · verze", jen pokud je to čisté číslo verze. */
    internal fun storedVersion(v: String): String? =
        v.substringAfterLast(" · ").trim().takeIf { it.matches(VERSION) }

    /** (verze na TV nebo „?", dodávaná verze), je-li TV starší nebo bez verze; jinak null. */
    fun outdated(c: Context, type: TvType = Prefs.tvType(c)): Pair<String, String>? {
        val p = type.platform ?: return null
        val bundled = bundledVersion(c, type) ?: return null   // bez své verze se neporovnává
        // The live announcement wins. Otherwise a stored one is rebuilt with only platform and
        // version, so a TV remembered earlier can still be compared.
        val a = liveOf(type)
            ?: Prefs.tvSeen(c, p)?.let { TvAnnounce(p, storedVersion(it), null, null, null) }
            ?: return null
        val t = TvCheck.of(a, p, bundled)
        // A TV without a usable version is reported as "?".
        return if (t == TvCheck.OLDER || t == TvCheck.NO_VERSION) (a.version ?: "?") to bundled
        else null
    }

    /** Verze na TV, pokud odpovídá dodávanému balíku; jinak null. */
    fun upToDate(c: Context, type: TvType = Prefs.tvType(c)): String? {
        val p = type.platform ?: return null
        val bundled = bundledVersion(c, type) ?: return null
        val a = liveOf(type)
            ?: Prefs.tvSeen(c, p)?.let { TvAnnounce(p, storedVersion(it), null, null, null) }
            ?: return null
        return if (TvCheck.of(a, p, bundled).ok) a.version else null
    }

    /** Jednořádkový stav vysílání: (text, zda je TV připojená). */
    fun short(c: Context): Pair<String, Boolean> {
        val type = Prefs.tvType(c)
        val live = TranslatorService.tvConnected > 0
        val name = when (type) {
            TvType.ANDROID -> "Android TV"
            TvType.LG -> "LG"
            TvType.SAMSUNG -> "Samsung"
        }
        // A target that does not send shows only its name and is never reported as connected.
        if (!type.sends) return name to false
        // The model is shown only when the announced TV matches the target platform.
        val a = TvSender.lastSeen?.announce?.takeIf { it.platform == type.platform }
        val via = if (live) tx(c, "tv_st_on")
            else if (seen(c, type)) tx(c, "tv_st_off") else tx(c, "tv_st_never")
        return "$name${a?.model?.let { " $it" } ?: ""} · $via" to live
    }

    /** Otevře instalační okno vybrané TV; aktualizace se nabízí jen na LG. */
    fun openInstall(activity: Activity, type: TvType = Prefs.tvType(activity),
                    update: Boolean = false, wizard: Boolean = false) {
        val cls = when (type) {
            // Android has no install window, so nothing is opened.
            TvType.ANDROID -> return
            TvType.LG -> LgInstallActivity::class.java
            TvType.SAMSUNG -> SamsungInstallActivity::class.java
        }
        activity.startActivity(Intent(activity, cls)
            .putExtra("update", update && type == TvType.LG)
            .putExtra("z_pruvodce", wizard))
    }

    /** Popisek tlačítka, které otevírá instalační okno. */
    fun installLabel(c: Context, type: TvType): String = tx(c,
        when {
            // The update label is offered only for LG, and only when its TV is outdated.
            type == TvType.LG && outdated(c, type) != null -> "lg_open_upd"
            type == TvType.LG -> "lg_open"
            else -> "ss_open"
        })
}
