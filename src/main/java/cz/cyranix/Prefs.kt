/*
 * Reads and writes the app's settings as typed getters and setters over Android SharedPreferences.
 * Most values go to a file that sharedPrefs picks on every call: the remote file while
 * RemoteClient reports remote control, otherwise the device's own file. own() keeps device-bound
 * values (seen version, phone accounts, consent, unlock) in the local file, and the remote key
 * lives in a third file. Readers clamp or snap stored numbers to allowed ranges or palettes, and
 * fall back to defaults or legacy keys when nothing valid is stored. Language and PS5-host setters
 * have side effects, and applyRemote copies a filtered map from another device into the current
 * file.
 */
package cz.cyranix

import android.content.Context
import android.content.SharedPreferences
import cz.cyranix.core.BuiltinPhrases
import cz.cyranix.core.Console
import cz.cyranix.core.GameOptions
import cz.cyranix.core.GameProfiles
import cz.cyranix.core.Glossary
import cz.cyranix.core.Lang
import cz.cyranix.core.License
import cz.cyranix.core.PhoneLogin
import cz.cyranix.core.Ps5Host
import cz.cyranix.core.Ps5Hosts
import cz.cyranix.core.RemoteSetup
import cz.cyranix.core.ScreenLayout
import cz.cyranix.core.SourceLang
import cz.cyranix.core.TvType
import cz.cyranix.core.UsageCount
import cz.cyranix.core.UsageStats
import java.util.Locale
import kotlin.math.abs

/** Nastavení aplikace. Při dálkovém ovládání ([RemoteClient]) se čte soubor
 *  dalkove_tv, jinak test_preklad; některé hodnoty jsou vždy v test_preklad. */
object Prefs {
    /**
     * Default for text_size in sp; it is one of the TEXT_SIZES steps.
     */
    const val DEFAULT_TEXT_SIZE = 14
    /** Průhlednost pozadí titulků v %. */
    const val DEFAULT_OPACITY = 60
    /**
     * Same value as the literal default that minShowMs reads, so the fallback and this constant
     * agree at 1000 ms.
     */
    const val DEFAULT_MIN_SHOW_MS = 1000

    /** Dostupné velikosti textu v sp. */
    val TEXT_SIZES = intArrayOf(12, 14, 16, 18, 20, 22, 24, 26, 28, 30, 32, 34, 36, 38, 40, 42, 44, 46, 48)
    /**
     * Palette that objBg snaps a stored background value onto; the first entry wins on a tie.
     */
    val OPACITIES = intArrayOf(0, 20, 40, 60, 80, 90, 100)
    val BAR_WIDTHS = intArrayOf(50, 60, 70, 84, 100)
    /** Barvy textu titulků; ukládá se index (text_color). */
    val TEXT_COLORS = intArrayOf(0xFFFFFFFF.toInt(), 0xFFFFE066.toInt(),
        0xFFA8F0A8.toInt(), 0xFF9FD8FF.toInt())

    /** Výšky od 0 do 100 % po 5. */
    val HEIGHTS: List<Int> = (0..100 step 5).toList()
    val HOLD_TIMES = intArrayOf(0, 1000, 2000)
    /**
     * Steps that minShowMs rounds a stored min_show_ms onto, in milliseconds.
     */
    val MIN_SHOW_TIMES = intArrayOf(0, 500, 1000, 1500, 2000, 3000)
    /** Výchozí rozvržení: panel nad textem. */
    val DEFAULT_LAYOUT: ScreenLayout =
        ScreenLayout().withPosition(ScreenLayout.Position.ABOVE_TEXT)
    /**
     * Indexed by barPad, which always returns 0–3, so any index it yields is inside this array.
     */
    val BAR_PADS = floatArrayOf(0.04f, 0.16f, 0.32f, 0.5f)

    /**
     * Default for obj_size in sp.
     */
    const val DEFAULT_OBJ_SIZE = 12
    /**
     * Falls inside the anchor range −5..−1 that objPos keeps for negative values, so the default
     * is returned unchanged.
     */
    const val DEFAULT_OBJ_POS = -5
    /**
     * Is itself a step of OPACITIES, so objBg returns it unchanged when nothing is stored.
     */
    const val DEFAULT_OBJ_BG = 40

    /**
     * Clamps instead of failing, so a stored 7 reads as 3, the last colour, and a negative value
     * reads as 0.
     */
    fun textColorIndex(c: Context): Int =
        sharedPrefs(c).getInt("text_color", 0).coerceIn(0, TEXT_COLORS.size - 1)

    /**
     * Stores the raw value without a range check; textColorIndex clamps it when it is read back.
     */
    fun setTextColorIndex(c: Context, v: Int) =
        sharedPrefs(c).edit().putInt("text_color", v).apply()

    fun boldText(c: Context): Boolean = bool(c, "bold_text", false)

    fun setBoldText(c: Context, v: Boolean) = setBool(c, "bold_text", v)

    /** Soubor nastavení: při dálkovém ovládání dalkove_tv, jinak test_preklad. */
    internal fun sharedPrefs(c: Context): SharedPreferences =
        c.applicationContext.getSharedPreferences(
            if (RemoteClient.on(c)) "dalkove_tv" else "test_preklad",
            Context.MODE_PRIVATE)

