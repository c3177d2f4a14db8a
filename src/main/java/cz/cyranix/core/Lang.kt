package cz.cyranix.core

/**
 * The languages available for translation; [mlkit] is the ML Kit model code of the language.
 */
enum class Lang(val code: String, val label: String, val ui: Boolean = true, val mlkit: String = code) {
    // UI languages
    CS("cs", "Čeština"), SK("sk", "Slovenčina"), PL("pl", "Polski"),
    DE("de", "Deutsch"), HU("hu", "Magyar"), UK("uk", "Українська"),
    ES("es", "Español"), FR("fr", "Français"), IT("it", "Italiano"),
    HI("hi", "हिन्दी"),
    EN("en", "English"),
    // translation targets without UI
    RO("ro", "Română", ui = false), HR("hr", "Hrvatski", ui = false), SR("sr", "Srpski (latinica)", ui = false, mlkit = "hr"),
    SL("sl", "Slovenščina", ui = false), BG("bg", "Български", ui = false), MK("mk", "Македонски", ui = false), SQ("sq", "Shqip", ui = false),
    LT("lt", "Lietuvių", ui = false), LV("lv", "Latviešu", ui = false), ET("et", "Eesti", ui = false), EL("el", "Ελληνικά", ui = false),
    TR("tr", "Türkçe", ui = false), NL("nl", "Nederlands", ui = false), SV("sv", "Svenska", ui = false), DA("da", "Dansk", ui = false),
    NB("nb", "Norsk (bokmål)", ui = false, mlkit = "no"), FI("fi", "Suomi", ui = false), ID("id", "Bahasa Indonesia", ui = false),
    VI("vi", "Tiếng Việt", ui = false), HE("he", "עברית", ui = false), TH("th", "ไทย", ui = false), CA("ca", "Català", ui = false),
    TL("tl", "Filipino", ui = false), MS("ms", "Bahasa Melayu", ui = false), IS("is", "Íslenska", ui = false), SW("sw", "Kiswahili", ui = false),
    AF("af", "Afrikaans", ui = false);

    /** Available as a translation TARGET (all except English). */
    val isTarget: Boolean get() = this != EN

    /** The next language in the UI rotation. */
    fun next(): Lang = uiLangs[(uiLangs.indexOf(this) + 1) % uiLangs.size]

    companion object {
        /**
         * Kept in declaration order, with only EN left out.
         */
        val targets = values().filter { it.isTarget }
        /** Languages that have a UI. */
        val uiLangs = values().filter { it.ui }
        /**
         * Holds the same languages as targets, but HI comes last instead of after IT.
         */
        val withFixed = listOf(CS, SK, PL, DE, HU, UK, ES, FR, IT,
            RO, HR, SR, SL, BG, MK, SQ, LT, LV, ET, EL, TR,
            NL, SV, DA, NB, FI, ID, VI, HE, TH, CA, TL, MS, IS,
            SW, AF, HI)
        /**
         * A null, unknown or "en" code falls back to CS, because EN is not a target.
         */
        fun of(code: String?) = targets.firstOrNull { it.code == code } ?: CS
        /** The UI language with the given code, or null if there is none. */
        fun ui(code: String?) = uiLangs.firstOrNull { it.code == code }
    }
}
