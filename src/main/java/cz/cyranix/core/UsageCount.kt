package cz.cyranix.core

/**
 * Počítadlo využití: jeden anonymní ping za obnovovací okno, co nejméně dat.
 */
object UsageCount {

    /** Cíle TV zařízení. */
    const val TARGET_SAMSUNG = "samsung"
    const val TARGET_LG = "lg"
    const val TARGET_ATV = "atv"
    val TV_TARGETS = setOf("samsung", "lg", "atv")

    /** Typy zařízení. */
    const val TYPE_PC = "pc"
    const val TYPE_MAC = "mac"
    const val TYPE_TV = "tv"
    const val TYPE_PHONE = "telefon"

    /** Povolené typy zařízení. */
    val TYPES = setOf("pc", "mac", "tv", "telefon")

    /** Kód jazyka. */
    private val LANG_CODE = Regex("[a-z]{2}")

    /** Interval počítadla; po pokusu, i nezdařeném, další až za celé okno. */
    const val INTERVAL_MS = 10 * 60 * 1000L

    /** Interval hlášení otevření. */
    const val OPEN_INTERVAL_MS = 6 * 60 * 60 * 1000L

    /** Časový limit požadavku. */
    const val TIMEOUT_MS = 4_000

    /** Délka id. */
    const val ID_LENGTH = 24

    /** Nejvyšší počet klíčů nastavení v jednom pingu. */
    const val SETTINGS_MAX = 40

    /** Nejvyšší krok průvodce. */
    const val WIZARD_STEP_MAX = 9

    private const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"

    private val ID = Regex("[A-Za-z0-9]{24}")

    /** Adresa pingu na daném serveru. */
    fun url(server: String): String = "${server.trimEnd(*charArrayOf('/'))}$PATH"

    const val PATH = "/v1/ping"

    /** Nové id o [ID_LENGTH] znacích z [ALPHABET]; [random] vrací index menší než zadaná mez. */
    fun newId(random: (Int) -> Int): String {
        val chars = StringBuilder()
        repeat(ID_LENGTH) { chars.append(ALPHABET[random(ALPHABET.length)]) }
        return chars.toString()
    }

    fun validId(id: String?): Boolean = id != null && ID.matches(id)

    /**
     * JSON tělo pingu; neplatné hodnoty vyhodí IllegalArgumentException.
     * Volitelná pole se přidají, jen když jsou zadaná.
     */
    fun body(
        id: String,
        versionCode: Int,
        type: String,
        subscription: Boolean = false,
        tvTarget: String? = null,
        deeplActive: Boolean? = null,
        lang: String? = null,
        hasGame: Boolean? = null,
        wizardStep: Int? = null,
        fastRead: Boolean? = null,
        advanced: Boolean? = null,
        open: Boolean = false,
        settings: List<String>? = null,
    ): String {
        require(validId(id)) { "" }
        require(type in TYPES) { "" }
        require(versionCode >= 0) { "" }
        if (tvTarget != null) require(tvTarget in TV_TARGETS) { "" }
        if (lang != null) require(LANG_CODE.matches(lang)) { "" }
        if (wizardStep != null) require(wizardStep in 0..WIZARD_STEP_MAX) { "" }
        val b = StringBuilder()
        b.append("{\"id\":\"" + id + "\",\"verzeKod\":" + versionCode + ",\"typ\":\"" + type + "\",\"predplatne\":" + subscription)
        if (tvTarget != null) b.append(",\"tv\":\"" + tvTarget + "\"")
        if (deeplActive != null) b.append(",\"deepl\":" + deeplActive)
        if (lang != null) b.append(",\"jazyk\":\"" + lang + "\"")
        if (hasGame != null) b.append(",\"hra\":" + hasGame)
        if (wizardStep != null) b.append(",\"pruvodce\":" + wizardStep)
        if (fastRead != null) b.append(",\"rychleCteni\":" + fastRead)
        if (advanced != null) b.append(",\"pokrocile\":" + advanced)
        if (open) b.append(",\"otevreno\":true")
        if (settings != null) {
            require(settings.size <= SETTINGS_MAX && settings.all { SETTING_KEY.matches(it) }) { "nast" }
            b.append(""","nast":[${settings.joinToString(",") { "\"$it\"" }}]""")
        }
        return b.append("}").toString()
    }

    private val SETTING_KEY = Regex("")

    private val NOT_SETTINGS = setOf(
        "first_run", "seen_version", "stats", "gloss_sig", "hry_kontrola", "wizard_max_step", "klic",
        "unlocked", "ps5_host", "ps5_hosts", "", "ps5_login_pin", "", "", "phone_accounts", "game_guess",
        "game_guess_no", "repliky_dotaz", "repliky_odeslano", "repliky_server", "layout", "test_channel",
        "glossary", "tv_seen", "upd_ohlaseno",
    )
    private val NOT_SETTINGS_PREFIX = listOf(
        "", "", "", "", "", "", "", "",
    )

    /**
     * Klíče uložených nastavení k hlášení: bez části za '@', jen platné klíče mimo vyloučené
     * a jejich předpony, bez opakování, seřazené a nejvýš [SETTINGS_MAX].
     */
    fun settingKeys(saved: Collection<String>): List<String> = saved.asSequence()
        .map { it.substringBefore('@') }
        .filter { key -> SETTING_KEY.matches(key) && key !in NOT_SETTINGS && NOT_SETTINGS_PREFIX.none { key.startsWith(it) } }
        .distinct().sorted().take(SETTINGS_MAX)
        .toList()

    /** Pokus starý přesně jeden interval je už splatný. Hodnota z budoucna znamená posunutí času. */
    fun due(lastTry: Long, now: Long): Boolean =
        lastTry <= 0 || now < lastTry || now - lastTry >= INTERVAL_MS

    /** Hlášení otevření má delší odstup; hodnota z budoucna znamená posunutí času. */
    fun openDue(last: Long, now: Long): Boolean =
        last <= 0 || now < last || now - last >= OPEN_INTERVAL_MS
}