    /** Vlastní soubor tohoto zařízení (test_preklad) bez ohledu na dálkové ovládání. */
    private fun own(c: Context): SharedPreferences =
        c.applicationContext.getSharedPreferences("test_preklad", Context.MODE_PRIVATE)

    /**
     * Goes through sharedPrefs, so the value follows the remote/local file switch like most keys
     * here.
     */
    private fun bool(c: Context, k: String, d: Boolean): Boolean {
        return Prefs.sharedPrefs(c).getBoolean(k, d)
    }
    private fun setBool(c: Context, k: String, v: Boolean) {
        sharedPrefs(c).edit().putBoolean(k, v).apply()
    }

    /** Jazyk překladu; bez volby podle jazyka rozhraní, je-li cílový, jinak čeština. */
    fun lang(c: Context): Lang = sharedPrefs(c).getString("lang", null)?.let { Lang.of(it) }
        ?: Lang.ui(sharedPrefs(c).getString("ui_lang", null))?.takeIf { it.isTarget } ?: Lang.CS

    /**
     * A non-target language is silently not stored, yet the offline translator's source is still
     * refreshed, because sourceLang is derived from the current target.
     */
    fun setLang(c: Context, v: Lang) {
        if (v.isTarget) sharedPrefs(c).edit().putString("lang", v.code).apply()
        OfflineTranslator.source = sourceLang(c)
    }

    /** Jazyk, z kterého se překládá. Výchozí podle cílového jazyka —
     *  viz [SourceLang.effective]. */
    fun sourceLang(c: Context): SourceLang =
        SourceLang.effective(sharedPrefs(c).getString("src_lang", null), lang(c))

    /** Popisek dvojice zdroj → cíl —
     *  při angličtině jako zdroji jen cíl. */
    fun langPair(c: Context): String {
        // With an English source only the target label is shown; any other source gives "<source
        // label> → <target label>".
        val source = sourceLang(c)
        return if (source.english) lang(c).label
            else "${source.label} → ${lang(c).label}"
    }

    /**
     * After storing, the source is read back through sourceLang so the translator gets the
     * effective value, not necessarily v itself.
     */
    fun setSourceLang(c: Context, v: SourceLang) {
        sharedPrefs(c).edit().putString("src_lang", v.code).apply()
        OfflineTranslator.source = sourceLang(c)
    }

    /** Jazyk rozhraní — nezávislý na jazyce překladu.
     *  Bez volby podle uloženého jazyka překladu, jinak podle systémového
     *  jazyka, jinak angličtina. */
    fun uiLang(c: Context): Lang {
        // Order of fallbacks: explicit ui_lang, then a stored translation language that can serve
        // as UI, then the system locale's language, then EN.
        val stored = Lang.ui(sharedPrefs(c).getString("ui_lang", null))
        if (stored != null) return stored
        // A stored translation language that is not a UI language is skipped here, so the system
        // locale decides instead.
        val legacy = sharedPrefs(c).getString("lang", null)
            ?.let { Lang.of(it) }?.takeIf { it.ui }
        return legacy ?: Lang.ui(Locale.getDefault().language) ?: Lang.EN
    }

    fun setUiLang(c: Context, v: Lang) {
        sharedPrefs(c).edit().putString("ui_lang", v.code).apply()
    }

    /**
     * Either key counts, so a user who only ever picked a translation language is treated as
     * having chosen a UI language too.
     */
    fun uiLangChosen(c: Context): Boolean =
        sharedPrefs(c).contains("ui_lang") || sharedPrefs(c).contains("lang")

    /** Jazyk titulků je vědomé rozhodnutí, ne výchozí návrh. */
    fun langChosen(c: Context): Boolean = sharedPrefs(c).contains("lang")

    fun textSize(c: Context): Int = sharedPrefs(c).getInt("text_size", DEFAULT_TEXT_SIZE)
    fun setTextSize(c: Context, v: Int) {
        sharedPrefs(c).edit().putInt("text_size", v).apply()
    }

    /** Přizpůsobit velikost textu překladu velikosti originálu. */
    fun matchSize(c: Context): Boolean = sharedPrefs(c).getBoolean("match_size", false)
    fun setMatchSize(c: Context, v: Boolean) {
        setBool(c, "match_size", v)
    }

    fun opacity(c: Context): Int = sharedPrefs(c).getInt("opacity", DEFAULT_OPACITY)
    fun setOpacity(c: Context, v: Int) {
        sharedPrefs(c).edit().putInt("opacity", v).apply()
    }

    fun debug(c: Context): Boolean = bool(c, "debug", false)

    fun setDebug(c: Context, v: Boolean) {
        setBool(c, "debug", v)
    }

    /** Testovací kanál (viz [Tester]). */
    fun testChannel(c: Context): Boolean = Tester.active(c)
    fun setTestChannel(c: Context, v: Boolean) = Tester.set(c, v)
    /** Typ TV; spolu s ním se ukládá i příznak odesílání (tv_send). */
    fun tvType(c: Context): TvType = TvType.from(
        sharedPrefs(c).getString("tv_type", null),
        bool(c, "tv_send", false))

    /**
     * Writes the type key and its sends flag in one edit, so tvType always rebuilds from a
     * matching pair.
     */
    fun setTvType(c: Context, v: TvType) = sharedPrefs(c).edit()
        .putString("tv_type", v.key)
        .putBoolean("tv_send", v.sends)
        .apply()
    /** Zda zvolený typ TV odesílá. */
    fun tvSend(c: Context): Boolean = tvType(c).sends
    /** Naposledy viděná hodnota pro danou platformu. */
    fun tvSeen(c: Context, platform: String): String? =
        sharedPrefs(c).getString("tv_seen_$platform", null)

    fun setTvSeen(c: Context, platform: String, v: String) {
        sharedPrefs(c).edit().putString("tv_seen_$platform", v).apply()
    }

    /** Naposledy viděná verze; drží se ve vlastním souboru zařízení. */
    fun seenVersion(c: Context): Int =
        own(c).getInt("seen_version", 0)
    /**
     * Writes to own() on purpose, so the value stays per device even while remote control is on.
     */
    fun setSeenVersion(c: Context, v: Int) =
        own(c).edit().putInt("seen_version", v).apply()

    fun onlySubtitles(c: Context): Boolean = bool(c, "only_subs", true)
    fun setOnlySubtitles(c: Context, v: Boolean) {
        setBool(c, "only_subs", v)
    }

    /** Zobrazit vedle překladu i původní text. */
    fun showOriginal(c: Context): Boolean = bool(c, "show_original", false)

    fun setShowOriginal(c: Context, v: Boolean) {
        setBool(c, "show_original", v)
    }

    /** Velikost původního textu v sp; 0 = nenastaveno. */
    fun origSp(c: Context): Int {
        // Zero or negative means unset and returns 0. Any positive value snaps to the nearest
        // TEXT_SIZES step, and minByOrNull keeps the first minimum on a tie: 15 reads as 14, 100
        // reads as 48.
        val raw = sharedPrefs(c).getInt("orig_sp", 0)
        // Vrací vždy nejbližší krok z palety TEXT_SIZES.
        return if (raw <= 0) 0 else TEXT_SIZES.minByOrNull { abs(it - raw) } ?: 0
    }

    fun setOrigSp(c: Context, v: Int) {
        sharedPrefs(c).edit().putInt("orig_sp", v).apply()
    }

    /** Úložiště voleb her nad aktuálním souborem nastavení;
     *  hodnota jiného typu vrací výchozí. */
    private fun optionStore(c: Context) = object : GameOptions.Store {
        // The file is chosen once, when the store is created, so the same store keeps reading that
        // file.
        val sp = sharedPrefs(c)
        override fun contains(key: String) = sp.contains(key)
        // The same key can hold a Boolean or an Int depending on the option (see setGameOption); a
        // stored value of the other type throws ClassCastException and the default is returned.
        override fun bool(key: String, def: Boolean) =
            try {
                sp.getBoolean(key, def)
            } catch (_: ClassCastException) {
                def
            }

        override fun int_(key: String, def: Int) =
            try {
                sp.getInt(key, def)
            } catch (_: ClassCastException) {
                def
            }
    }

    /** Hra, jejíž volby se teď spravují. */
    private fun optionGame(c: Context) = GameProfiles.of(gameId(c)).id

    fun gameOption(c: Context, o: GameOptions.Option): Int =
        GameOptions.value(optionStore(c), o, optionGame(c))

    private fun setGameOption(c: Context, o: GameOptions.Option, v: Int) {
        // If the current game has no options, nothing is written and the call returns. The getter
        // still reads through GameOptions.value, so a toggle can appear to do nothing.
        val game = optionGame(c).takeIf(GameOptions::hasOptions) ?: return
        val key = GameOptions.key(o, game)
        // CORNER is the only option stored as an Int, clamped to 0–2, e.g. 5 is saved as 2. Every
        // other option is stored as a Boolean: true when v > 0.
        if (o == GameOptions.Option.CORNER) {
            sharedPrefs(c).edit().putInt(key, v.coerceIn(0, 2)).apply()
        } else {
            setBool(c, key, v > 0)
        }
    }

    /**
     * The Boolean getters turn the Int option value into true when it is above zero, matching how
     * setGameOption maps 1/0.
     */
    fun gamePrompts(c: Context): Boolean = gameOption(c, GameOptions.Option.PROMPTS) > 0
    fun setGamePrompts(c: Context, v: Boolean) =
        setGameOption(c, GameOptions.Option.PROMPTS, if (v) 1 else 0)

    /** Volba nabídky hry; platí pro aktuální hru. */
    fun gameMenu(c: Context): Boolean = gameOption(c, GameOptions.Option.MENU) > 0
    fun setGameMenu(c: Context, v: Boolean) =
        setGameOption(c, GameOptions.Option.MENU, if (v) 1 else 0)

    /** Panel telefonu; platí pro aktuální hru. */
    fun phonePanel(c: Context): Boolean = gameOption(c, GameOptions.Option.PHONE) > 0
    fun setPhonePanel(c: Context, v: Boolean) =
        setGameOption(c, GameOptions.Option.PHONE, if (v) 1 else 0)

    /** Panel telefonu přes hru. */
    fun phoneOver(c: Context): Boolean = bool(c, "telefon_pres", false)
    fun setPhoneOver(c: Context, v: Boolean) = setBool(c, "telefon_pres", v)

    fun phoneFree(c: Context): Boolean = bool(c, "telefon_volna", false)
    fun setPhoneFree(c: Context, v: Boolean) = setBool(c, "telefon_volna", v)

    /** Výzvy v otevřeném světě; platí pro aktuální hru. */
    fun worldPrompts(c: Context): Boolean = gameOption(c, GameOptions.Option.WORLD) > 0
    fun setWorldPrompts(c: Context, v: Boolean) =
        setGameOption(c, GameOptions.Option.WORLD, if (v) 1 else 0)

    fun gameTips(c: Context): Boolean = gameOption(c, GameOptions.Option.TIP) > 0
    fun setGameTips(c: Context, v: Boolean) =
        setGameOption(c, GameOptions.Option.TIP, if (v) 1 else 0)

    /** Rohová nabídka, hodnota 0–2. */
    fun cornerMenu(c: Context): Int = gameOption(c, GameOptions.Option.CORNER)

    fun setCornerMenu(c: Context, v: Int) =
        setGameOption(c, GameOptions.Option.CORNER, v)

    /** Ruční přepínač zobrazení objektivu. */
    fun objectiveOn(c: Context): Boolean = gameOption(c, GameOptions.Option.OBJECTIVE) > 0
    fun setObjectiveOn(c: Context, v: Boolean) =
        setGameOption(c, GameOptions.Option.OBJECTIVE, if (v) 1 else 0)

    /** Velikost panelu s objektivem v sp. */
    fun objSize(c: Context): Int = sharedPrefs(c).getInt("obj_size", DEFAULT_OBJ_SIZE)
    fun setObjSize(c: Context, v: Int) = sharedPrefs(c).edit().putInt("obj_size", v).apply()

    /** Poloha objektivu: ≥0 = svislá poloha v % (0–100),
     *  záporné = kotva od -5 do -1. */
    fun objPos(c: Context): Int {
        // Negative values are treated as anchors and clamped to −5..−1, non-negative ones as a
        // percentage clamped to 0–100: −7 reads as −5, 150 as 100.
        val v = sharedPrefs(c).getInt("obj_pos", DEFAULT_OBJ_POS)
        return if (v < 0) v.coerceIn(-5, -1) else v.coerceIn(0, 100)
    }

    /** Průhlednost podkladu panelu s objektivem v % (nejbližší krok
     *  z OPACITIES); záporná hodnota vrací -1. */
    fun objBg(c: Context): Int {
        // Any negative value returns −1. Otherwise the value snaps to the nearest OPACITIES step
        // with the lower step winning a tie: 50 is 10 away from both 40 and 60 and reads as 40.
        val raw = sharedPrefs(c).getInt("obj_bg", DEFAULT_OBJ_BG)
        return if (raw < 0) -1 else (OPACITIES.minByOrNull { abs(it - raw) } ?: -1)
    }

    fun setObjBg(c: Context, v: Int) =
        sharedPrefs(c).edit().putInt("obj_bg", v).apply()

    /** Panel objektivu v barvách hry. */
    fun objColors(c: Context): Boolean = bool(c, "obj_colors", false)
    fun setObjColors(c: Context, v: Boolean) = setBool(c, "obj_colors", v)

    fun setObjPos(c: Context, v: Int) =
        sharedPrefs(c).edit().putInt("obj_pos", v).apply()

    /** Mluvčí barevně. */
    fun coloredSpeaker(c: Context): Boolean = bool(c, "colored_speaker", true)

    fun setColoredSpeaker(c: Context, v: Boolean) =
        setBool(c, "colored_speaker", v)

    /** Doba držení v ms (výchozí 1000). */
    fun holdMs(c: Context): Int = sharedPrefs(c).getInt("hold_ms", 1000)
    fun setHoldMs(c: Context, v: Int) = sharedPrefs(c).edit().putInt("hold_ms", v).apply()

    /** Rychlé čtení — výchozí zapnuto. */
    fun fastRead(c: Context): Boolean = bool(c, "fast_read", true)
    fun setFastRead(c: Context, v: Boolean) = setBool(c, "fast_read", v)

    /** Zobrazit jen nové řádky. */
    fun onlyNewLines(c: Context): Boolean = bool(c, "jen_nove", false)
    fun setOnlyNewLines(c: Context, v: Boolean) = setBool(c, "jen_nove", v)

    /** Minimální doba zobrazení v ms, zaokrouhlená na nejbližší krok
     *  z MIN_SHOW_TIMES. Výchozí 1,0 s. */
    fun minShowMs(c: Context): Int {
        // Snaps the same way: 1200 reads as 1000, and 1250 (equally far from 1000 and 1500) also
        // reads as 1000.
        val raw = sharedPrefs(c).getInt("min_show_ms", DEFAULT_MIN_SHOW_MS)
        return MIN_SHOW_TIMES.minByOrNull { abs(it - raw) } ?: 0
    }
    fun setMinShowMs(c: Context, v: Int) =
        sharedPrefs(c).edit().putInt("min_show_ms", v).apply()

    /** Uložené rozvržení obrazu, jinak výchozí. */
    fun layout(c: Context): ScreenLayout =
        sharedPrefs(c).getString("layout", null)?.let { ScreenLayout.parse(it) } ?: DEFAULT_LAYOUT
    fun setLayout(c: Context, v: ScreenLayout) =
        sharedPrefs(c).edit().putString("layout", v.serialize()).apply()

    /** Statistiky používání. */
    fun stats(c: Context): UsageStats =
        UsageStats.parse(sharedPrefs(c).getString("stats", null))

    fun setStats(c: Context, v: UsageStats) =
        sharedPrefs(c).edit().putString("stats", v.serialize()).apply()

    /** Automatická zóna textu — výchozí zapnuto. */
    fun autoZone(c: Context): Boolean = bool(c, "auto_zone", true)

    fun setAutoZone(c: Context, v: Boolean) = setBool(c, "auto_zone", v)

    /** Průvodce nastavením dokončen. */
    fun wizardDone(c: Context): Boolean = bool(c, "wizard_done", false)

    fun setWizardDone(c: Context, v: Boolean) = setBool(c, "wizard_done", v)
    /**
     * Both the reader and the setter clamp to 0–9, so out-of-range steps read as 0 or 9.
     */
    fun wizardMaxStep(c: Context): Int = sharedPrefs(c).getInt("wizard_max_step", 0)
        .coerceIn(0, UsageCount.WIZARD_STEP_MAX)

    fun setWizardMaxStep(c: Context, v: Int) =
        sharedPrefs(c).edit().putInt("wizard_max_step", v.coerceIn(0, UsageCount.WIZARD_STEP_MAX)).apply()

    /** Zvolená herní konzole. */
    fun console(c: Context): Console =
        Console.of(sharedPrefs(c).getString("console", null))

    fun setConsole(c: Context, v: Console) =
        sharedPrefs(c).edit().putString("console", v.code).apply()

    /** Konzole je připravena — PS5 s uloženou adresou
     *  nebo Xbox podle [XboxAccount]. */
    fun consoleReady(c: Context): Boolean = when (console(c)) {
        // The when has no else, so a new Console value would have to be added here.
        Console.PLAYSTATION -> ps5Host(c) != null
        Console.XBOX -> XboxAccount.ready(c)
    }

    /** Všechny známé PS5 adresy včetně aktivní. */
    fun ps5Hosts(c: Context): List<Ps5Host> = Ps5Hosts.withActive(
        Ps5Hosts.parse(sharedPrefs(c).getString("ps5_hosts", null)), ps5Host(c))

    /** Aktivní PlayStation. */
    fun ps5Host(c: Context): Ps5Host? =
        Ps5Host.parse(sharedPrefs(c).getString("ps5_host", null))

    /** Zapomene aktivní PlayStation; aktivním se stane první zbývající. */
    fun forgetPs5Host(c: Context) {
        // Nothing changes, not even the probe reset, when no host is active.
        val host = ps5Host(c) ?: return
        // Removes the active host from the full list, which ps5Hosts builds to include the active
        // host as well.
        val hosts = Ps5Hosts.remove(ps5Hosts(c), host)
        // The first remaining host becomes active. When none remains, putString with null removes
        // ps5_host, so ps5Host then returns null.
        sharedPrefs(c).edit()
            .putString("ps5_host", hosts.firstOrNull()?.serialize())
            .putString("ps5_hosts", Ps5Hosts.serialize(hosts))
            .apply()
        // Reset runs after every change of the active host, here and in setPs5Host.
        Ps5Probe.reset()
    }

    fun setPs5Host(c: Context, v: Ps5Host?) {
        // A non-null host is upserted into the known list. With null, the current active host is
        // taken out of the list and the other hosts stay. Example: list [A, B] with A active and v
        // = null saves list [B] and no active host.
        val hosts = v?.let { Ps5Hosts.upsert(ps5Hosts(c), it) }
            ?: (ps5Host(c)?.let { Ps5Hosts.remove(ps5Hosts(c), it) } ?: ps5Hosts(c))
        // The active host and the list go into one edit, so they are written together.
        sharedPrefs(c).edit()
            .putString("ps5_host", v?.serialize())
            .putString("ps5_hosts", Ps5Hosts.serialize(hosts))
            .apply()
        Ps5Probe.reset()
    }

    /** IP adresa konzole; prázdné = nenastaveno. */
    fun ps5Ip(c: Context): String = sharedPrefs(c).getString("ps5_ip", "").orEmpty()

    fun setPs5Ip(c: Context, v: String) =
        sharedPrefs(c).edit().putString("ps5_ip", v).apply()

    /** ID účtu PSN. */
    fun psnId(c: Context): String = sharedPrefs(c).getString("psn_id", "").orEmpty()

    fun setPsnId(c: Context, v: String) =
        sharedPrefs(c).edit().putString("psn_id", v).apply()

    /** Jméno účtu PSN. */
    fun psnName(c: Context): String = sharedPrefs(c).getString("psn_name", "").orEmpty()

    fun setPsnAccount(c: Context, id: String, name: String) {
        sharedPrefs(c).edit().putString("psn_id", id).putString("psn_name", name).apply()
    }

    fun highResFailed(c: Context): Boolean = bool(c, "high_res_failed", false)

    fun setHighResFailed(c: Context, v: Boolean) = setBool(c, "high_res_failed", v)

    /** Kvalita čtení; výchozí "auto". */
    fun readQuality(c: Context): String = sharedPrefs(c).getString("read_quality", "auto") ?: "auto"

    fun setReadQuality(c: Context, v: String) =
        sharedPrefs(c).edit().putString("read_quality", v).apply()

    fun ps5LoginPin(c: Context): String = sharedPrefs(c).getString("ps5_login_pin", "").orEmpty()

    fun setPs5LoginPin(c: Context, v: String) =
        sharedPrefs(c).edit().putString("ps5_login_pin", v).apply()

    /** Zařízení hlásí funkci živé TV; chyba správce balíčků = ne. */
    fun isTv(c: Context): Boolean =
        try {
            // Uses the standard Android live-TV feature flag; any exception from the package
            // manager is treated as not a TV.
            c.packageManager.hasSystemFeature("android.software.live_tv")
        } catch (e: Exception) {
            false
        }

    fun phoneAccounts(c: Context): List<PhoneLogin.Account> =
        PhoneLogin.parseAccounts(own(c).getString("phone_accounts", null))

    fun setPhoneAccounts(c: Context, v: List<PhoneLogin.Account>) =
        own(c).edit().putString("phone_accounts", PhoneLogin.serializeAccounts(v)).apply()

    fun forceTv(c: Context): Boolean = own(c).getBoolean("force_tv", false)

    fun setForceTv(c: Context, v: Boolean) =
        own(c).edit().putBoolean("force_tv", v).apply()

    /** Zařízení, které čte obraz; bez volby podle toho, zda jde o přenosné zařízení. */
    fun readerDevice(c: Context): Boolean =
        if (sharedPrefs(c).contains("reader_device")) bool(c, "reader_device", false)
        else NetInfo.isHandheld(c)

    fun setReaderDevice(c: Context, v: Boolean) = setBool(c, "reader_device", v)

    fun coverAll(c: Context): Boolean = bool(c, "cover_all", false)

    fun setCoverAll(c: Context, v: Boolean) = setBool(c, "cover_all", v)

    /** Index okraje pruhu do BAR_PADS (0–3, výchozí 1). */
    fun barPad(c: Context): Int = sharedPrefs(c).getInt("bar_pad", 1).coerceIn(0, 3)

    fun setBarPad(c: Context, v: Int) =
        sharedPrefs(c).edit().putInt("bar_pad", v.coerceIn(0, 3)).apply()

    fun screenDim(c: Context): Boolean = bool(c, "displej_tlumeny", false)

    fun setScreenDim(c: Context, v: Boolean) = setBool(c, "displej_tlumeny", v)

    fun lgDevRenew(c: Context): Boolean = own(c).getBoolean("lg_dev_prodluzovat", false)

    fun setLgDevRenew(c: Context, v: Boolean) =
        own(c).edit().putBoolean("lg_dev_prodluzovat", v).apply()

    fun snapButton(c: Context): Boolean = bool(c, "snimky_tlacitko", false)

    /** Tlačítko snímků se jen zapíná. */
    fun setSnapButton(c: Context) = setBool(c, "snimky_tlacitko", true)

    fun snapHome(c: Context): Boolean = bool(c, "snimky_domu", false)

    fun setSnapHome(c: Context, v: Boolean) = setBool(c, "snimky_domu", v)

    /** Souhlas se sběrem replik: ukládá se čas souhlasu, 0 = odmítnuto.
     *  Bez uložené volby platí, dokud se aplikace nezeptala. */
    fun collectLines(c: Context): Boolean {
        // −1 is the marker for "no answer stored". setCollectLines always writes 0 or a
        // current-time value, never a negative one.
        val consent = own(c).getLong("repliky_souhlas", -1L)
        // With no stored answer, collection counts as on only until repliky_dotaz is set. After
        // that, a positive stored time means consent and 0 means refusal.
        return if (consent < 0L) !linesAsked(c) else consent > 0L
    }

    /**
     * Consent stores the current time in milliseconds, so any stored consent is positive. Refusal
     * stores 0.
     */
    fun setCollectLines(c: Context, on: Boolean) =
        own(c).edit().putLong("repliky_souhlas", if (on) System.currentTimeMillis() else 0L).apply()

    private fun linesAsked(c: Context): Boolean = own(c).getBoolean("repliky_dotaz", false)

    fun linesServer(c: Context): Boolean = own(c).getBoolean("repliky_server", false)

    fun setLinesServer(c: Context, v: Boolean) =
        own(c).edit().putBoolean("repliky_server", v).apply()

    fun linesSentAt(c: Context): Long = own(c).getLong("repliky_odeslano", 0L)

    fun setLinesSentAt(c: Context, t: Long) =
        own(c).edit().putLong("repliky_odeslano", t).apply()

    fun ps5Wake(c: Context): Boolean = bool(c, "ps5_wake2", false)

    fun setPs5Wake(c: Context, v: Boolean) = setBool(c, "ps5_wake2", v)

    /** Režim stavu 0–2; bez platné hodnoty podle starého klíče
     *  stav_pres_hru (2), jinak 1. */
    fun statusMode(c: Context): Int {
        // −1 stands for "unset"; the legacy Boolean is consulted only when the stored mode is
        // missing or outside 0–2.
        val mode = sharedPrefs(c).getInt("stav_rezim", -1)
        // Example: stav_rezim 5 with stav_pres_hru true reads as 2; missing stav_rezim with no
        // legacy flag reads as 1.
        return if (mode < 0 || mode >= 3) {
            if (bool(c, "stav_pres_hru", false)) 2 else 1
        } else mode
    }

    fun setStatusMode(c: Context, v: Int) =
        sharedPrefs(c).edit().putInt("stav_rezim", v.coerceIn(0, 2)).apply()

    fun statusOverlay(c: Context): Boolean = statusMode(c) != 0

    /** Čas poslední kontroly her (ms). */
    fun gamesChecked(c: Context): Long = sharedPrefs(c).getLong("hry_kontrola", 0L)

    fun setGamesChecked(c: Context, v: Long) =
        sharedPrefs(c).edit().putLong("hry_kontrola", v).apply()

    /** Uživatelský slovník pro cílový jazyk (klíč dict_<kód>). */
    fun userDict(c: Context, lang: Lang): java.util.LinkedHashMap<String, String> =
        Glossary.parseUser(sharedPrefs(c).getString("dict_${lang.code}", null))

    fun setUserDict(c: Context, lang: Lang, m: Map<String, String>) =
        sharedPrefs(c).edit().putString("dict_${lang.code}", Glossary.serializeUser(m))
            .apply()

    /** Složený slovník: jména a výrazy aktivní hry, vestavěné fráze
     *  a uživatelský slovník (věty k frázím, ostatní k výrazům). */
    fun glossary(c: Context): Glossary {
        // Every source map is copied into a new LinkedHashMap before user entries are merged, so
        // the built-in and profile maps are not modified.
        val lang = lang(c)
        val user = userDict(c, lang)
        val builtin = LinkedHashMap<String, String>(BuiltinPhrases.forLang(lang))
        val profile = GameProfiles.of(gameId(c))
        val terms = LinkedHashMap<String, String>(profile.termsFor(lang))
        // Each user entry overrides the same key in one target only: sentences replace built-in
        // phrases, other terms replace profile terms.
        user.forEach { (term, translation) ->
            if (Glossary.isSentence(term)) builtin[term] = translation
            else terms[term] = translation
        }
        // The final argument lists only the user's non-sentence keys, in the order the user
        // dictionary keeps them.
        return Glossary(profile.names, terms, builtin, profile.cast,
            user.keys.filterNot { Glossary.isSentence(it) })
    }

    /** Rychlá klávesa (výchozí 0). */
    fun quickKey(c: Context): Int = sharedPrefs(c).getInt("quick_key", 0)
    fun setQuickKey(c: Context, v: Int) = sharedPrefs(c).edit().putInt("quick_key", v).apply()
        .also { TitulkyAccessibility.instance?.updateKeyFilter(v != 0) }

    /** Aktivní hra; výchozí "all". */
    fun gameId(c: Context): String = sharedPrefs(c).getString("game", "all") ?: "all"

    fun setGameId(c: Context, v: String) {
        // Choosing a game also drops any pending guess in the same edit, so gameGuess returns null
        // until a new guess is set.
        sharedPrefs(c).edit().putString("game", v).remove("game_guess").apply()
    }

    /** Odhadnutá hra, pokud už není zvolená ani odmítnutá; jinak null. */
    fun gameGuess(c: Context): String? {
        val raw = sharedPrefs(c).getString("game_guess", null)
        // A guess counts as dismissed when it is missing, equals the chosen game, or equals the
        // last rejected guess.
        val dismissed = raw == null || raw == gameId(c) || raw == gameGuessNo(c)
        return raw.takeUnless { dismissed }
    }

    fun gameGuessNo(c: Context): String? = sharedPrefs(c).getString("game_guess_no", null)

    /** Odmítne aktuální odhad hry: zapamatuje ho v game_guess_no a odhad smaže. */
    fun dismissGameGuess(c: Context) {
        // Copies the current guess into game_guess_no. If no guess is stored, putString with null
        // removes game_guess_no instead.
        sharedPrefs(c).edit()
            .putString("game_guess_no", sharedPrefs(c).getString("game_guess", null))
            .remove("game_guess").apply()
    }

    fun setGameGuess(c: Context, v: String?) {
        // Null removes the key; otherwise the guess is stored. Both cases go through a single
        // apply.
        val e = sharedPrefs(c).edit()
        if (v == null) e.remove("game_guess") else e.putString("game_guess", v)
        e.apply()
    }

    /** Podpis nastavení, na kterých závisí slovník: hra, jazyky, uživatelský
     *  slovník, jména a výrazy hry a verze staženého katalogu her. */
    fun glossarySignature(c: Context): String {
        val game = gameId(c)
        val lang = lang(c).code
        // Map hashCode is the sum of entry hashes, so reordering dictionary entries leaves this
        // part unchanged while any added, removed or edited entry normally changes it.
        val user = userDict(c, lang(c)).hashCode()
        val profile = GameProfiles.of(gameId(c))
        // Combines the hashes of the names and the target-language terms, with the terms weighted
        // by 31, into a single Int.
        val terms = profile.names.hashCode() + profile.termsFor(lang(c)).hashCode() * 31
        val catalog = GameProfiles.catalog
        // The catalog version is added only for a downloaded catalog, e.g. "|hry" followed by the
        // version.
        val catalogPart = if (catalog.downloaded) "|hry${catalog.version}" else ""
        val source = sourceLang(c)
        val sourcePart = if (!source.english) "|${source.code}" else ""
        // Example shape: "all|cs|<user hash>|<terms hash>", optionally followed by the catalog
        // part and "|<source code>" for a non-English source.
        return "$game|$lang|$user|$terms$catalogPart$sourcePart"
    }

    /** Naposledy uložený podpis slovníku. */
    fun savedGlossarySignature(c: Context): String =
        sharedPrefs(c).getString("gloss_sig", "").orEmpty()

    fun setSavedGlossarySignature(c: Context, v: String) =
        sharedPrefs(c).edit().putString("gloss_sig", v).apply()

    /** Nastavení, která se přenášejí na druhé zařízení. */
    fun remoteValues(c: Context): Map<String, Any?> =
        RemoteSetup.filter(sharedPrefs(c).all)

    /**
     * Writes the received values into the current file and then rebuilds the known PS5 host list
     * when needed. The translator source is refreshed at the end, because lang or src_lang may
     * have arrived.
     */
    fun applyRemote(c: Context, values: Map<String, Any?>) {
        /* Přijde-li jen ps5_host bez ps5_hosts, seznam známých adres
         * se dopočítá zde z dosavadního seznamu. */
        val protectPs5Address = values.containsKey("ps5_host") &&
            !values.containsKey("ps5_hosts")
        // The previous active host and list are captured before the batch is written, because the
        // batch may overwrite ps5_host.
        val previousPs5 = ps5Host(c).takeIf { protectPs5Address }
        val previousPs5Hosts = if (protectPs5Address) ps5Hosts(c) else emptyList()

        val e = sharedPrefs(c).edit()
        for ((k, v) in values) {
            // Keys that RemoteSetup.transfers rejects are skipped even if the sender included
            // them; a null value removes the key.
            if (!RemoteSetup.transfers(k)) continue
            when (v) {
                null -> e.remove(k)
                is Boolean -> e.putBoolean(k, v)
                is Int -> e.putInt(k, v)
                is Long -> e.putLong(k, v)
                is Float -> e.putFloat(k, v)
                is String -> e.putString(k, v)
                is Set<*> -> @Suppress("UNCHECKED_CAST") e.putStringSet(k, v as Set<String>)
                else -> {}
            }
        }
        // commit() writes the batch synchronously, so it is stored before ps5Host is read again
        // below.
        e.commit()
        if (protectPs5Address) {
            val nextEndpoint = ps5Host(c)
            // A new active host is upserted into the previous list. If the batch removed ps5_host,
            // the old active host is dropped from it. Example: previous [A, B] and incoming C
            // saves the list upserted with C.
            val protectedHosts = if (nextEndpoint != null) {
                Ps5Hosts.upsert(previousPs5Hosts, nextEndpoint)
            } else {
                previousPs5?.let { Ps5Hosts.remove(previousPs5Hosts, it) } ?: previousPs5Hosts
            }
            // Only the list is rewritten here; the active host stays as it came in the batch.
            sharedPrefs(c).edit().putString("ps5_hosts", Ps5Hosts.serialize(protectedHosts)).commit()
        }
        OfflineTranslator.source = sourceLang(c)
    }

    /** Klíč pro nastavení z telefonu; uloží se jen platný. */
    fun setRemoteKey(c: Context, k: String) {
        // Invalid keys are ignored without any error, and the stored key is kept.
        if (PhoneLogin.validKey(k)) {
            c.applicationContext.getSharedPreferences("nastaveni_z_telefonu", Context.MODE_PRIVATE)
                .edit().putString("klic", k).commit()
        }
    }

    /** Uložený platný klíč, jinak se vytvoří a uloží nový. */
    fun remoteKey(c: Context): String {
        val prefs = c.applicationContext.getSharedPreferences(
            "nastaveni_z_telefonu", Context.MODE_PRIVATE)
        // A stored key is returned only if it still passes validKey; an invalid one is replaced
        // below.
        prefs.getString("klic", null)?.takeIf(PhoneLogin::validKey)?.let { return it }
        // The new key is two newKey results joined together.
        val k = PhoneLogin.newKey() + PhoneLogin.newKey()
        // Stored with apply(), and the same value is returned at once, so the caller does not wait
        // for the write.
        prefs.edit().putString("klic", k).apply()
        return k
    }

    fun unlocked(c: Context): Boolean = own(c).getBoolean("unlocked", false)

    fun setUnlocked(c: Context, v: Boolean) =
        own(c).edit().putBoolean("unlocked", v).apply()

    /** Stav licence podle odemčení. */
    fun license(c: Context): License.State =
        License.state(unlocked(c), 0L, 0L)
}
