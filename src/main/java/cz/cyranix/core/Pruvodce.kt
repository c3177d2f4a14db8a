/*
 * Holds the whole setup guide as static data and turns it into output for two consumers: the app,
 * which asks for plain-text titles and lines for one screen, and the web page, which gets
 * everything serialised by webJs. Content forms a tree Krok → Podkrok → Blok, and at every level
 * an optional Kdy condition is matched against a Stav, which holds the user's answers plus where
 * the guide runs. A Text resolves to the first variant whose condition holds, so variants are
 * written from most specific to an unconditional fallback. stavy and appStav pass every state
 * through normal(), so for any tv other than "atv" the na answer is always "telefon". stavy
 * enumerates 3·3·2·2·3 = 108 combinations, and normal() folds them to 60 distinct states: 36 for
 * "atv" and 12 each for "lg" and "samsung".
 */
package cz.cyranix.core

/**
 * Průvodce nastavením – stejná data pro aplikaci i pro web.
 *
 *  - přehled                    – „co je potřeba“ podle druhu TV
 *  - krok → podkrok → blok      – texty průvodce
 *  - Kdy                        – pro které volby (TV / nastavení / konzole /
 *                                 deepl / instalace / běh) se text hodí
 *  - [webJs]                    – stejná data jako javascript pro web
 */
object Pruvodce {

    /** Text v češtině a angličtině; ostatní jazyky z [jine] nebo z překladů. */
    class T(val cs: String, val en: String, val jine: Map<String, String> = emptyMap()) {
        /**
         * Resolves a language code in a fixed order. "cs" and "en" come straight from the fields.
         * Any other code is looked up first in jine, then through PruvodcePreklady.get with the
         * English text as its second argument. Only if that also gives null does "sk" fall back to
         * the Czech text and every other code to English. Example: get("de") with an empty jine
         * returns whatever PruvodcePreklady yields for "de", or en when that is null.
         */
        fun get(lang: String) = when (lang) { "cs" -> cs; "en" -> en; else -> jine[lang] ?: PruvodcePreklady.get(lang, en) ?: if (lang == "sk") cs else en }
    }

    // ── Podmínky viditelnosti ─────────────────────────────────────────────────
    private fun set(s: String?) = s?.split(",")?.toSet()

    /**
     * A visibility rule with one set per Stav field. A non-null set restricts that field to the
     * listed values, and a null set leaves the field unrestricted. The fields are combined with
     * AND, so Kdy() with all defaults matches every state. As a data class it supports the
     * copy(...) call that builds step one's rule. It also gives value equality.
     */
    data class Kdy(
        val tv: Set<String>? = null,     // atv | lg | samsung
        val na: Set<String>? = null,     // telefon | ovladac | jine
        val ko: Set<String>? = null,     // ps5 | xbox
        val dl: Set<String>? = null,     // ano | ne
        val cesta: Set<String>? = null,  // telefon | downloader | usb
        val beh: Set<String>? = null,    // kde průvodce běží (např. web, telefon)
        val sKlipem: Boolean = false,    // platí jen tam, kde je k dispozici video
    ) {
        // Returns true only when every restricted field contains the state's value. sKlipem adds a
        // further requirement: the caller must pass maKlip = true. podkroky and appRadky call this
        // with the default false, so a Kdy built with klip = true never matches there. Example:
        // LGS (tv = {lg, samsung}) fails on the first clause for tv = "atv". For tv = "lg" it
        // passes, because all its other fields are null.
        fun plati(s: Stav, maKlip: Boolean = false) =
            (tv == null || s.tv in tv) &&
            (na == null || s.na in na) &&
            (ko == null || s.ko in ko) &&
            (dl == null || s.dl in dl) &&
            (cesta == null || s.cesta in cesta) &&
            (beh == null || s.beh in beh) &&
            (!sKlipem || maKlip)
    }

    /**
     * Builds a Kdy from comma-separated strings, splitting each one with set(). A null argument
     * stays null, which leaves that field unrestricted. Example: makeCondition(tv = "atv", na =
     * "ovladac,jine", cesta = "telefon") yields tv = {atv}, na = {ovladac, jine} and cesta =
     * {telefon}. The split does no trimming, so a value written after ", " would keep its leading
     * space. The sets keep the string's order, and jsonCondition later writes the values in that
     * order.
     */
    private fun makeCondition(
        tv: String? = null, na: String? = null, ko: String? = null,
        dl: String? = null, cesta: String? = null, klip: Boolean = false,
        beh: String? = null,
    ) = Kdy(
        tv = tv?.let { set(it) }, na = na?.let { set(it) }, ko = ko?.let { set(it) },
        dl = dl?.let { set(it) }, cesta = cesta?.let { set(it) },
        beh = beh?.let { set(it) }, sKlipem = klip,
    )

    /**
     * Wraps a Czech/English pair as an overview item. nepovinne marks the item optional, and webJs
     * writes that flag as "nep": true; a false flag is omitted.
     */
    private fun requirement(cs: String, en: String, nepovinne: Boolean = false) =
        Polozka(T(cs, en), nepovinne = nepovinne)

    // ── Text s podmínkou ─────────────────────────────────────────────────────
    // `V` je jedna varianta textu, `Text` jejich seznam; platí první vyhovující.

    class V(val kdy: Kdy?, val t: T)

    /**
     * An ordered list of variants. The order matters because pro stops at the first match, and
     * reordering would change which text a state sees.
     */
    class Text(val varianty: List<V>) {
        // Returns the T of the first variant whose kdy is null or holds for s. It returns null
        // only when every variant carries a condition and all of them fail. Example with KDE_APP:
        // for tv = "lg" the first variant (LGS) matches and the phone label is returned. For tv =
        // "atv" that variant fails and the unconditional TV variant is used. appNadpis and volba
        // pass a null result on to their own callers.
        fun pro(s: Stav, maKlip: Boolean = false): T? =
            varianty.firstOrNull { it.kdy?.plati(s, maKlip) ?: true }?.t
    }

    /**
     * Shorthand for a Text with exactly one unconditional variant, so pro always returns that T
     * for every state.
     */
    private fun text(cs: String, en: String): Text = Text(listOf(V(null, T(cs, en))))
    /**
     * Keeps the arguments in the order given. An unconditional variant should come last, because
     * firstOrNull in pro stops at it, so any variant placed after it is never chosen.
     */
    private fun variantText(vararg v: V): Text = Text(v.toList())
    /**
     * Condition-first form of a variant, used inside variantText and for the odd list item whose
     * rule is written before its text.
     */
    private fun variant(kdy: Kdy?, cs: String, en: String): V = V(kdy, T(cs, en))
    /**
     * Same result as variant, with the condition moved last and made optional. Inside orderedList
     * and unorderedList it gives each item its own rule; null keeps the item for every state.
     */
    private fun variantWithCondition(cs: String, en: String, kdy: Kdy? = null): V = V(kdy, T(cs, en))
    /**
     * Wraps an already built T as an unconditional Text. It is used for Podkrok.kde with one of
     * the place labels TEL, TV, PS5, TEL_TV or WEB, or with an inline label.
     */
    private fun where(t: T): Text = Text(listOf(V(null, t)))

    /**
     * An HTML link placed into several list items. plain() removes the tags and keeps the link
     * text "⬇ CyraNix.apk".
     */
    private const val APK = "<a class=\"stahnout\" href=\"https://captions.example/stahnout\">⬇ CyraNix.apk</a>"

    // Časté podmínky a místa, kde se krok dělá.
    private val JEN_WEB = makeCondition(beh = "web")
    /**
     * Matches states whose tv is "lg" or "samsung". It is used to show substeps and also, as
     * Moznost.vypnuto, to disable the "ovladac" and "jine" answers. For those TVs normal()
     * rewrites na to "telefon" anyway.
     */
    private val LGS = makeCondition(tv = "lg,samsung")
    /**
     * Matches only tv = "atv"; substeps, list items and place variants limited to Android TV use
     * it.
     */
    private val ATV = makeCondition(tv = "atv")
    /**
     * Matches na = "telefon", the answer under which camera-based instructions (📷) and the phone
     * place label are shown.
     */
    private val KAMERA = makeCondition(na = "telefon")
    /**
     * Matches na "telefon" or "jine". The key substep uses it to choose the phone/computer place
     * label over TEL_TV.
     */
    private val WEBEM = makeCondition(na = "telefon,jine")
    /**
     * Matches the console answer "ps5"; most substeps of the connecting step and the account
     * substeps of the console step carry it.
     */
    private val PS = makeCondition(ko = "ps5")
    /**
     * Matches the console answer "xbox". It picks the alternative paragraph and title variants and
     * the substeps that need no pairing.
     */
    private val XBOX = makeCondition(ko = "xbox")
    /**
     * Place labels for Podkrok.kde, shown next to a substep to say on which device it is done.
     * Each is one T, so it resolves the same way in every state.
     */
    private val TEL = T("📱 telefon", "📱 phone")
    private val TV = T("📺 TV", "📺 TV")
    private val PS5 = T("🎮 PS5", "🎮 PS5")
    /**
     * Label for substeps that are split between the phone and the TV, such as the one where the
     * phone installs the app onto the TV.
     */
    private val TEL_TV = T("📱 telefon + 📺 TV", "📱 phone + 📺 TV")
    /**
     * Label for substeps that can be done in any browser, used for the account sign-ups and,
     * through WEBEM, for the key step.
     */
    private val WEB = T("📱 telefon / 💻 počítač", "📱 phone / 💻 computer")

    /** Krok průvodce se skládá z podkroků; [kdy] může skrýt celý krok. */
    class Krok(
        val id: String,
        val nazev: T,
        val podkroky: List<Podkrok>,
        val kdy: Kdy? = null,
    )
    /**
     * A substep is visible only when its kdy holds, and a null kdy means always. A null kde
     * attaches no place label. app links the substep to an app screen key that screenSubsteps
     * filters on. Ids repeat inside one step, for example "povolit" and "spustit" for the
     * downloader and USB paths. Those pairs carry cesta conditions that exclude each other, so for
     * one state at most one of each pair is returned by podkroky.
     */
    class Podkrok(
        val id: String,
        val nazev: Text,
        val kde: Text?,          // kde se to dělá (📱 / 📺 / 🎮)
        val bloky: List<Blok>,
        val kdy: Kdy? = null,
        val klip: Klip? = null,  // video k podkroku
        val app: String? = null, // klíč obrazovky aplikace
    )
    /**
     * Video reference for a substep. pod may be null, and webJs then writes a JSON null. kdy, when
     * present, is written as the clip's own condition, as with Klip(null, PS) on the console
     * screen.
     */
    class Klip(val pod: String?, val kdy: Kdy? = null)
    /**
     * Paragraph block of type "p". appRadky returns its resolved text with the kind "p".
     */
    private fun paragraph(text: Text, kdy: Kdy? = null) = Blok("p", text = text, kdy = kdy)
    /**
     * Overload for the common case of one unconditional Czech/English text.
     */
    private fun paragraph(cs: String, en: String, kdy: Kdy? = null) = paragraph(text(cs, en), kdy)
    /**
     * Note block of type "pozn". Like a paragraph, appRadky passes it through with its own kind.
     */
    private fun note(cs: String, en: String, kdy: Kdy? = null) = Blok("pozn", text = text(cs, en), kdy = kdy)
    /**
     * Note built from a prepared Text, used where the note itself has conditional variants.
     */
    private fun note(text: Text, kdy: Kdy? = null) = Blok("pozn", text = text, kdy = kdy)
    /**
     * A "dal" block that points the reader to the next device. appRadky ignores this type, so it
     * appears only in the web data.
     */
    private fun nextStep(cs: String, en: String) = Blok("dal", text = text(cs, en))
    /**
     * Numbered list of type "ol". Each V in the array keeps its own condition, and appRadky emits
     * the matching items as "li" lines.
     */
    private fun orderedList(p: Array<V>, kdy: Kdy? = null) = Blok("ol", polozky = p.toList(), kdy = kdy)
    /**
     * Bulleted list of type "ul". It is handled exactly like "ol" except for its type string.
     */
    private fun unorderedList(p: Array<V>, kdy: Kdy? = null) = Blok("ul", polozky = p.toList(), kdy = kdy)

    /** Blok = jeden kus textu průvodce: odstavec, poznámka, číslovaný/odrážkový seznam, otázka nebo volby. */
    class Blok(
        val typ: String,                    // p | pozn | dal | ol | ul | qr | otazka | volby
        val text: Text? = null,
        val polozky: List<V> = emptyList(),   // seznam – každá položka má vlastní podmínku
        val kdy: Kdy? = null,
        // volby
        val id: String? = null,
        val klic: String? = null,           // klíč volby (tv, na, ko, dl, in)
        val moznosti: List<Moznost> = emptyList(),
    )
    /** QR kód podle jména (jméno nese text bloku). */
    private fun qrCode(jmeno: String) = Blok("qr", text = text(jmeno, jmeno))
    /**
     * Question heading placed before a choice block. appRadky ignores it, so it reaches only the
     * web data and texty.
     */
    private fun question(cs: String, en: String) = Blok("otazka", text = text(cs, en))
    /**
     * Choice block. klic names the answer it fills (tv, na, ko, dl, in), and volba finds the block
     * by this key. id is only written to the web data. The options keep their vararg order.
     */
    private fun volby(id: String, klic: String, vararg m: Moznost) =
        Blok("volby", id = id, klic = klic, moznosti = m.toList())
    /**
     * vypnuto is a condition under which the option cannot be selected. Only webJs reads it,
     * writing it as "vypnuto".
     */
    private fun option(v: String, nazev: Text, popis: Text, vypnuto: Kdy? = null) =
        Moznost(v, nazev, popis, vypnuto)

    /** Jedna možnost voleb. */
    class Moznost(
        val v: String,
        val nazev: Text,
        val popis: Text,
        val vypnuto: Kdy? = null,   // kdy ji nelze vybrat
    )

    /** Položka přehledu „co je potřeba“. */
    class Polozka(val t: T, val nepovinne: Boolean = false)

    /** Řádek přehledu: jedna buňka (seznam položek) na sloupec. */
    class Radek(val ikona: String, val nazev: T, val bunky: List<List<Polozka>>)

    /** Záhlaví sloupců přehledu. */
    val PREHLED_SLOUPCE = listOf(T("Android TV / Google TV", "Android TV / Google TV"),
                                 T("TV LG / Samsung", "LG / Samsung TV"))

    /** Co je potřeba ke konzoli – stejné v obou sloupcích. */
    private val KONZOLE_POTREBA = listOf(
        requirement("<b>PlayStation 5</b>: 🟢 herní účet – hraje se na něm jako dřív",
            "<b>PlayStation 5</b>: 🟢 gaming account – you play on it as before"),
        requirement("+ 🔵 druhý účet jen pro CyraNix (zdarma) s povoleným Remote Play",
            "+ 🔵 a second account just for CyraNix (free) with Remote Play enabled"),
        requirement("<b>Xbox</b>: účet Microsoft, kterým se hraje (zapnuté vzdálené funkce)",
            "<b>Xbox</b>: the Microsoft account you play with (remote features on)"),
    )

    /** Přehled „co je potřeba“ podle druhu TV. */
    val PREHLED = listOf(
            Radek("tv", T("Televize", "TV"), listOf(
                listOf(
                    requirement(
                        "Aplikace <b>CyraNix</b> v TV – čte titulky a ukazuje překlad přes hru",
                        "The <b>CyraNix</b> app on the TV – reads the subtitles and shows the translation over the game",
                    ),
                    requirement(
                        "jednou povolit pruh v Usnadnění",
                        "allow the bar once in Accessibility",
                    ),
                ),
                listOf(
                    requirement(
                        "Aplikace <b>CyraNix</b> v TV – ukazuje překlad přes hru",
                        "The <b>CyraNix</b> app on the TV – shows the translation over the game",
                    ),
                    requirement(
                        "<b>LG</b>: vývojářský režim + účet LG pro vývojáře (zdarma)",
                        "<b>LG</b>: Developer Mode + an LG developer account (free)",
                    ),
                    requirement(
                        "<b>Samsung</b>: vývojářský režim + Apps2Samsung v telefonu",
                        "<b>Samsung</b>: developer mode + Apps2Samsung on the phone",
                    ),
                ),
            )),
            Radek("konzole", T("Konzole", "Console"), listOf(
                KONZOLE_POTREBA,
                KONZOLE_POTREBA,
            )),
            Radek("telefon", T("Telefon s Androidem", "Android phone"), listOf(
                listOf(requirement(
                    "pomocník při nastavení – nahraje CyraNix do TV, číslo z PS5 přečte kamerou; jde i jen ovladačem nebo na webu",
                    "a setup helper – installs CyraNix on the TV, the camera reads the PS5 number; the remote or the web works too",
                    nepovinne = true)),
                listOf(
                    requirement("Aplikace <b>CyraNix</b> v telefonu – čte obraz hry, překládá a posílá titulky do TV",
                        "The <b>CyraNix</b> app on the phone – reads the game picture, translates and sends the subtitles to the TV"),
                    requirement("při hraní na nabíječce, Android 8 nebo novější",
                        "on the charger while playing, Android 8 or newer"),
                ),
            )),
            Radek("sit", T("Domácí síť", "Home network"), listOf(
                listOf(requirement("konzole a TV ve stejné síti (stejná Wi‑Fi nebo kabel do stejného routeru)",
                    "the console and the TV on the same network (same Wi‑Fi or a cable to the same router)")),
                listOf(requirement("konzole, TV a telefon ve stejné síti (stejná Wi‑Fi nebo kabel do stejného routeru)",
                    "the console, the TV and the phone on the same network (same Wi‑Fi or a cable to the same router)")),
            )),
            Radek("deepl", T("Lepší překlad", "Better translation"), listOf(
                listOf(requirement("klíč DeepL (zdarma) – přirozenější online překlad; bez něj se překládá offline",
                    "a DeepL key (free) – a more natural online translation; without it, translation is offline", nepovinne = true)),
                listOf(requirement("klíč DeepL (zdarma) – přirozenější online překlad; bez něj se překládá offline",
                    "a DeepL key (free) – a more natural online translation; without it, translation is offline", nepovinne = true)),
            )),
        )

    // ── Průvodce: osm kroků ──────────────────────────────────────────────────
    private val DO_TELEFONU_KROKY = orderedList(arrayOf(
        variantWithCondition(
            APK +
                " – otevřít v telefonu a stáhnout.",
            APK +
                " – open on the phone and download.",
        ),
        variantWithCondition(
            "Klepnout na stažený soubor (v oznámení, nebo Soubory → Stažené).",
            "Tap the downloaded file (in the notification, or Files → Downloads).",
        ),
        variantWithCondition(
            "Když se telefon zeptá: <b>Nastavení</b> → zapnout <b>Povolit z tohoto zdroje</b> → Zpět.",
            "If the phone asks: <b>Settings</b> → turn on <b>Allow from this source</b> → Back.",
        ),
        variantWithCondition("<b>Instalovat</b> → <b>Otevřít</b>.", "<b>Install</b> → <b>Open</b>."),
    ))

    /**
     * One title shared by the two "aplikace" substeps, which differ only in their visibility rule.
     */
    private val N_DO_TELEFONU = text("CyraNix do telefonu", "CyraNix on the phone")

    /**
     * Shared list item used in both "spustit" substeps (downloader and USB), placed between
     * Install and Open.
     */
    private val PLAY_PROTECT = variantWithCondition(
        "Když se ukáže <b>Play Protect</b>: <b>Další podrobnosti</b> → <b>Přesto nainstalovat</b>.",
        "If <b>Play Protect</b> appears: <b>More details</b> → <b>Install anyway</b>.",
    )

    /**
     * Shared note reused by both "povolit" substeps of step one.
     */
    private val SESTAVENI = note(
        "Položka chybí? Nastavení → Systém → Informace → 7× zmáčknout <b>Sestavení</b>, pak znovu.",
        "Option missing? Settings → System → About → press <b>Build</b> 7 times, then try again.",
    )

    /**
     * Shared "dal" block that ends both Android TV install paths.
     */
    private val DAL_TV = nextStep(
        "Dál podle průvodce v TV.",
        "From here, follow the guide on the TV.",
    )

    /** Kde se krok dělá v aplikaci: u LG/Samsungu v telefonu, jinak v TV. */
    private val KDE_APP = Text(listOf(
        V(LGS, TEL),
        V(null, TV),
    ))
    /** Kde se dělá krok v aplikaci podle volby „na“. */
    private val APP_PAR = listOf(
        V(KAMERA, TEL),
        V(makeCondition(na = "jine"), T("📺 TV / 💻 stránka TV", "📺 TV / 💻 TV page")),
        V(null, TV),
    )

    /** Texty rozhraní průvodce; tv_* dosazuje [plain] za {tv}. */
    val UI: Map<String, T> = linkedMapOf(
        "title" to T("Průvodce nastavením · CyraNix",
            "Setup guide · CyraNix"),
        "desc" to T(
            "Průvodce nastavením ReCaptionu krok za krokem – Android TV, LG, Samsung, PlayStation 5, Xbox.",
            "Step-by-step setup guide for CyraNix – Android TV, LG, Samsung, PlayStation 5, Xbox."),
        "nav_jak" to T("Jak to funguje", "How it works"),
        "nav_pruvodce" to T("Průvodce", "Setup guide"),
        "nav_kafe" to T(" Podpořit", " Support"),
        "nav_stahnout" to T("Stáhnout", "Download"),
        "bok" to T("Kroky jako v aplikaci", "Steps as in the app"),
        "pata" to T(
            "Aplikace není produktem společnosti Sony Interactive Entertainment ani Microsoftu.",
            "This app is not a product of Sony Interactive Entertainment or Microsoft."),
        "qr" to T("naskenovat telefonem", "scan with the phone"),
        "uvod" to T(
            "Stejné kroky jako průvodce v aplikaci. U každého kroku je vidět, kde se dělá: 📱 telefon, 📺 TV, 🎮 konzole.",
            "The same steps as the guide in the app. Each step shows where it's done: 📱 phone, 📺 TV, 🎮 console."),
        "krok" to T("Krok ", "Step "),
        "z" to T(" z ", " of "),
        "podkrok" to T("podkrok ", "sub-step "),
        "hotovo" to T("Hotovo", "Done"),
        "zpet" to T("← Zpět", "← Back"),
        "dokoncit" to T("Dokončit ✓", "Finish ✓"),
        "na_hotovo" to T("Hotovo →", "Done →"),
        "dal" to T("Pokračovat →", "Continue →"),
        "prehled" to T("Co je potřeba", "What you need"),
        "prehled_krok" to T("Před začátkem", "Before you start"),
        "prehled_uvod" to T(
            "Co si připravit – podle TV.",
            "What to get ready – by TV type."),
        "nepovinne" to T("nepovinné", "optional"),
        "zacit" to T("Začít →", "Start →"),
        "prehled_bok" to T("i", "i"),
        "tv_atv" to T("Android TV", "Android TV"),
        "tv_lg" to T("TV LG", "LG TV"),
        "tv_samsung" to T("TV Samsung", "Samsung TV"),
    )

    /**
     * The eight steps in display order. Step one's rule is makeCondition() with no arguments,
     * which is unrestricted, plus copy(beh = setOf("web")). kroky therefore drops step one
     * whenever the guide runs anywhere other than "web", but its substeps still feed texty and
     * webJs. The other steps are filtered only by their own kdy, such as ATV for showing subtitles
     * and PS for connecting.
     */
    val KROKY: List<Krok> = listOf(

        // ── 1. Začínáme ──────────────────────────────────────────────────────
        Krok("instalace", T("Začínáme", "Getting started"), listOf(
            Podkrok("volby",
                text("TV, nastavení a konzole", "TV, setup and console"),
                null, listOf(
                question("Jaká TV?", "Which TV?"),
                volby("v-tv", "tv",
                    option("atv",
                        text("📺 Android TV / Google TV", "📺 Android TV / Google TV"),
                        text("Sony, Philips, TCL, Chromecast, Shield…",
                             "Sony, Philips, TCL, Chromecast, Shield…")),
                    option("lg",
                        text("🟥 LG (webOS)", "🟥 LG (webOS)"),
                        text("potřebuje i telefon s Androidem", "also needs an Android phone")),
                    option("samsung",
                        text("🟦 Samsung (Tizen)", "🟦 Samsung (Tizen)"),
                        text("potřebuje i telefon s Androidem", "also needs an Android phone")),
                ),

                question("Čím nastavovat?", "What to set up with?"),
                volby("v-na", "na",
                    option("telefon",
                        variantText(
                            variant(ATV, "📱 Pomocník v telefonu s Androidem", "📱 Helper on an Android phone"),
                            variant(null, "📱 Telefon s Androidem", "📱 Android phone")),
                        variantText(
                            variant(ATV, "doporučeno – nic se neopisuje, číslo z PS5 načte kamera",
                                         "recommended – nothing to type, the camera reads the PS5 number"),
                            variant(null, "telefon čte titulky pro TV a provede nastavením",
                                         "the phone reads the subtitles for the TV and guides the setup"))),
                    option("ovladac", text("📺 Jen ovladač TV", "📺 TV remote only"),
                        text("bez telefonu – jen přihlášení k PS5 jednou přes čtvereček",
                             "no phone – only the PS5 sign-in once via a QR code"),
                        vypnuto = LGS),
                    option("jine", text("🌐 Web v prohlížeči", "🌐 Web in a browser"),
                        text("telefon, iPhone nebo počítač – nic se neinstaluje",
                             "a phone, iPhone or computer – nothing to install"),
                        vypnuto = LGS),
                ),
                note(
                    variantText(variant(null,
                        "Bez telefonu s Androidem jde zkušebně počítač: " +
                            "<a href=\"https://captions.example/stahnout/pc\">CyraNix pro Windows</a>.",
                        "Without an Android phone, a computer works too (experimental): " +
                            "<a href=\"https://captions.example/stahnout/pc\">CyraNix for Windows</a>.")),
                    LGS),

                question("Jaká konzole?", "Which console?"),
                volby("v-ko", "ko",
                    option("ps5", text("🎮 PlayStation 5", "🎮 PlayStation 5"),
                        text("potřebuje druhý účet PlayStation (zdarma)", "needs a second PlayStation account (free)")),
                    option("xbox", text("🟩 Xbox Series X|S", "🟩 Xbox Series X|S"),
                        text("stačí účet, kterým se hraje", "the account you play with is enough")),
                ),
                note("Víc konzolí nebo TV se přidá na konci.",
                     "More consoles or TVs are added at the end."),
            ), null, null),

            Podkrok("aplikace", N_DO_TELEFONU, where(TEL), listOf(
                qrCode("stahnout"),
                DO_TELEFONU_KROKY,
                note("V telefonu se ukáže <b>Přihlášení pro TV</b> – to je správně.",
                     "The phone shows <b>Sign-in for the TV</b> – that's right."),
            ), kdy = KAMERA, klip = Klip("mobil")),

            // ── Jak nahrát do TV (jen Android TV) ───────────────────────────────
            Podkrok("cesta", text("Jak nahrát do TV?", "How to install on the TV?"), null, listOf(
                paragraph("Stačí jednou – další verze se nahrají samy.",
                          "Only once – later versions install by themselves."),
                volby("v-in", "in",
                    option("telefon", text("📱 Z telefonu", "📱 From the phone"), variantText(
                        variant(KAMERA, "telefon ho nahraje přes Wi‑Fi", "the phone installs it over Wi‑Fi"),
                        variant(null, "potřebuje telefon s Androidem – jen na nahrání", "needs an Android phone – just for installing"))),
                    option("downloader", text("📥 Downloader", "📥 Downloader"),
                        text("jen ovladačem TV", "just the TV remote")),
                    option("usb", text("💾 USB flash disk", "💾 USB flash drive"),
                        text("soubor z počítače na flash disk", "a file from a computer on a flash drive")),
                ),
            ), kdy = ATV),

            Podkrok("aplikace", N_DO_TELEFONU, where(TEL), listOf(
                qrCode("stahnout"),
                DO_TELEFONU_KROKY,
                note("V telefonu se ukáže <b>Přihlášení pro TV</b> – to je správně.",
                     "The phone shows <b>Sign-in for the TV</b> – that's right."),
            ), kdy = makeCondition(tv = "atv", na = "ovladac,jine", cesta = "telefon"), klip = Klip("mobil")),

            // ── CyraNix do TV z telefonu ──────────────────────────────────────
            Podkrok("telefon", text("CyraNix do TV z telefonu", "CyraNix on the TV from the phone"), where(TEL_TV), listOf(
                orderedList(arrayOf(
                    variantWithCondition("V TV: Nastavení → Systém → Informace → 7× zmáčknout <b>Sestavení</b> (starší TV: Předvolby zařízení → Informace).",
                        "On the TV: Settings → System → About → press <b>Build</b> 7 times (older TVs: Device Preferences → About)."),
                    variantWithCondition("Zpět → <b>Pro vývojáře</b> → zapnout <b>Ladění USB</b> (Fire TV: Moje Fire TV → Možnosti pro vývojáře → <b>Ladění ADB</b>).",
                        "Back → <b>Developer options</b> → turn on <b>USB debugging</b> (Fire TV: My Fire TV → Developer Options → <b>ADB debugging</b>)."),
                    variantWithCondition("V telefonu dole zmáčknout <b>Nahrát CyraNix do Android TV</b> → <b>Nahrát do TV</b>.",
                        "On the phone, at the bottom, press <b>Install CyraNix on Android TV</b> → <b>Install on TV</b>."),
                    variantWithCondition("V TV u <b>Povolit ladění?</b> zaškrtnout <b>Vždy povolit</b> → <b>OK</b>.",
                        "On the TV, at <b>Allow debugging?</b>, tick <b>Always allow</b> → <b>OK</b>."),
                    variantWithCondition("CyraNix se v TV spustí a telefon sám pokračuje nastavením.",
                        "CyraNix starts on the TV and the phone continues with the setup by itself."),
                )),
                note("Telefon napíše „Tato TV chce párovací kód“? V 0.1 zvolit <b>Downloader</b>.",
                     "The phone says “This TV asks for a pairing code”? Choose <b>Downloader</b> in 0.1."),
                nextStep("Dál podle průvodce v telefonu.", "From here, follow the guide on the phone."),
            ), kdy = makeCondition(tv = "atv", cesta = "telefon"), klip = Klip("telefon")),

            // ── Downloader do TV ─────────────────────────────────────────────────
            Podkrok("downloader", text("Downloader do TV", "Downloader on the TV"), where(TV), listOf(
                orderedList(arrayOf(
                    variantWithCondition("Na ovladači <b>Domů</b> → <b>Google Play</b> (Google TV: Aplikace → Hledat).",
                        "Press <b>Home</b> → <b>Google Play</b> (Google TV: Apps → Search)."),
                    variantWithCondition("Najít <b>Downloader</b> od AFTVnews (oranžová ikona) → <b>Instalovat</b> → <b>Otevřít</b>.",
                        "Find <b>Downloader</b> by AFTVnews (orange icon) → <b>Install</b> → <b>Open</b>."),
                    variantWithCondition("Přístup k souborům → <b>Povolit</b>, novinky zavřít <b>OK</b>.",
                        "Access to files → <b>Allow</b>, close the news with <b>OK</b>."),
                )),
            ), kdy = makeCondition(tv = "atv", cesta = "downloader"), klip = Klip("downloader")),

            // ── Stažení ReCaptionu ───────────────────────────────────────────────
            Podkrok("stahnout", text("Stáhnout CyraNix", "Download CyraNix"), where(TV), listOf(
                orderedList(arrayOf(
                    variantWithCondition("V Downloaderu zvolit řádek s adresou.",
                        "In Downloader select the address field."),
                    variantWithCondition("Napsat <span class=\"kod\">8438934</span> → <b>Go</b>.",
                        "Type <span class=\"kod\">8438934</span> → <b>Go</b>."),
                    variantWithCondition("Počkat na stažení. Ukáže se stránka? Zvolit žluté <b>CyraNix.apk</b>.",
                        "Wait for the download. A page appears? Select the yellow <b>CyraNix.apk</b>."),
                )),
                note("Kód nejde? Napsat <b>captions.example/tv</b>.",
                     "Code not working? Type <b>captions.example/tv</b>."),
            ), kdy = makeCondition(tv = "atv", cesta = "downloader")),

            // ── Povolení instalace z Downloaderu ────────────────────────────────
            Podkrok("povolit", text("Povolit instalaci", "Allow installing"), where(TV), listOf(
                orderedList(arrayOf(
                    variantWithCondition("TV se zeptá → <b>Nastavení</b> → <b>Downloader</b> na <b>Povoleno</b> → Zpět.",
                        "The TV asks → <b>Settings</b> → set <b>Downloader</b> to <b>Allowed</b> → Back."),
                    variantWithCondition("Starší TV: Nastavení → Předvolby zařízení → Zabezpečení a omezení → <b>Neznámé zdroje</b> → zapnout Downloader.",
                        "Older TVs: Settings → Device Preferences → Security & restrictions → <b>Unknown sources</b> → turn on Downloader."),
                )),
                SESTAVENI,
            ), kdy = makeCondition(tv = "atv", cesta = "downloader"), klip = Klip("povolit")),

            // ── Instalace a spuštění ─────────────────────────────────────────────
            Podkrok("spustit", text("Nainstalovat a spustit", "Install and start"), where(TV), listOf(
                orderedList(arrayOf(
                    variantWithCondition("<b>Instalovat</b> (neukáže se? Stáhnout v Downloaderu znovu).",
                        "<b>Install</b> (doesn't appear? Download again in Downloader)."),
                    PLAY_PROTECT,
                    variantWithCondition("<b>Otevřít</b>.", "<b>Open</b>."),
                )),
                DAL_TV,
            ), kdy = makeCondition(tv = "atv", cesta = "downloader")),

            // ── Bez telefonu: CyraNix na USB flash disk ───────────────────────
            Podkrok("usb", text("Nahrát CyraNix na flash disk", "Copy CyraNix to a flash drive"),
                    where(T("💻 počítač / 📱 telefon", "💻 computer / 📱 phone")), listOf(
                orderedList(arrayOf(
                    variantWithCondition("$APK – stáhnout v počítači.",
                        "$APK – download it on a computer."),
                    variantWithCondition("Soubor <b>CyraNix.apk</b> zkopírovat na flash disk.",
                        "Copy the <b>CyraNix.apk</b> file to a flash drive."),
                    variantWithCondition("Flash disk zastrčit do TV.", "Plug the flash drive into the TV."),
                )),
            ), kdy = makeCondition(tv = "atv", cesta = "usb"), klip = Klip("usb")),
            Podkrok("soubor", text("Otevřít soubor v TV", "Open the file on the TV"), where(TV), listOf(
                orderedList(arrayOf(
                    variantWithCondition("V TV otevřít <b>Správce souborů</b> / <b>Files</b> (chybí? Z Google Play nainstalovat <b>File Commander</b>).",
                        "On the TV open <b>File manager</b> / <b>Files</b> (missing? Install <b>File Commander</b> from Google Play)."),
                    variantWithCondition("Otevřít flash disk → <b>CyraNix.apk</b>.",
                        "Open the flash drive → <b>CyraNix.apk</b>."),
                )),
            ), kdy = makeCondition(tv = "atv", cesta = "usb")),
            Podkrok("povolit", text("Povolit instalaci", "Allow installing"), where(TV), listOf(
                orderedList(arrayOf(
                    variantWithCondition("TV se zeptá → <b>Nastavení</b> → správce souborů na <b>Povoleno</b> → Zpět.",
                        "The TV asks → <b>Settings</b> → set the file manager to <b>Allowed</b> → Back."),
                    variantWithCondition("Starší TV: Nastavení → Předvolby zařízení → Zabezpečení a omezení → <b>Neznámé zdroje</b> → zapnout správce souborů.",
                        "Older TVs: Settings → Device Preferences → Security & restrictions → <b>Unknown sources</b> → turn on the file manager."),
                )),
                SESTAVENI,
            ), kdy = makeCondition(tv = "atv", cesta = "usb"), klip = Klip("povolit")),
            Podkrok("spustit", text("Nainstalovat a spustit", "Install and start"), where(TV), listOf(
                orderedList(arrayOf(
                    variantWithCondition("<b>Instalovat</b>.", "<b>Install</b>."),
                    PLAY_PROTECT,
                    variantWithCondition("<b>Otevřít</b>. Flash disk jde vyndat.", "<b>Open</b>. The flash drive can be removed."),
                )),
                DAL_TV,
            ), kdy = makeCondition(tv = "atv", cesta = "usb")),

            // ── Telefon jako čtečka pro LG/Samsung ──────────────────────────────
            Podkrok("ctecka", text("Telefon pro {tv}", "Phone for the {tv}"), where(TEL), listOf(
                orderedList(arrayOf(
                    variantWithCondition("V telefonu v <b>Přihlášení pro TV</b> zmáčknout <b>Číst pro TV</b>.",
                        "On the phone, in <b>Sign-in for the TV</b>, press <b>Read for the TV</b>."),
                    variantWithCondition("Otevře se průvodce – dál podle něj.",
                        "The guide opens – follow it from here."),
                )),
            ), kdy = LGS),
        ), kdy = makeCondition().copy(beh = setOf("web"))),

        // ── 2. Jazyky ────────────────────────────────────────────────────────
        Krok("jazyky", T("Jazyky", "Languages"), listOf(
            Podkrok("jazyky", text("Jazyky", "Languages"), KDE_APP, listOf(
                unorderedList(arrayOf(
                    variantWithCondition("<b>Jazyk aplikace</b> – nabídky ReCaptionu.",
                        "<b>App language</b> – CyraNix's menus."),
                    variantWithCondition("<b>Překládat z</b> – jazyk titulků ve hře (obvykle angličtina).",
                        "<b>Translate from</b> – the game's subtitle language (usually English)."),
                    variantWithCondition("<b>Jazyk překladu</b> – do čeho překládat.",
                        "<b>Translation language</b> – what to translate into."),
                )),
            ), klip = Klip(null), app = "langs"),
            Podkrok("nastaveni", text("Jak nastavit", "How to set up"), variantText(
                V(makeCondition(na = "ovladac"), TV),
                V(KAMERA, TEL_TV),
                variant(null, "📺 TV + 🌐 prohlížeč", "📺 TV + 🌐 browser")), listOf(
                orderedList(arrayOf(
                    variantWithCondition("Nechat <b>📺 Jen ovladač TV</b> → <b>Pokračovat</b>.",
                        "Keep <b>📺 TV remote only</b> → <b>Continue</b>."),
                ), kdy = makeCondition(na = "ovladac", cesta = "downloader,usb")),
                orderedList(arrayOf(
                    variantWithCondition("Zvolit <b>📱 Pomocník v telefonu s Androidem</b>.",
                        "Choose <b>📱 Helper on an Android phone</b>."),
                    variantWithCondition("Čtvereček v TV naskenovat telefonem.",
                        "Scan the QR code on the TV with the phone."),
                    variantWithCondition("Zvolit <b>V aplikaci CyraNix (Android)</b>.",
                        "Choose <b>In the CyraNix app (Android)</b>."),
                    variantWithCondition("Účet, PS5 a DeepL nastavit v telefonu.",
                        "Set up the account, PS5 and DeepL on the phone."),
                    variantWithCondition("V TV zmáčknout <b>Pokračovat na TV</b>.",
                        "On the TV press <b>Continue on the TV</b>."),
                ), kdy = makeCondition(na = "telefon", cesta = "downloader,usb")),
                orderedList(arrayOf(
                    variantWithCondition("Telefon je s TV už spojený – v TV je předvybraný <b>📱 Pomocník v telefonu</b>.",
                        "The phone is already connected to the TV – <b>📱 Helper on an Android phone</b> is preselected on the TV."),
                    variantWithCondition("Kroky jdou v telefonu i v TV – pokračovat jde na kterémkoli z nich.",
                        "The steps follow on the phone and the TV – continue on either one."),
                ), kdy = makeCondition(cesta = "telefon")),
                note("Raději ovladačem? V TV zvolit <b>📺 Jen ovladač TV</b> – telefon zůstane připojený a ukazuje stejný krok.",
                     "Prefer the remote? On the TV choose <b>📺 TV remote only</b> – the phone stays connected and shows the same step.",
                     makeCondition(na = "ovladac,jine", cesta = "telefon")),
                orderedList(arrayOf(
                    variantWithCondition("Zvolit <b>🌐 Web v prohlížeči</b>.", "Choose <b>🌐 Web in a browser</b>."),
                    variantWithCondition("Čtvereček v TV naskenovat telefonem nebo iPhonem – v počítači napsat adresu pod ním.",
                        "Scan the QR code on the TV with a phone or iPhone – on a computer type the address below it."),
                    variantWithCondition("Zvolit <b>Pokračovat v prohlížeči</b>.", "Choose <b>Continue in the browser</b>."),
                    variantWithCondition("Účet, PS5 a DeepL nastavit na stránce.",
                        "Set up the account, PS5 and DeepL on the page."),
                    variantWithCondition("V TV zmáčknout <b>Pokračovat na TV</b>.",
                        "On the TV press <b>Continue on the TV</b>."),
                ), kdy = makeCondition(na = "jine", cesta = "downloader,usb")),
            ), kdy = ATV),
        )),

        // ── 3. Zařízení ──────────────────────────────────────────────────────
        // LG: účet, Developer Mode, Key Server, nahrání; Samsung: Developer mode, Apps2Samsung.
        Krok("zarizeni", T("Zařízení a TV", "Device and TV"), listOf(
            Podkrok("zarizeni", text("Zařízení", "Device"), KDE_APP, listOf(
                paragraph(variantText(
                    variant(LGS, "Zvolit <b>Telefon nebo tablet</b> → <b>Pokračovat</b>.", "Choose <b>Phone or tablet</b> → <b>Continue</b>."),
                    variant(null, "Zvolit <b>Android TV nebo box</b> → <b>Pokračovat</b>.", "Choose <b>Android TV or box</b> → <b>Continue</b>."))),
            ), klip = null, app = "device"),
            Podkrok("ucet", text("Účet LG pro vývojáře", "LG developer account"), where(WEB), listOf(
                orderedList(arrayOf(
                    variantWithCondition("Otevřít <a href=\"https://webostv.developer.lge.com/\" target=\"_blank\" rel=\"noopener\">webostv.developer.lge.com</a> → <b>Sign In</b> → <b>Create Account</b>.",
                        "Open <a href=\"https://webostv.developer.lge.com/\" target=\"_blank\" rel=\"noopener\">webostv.developer.lge.com</a> → <b>Sign In</b> → <b>Create Account</b>."),
                    variantWithCondition("Vyplnit e-mail a heslo (zdarma) – poznamenat si je.",
                        "Enter an e-mail and password (free) – note them down."),
                )),
                note("Jeden účet LG = vývojářský režim na jedné TV.",
                     "One LG account = Developer Mode on one TV."),
            ), kdy = makeCondition(tv = "lg"), klip = null),
            Podkrok("dev", text("Vývojářský režim v TV", "Developer Mode on the TV"), where(TV), listOf(
                orderedList(arrayOf(
                    variantWithCondition("V TV: <b>Domů</b> → <b>LG Content Store</b> (novější TV: <b>Apps</b>).",
                        "On the TV: <b>Home</b> → <b>LG Content Store</b> (newer TVs: <b>Apps</b>)."),
                    variantWithCondition("Najít <b>Developer Mode</b> → <b>Instalovat</b> → <b>Otevřít</b>.",
                        "Find <b>Developer Mode</b> → <b>Install</b> → <b>Open</b>."),
                    variantWithCondition("Přihlásit se účtem LG.", "Sign in with the LG account."),
                    variantWithCondition("Zapnout <b>Dev Mode Status</b> → potvrdit restart.",
                        "Turn on <b>Dev Mode Status</b> → confirm the restart."),
                )),
            ), kdy = makeCondition(tv = "lg"), klip = Klip("dev")),
            Podkrok("key", text("Key Server", "Key Server"), where(TV), listOf(
                orderedList(arrayOf(
                    variantWithCondition("Po restartu znovu otevřít <b>Developer Mode</b>.",
                        "After the restart open <b>Developer Mode</b> again."),
                    variantWithCondition("Zapnout <b>Key Server</b>.", "Turn on <b>Key Server</b>."),
                    variantWithCondition("Obrazovku nechat otevřenou (je na ní <b>IP</b> a <b>Passphrase</b>).",
                        "Keep the screen open (it shows the <b>IP</b> and <b>Passphrase</b>)."),
                )),
                note("Režim po čase vyprší – v Developer Mode zmáčknout <b>Extend</b>.",
                     "The mode expires after a while – press <b>Extend</b> in Developer Mode."),
            ), kdy = makeCondition(tv = "lg"), klip = Klip("key")),
            Podkrok("nahrat", text("Nahrát CyraNix do TV LG", "Install CyraNix on the LG TV"), where(TEL_TV), listOf(
                orderedList(arrayOf(
                    variantWithCondition("V telefonu v kroku Televize zvolit <b>LG</b> → <b>Nahrát CyraNix do TV LG</b>.",
                        "On the phone, in the TV step, choose <b>LG</b> → <b>Install CyraNix on LG TV</b>."),
                    variantWithCondition("IP a Passphrase načíst kamerou (📷) nebo opsat.",
                        "Read the IP and Passphrase with the camera (📷) or type them in."),
                    variantWithCondition("<b>Nahrát do TV</b>.", "<b>Install on TV</b>."),
                )),
            ), kdy = makeCondition(tv = "lg"), klip = Klip(null)),
            // Samsung (Tizen): vývojářský režim v TV, Host PC IP = adresa telefonu.
            Podkrok("dev", text("Vývojářský režim v TV", "Developer mode on the TV"), where(TV), listOf(
                orderedList(arrayOf(
                    variantWithCondition("V TV: <b>Domů</b> → <b>Aplikace</b> → na ovladači zadat <b>1 2 3 4 5</b>.",
                        "On the TV: <b>Home</b> → <b>Apps</b> → enter <b>1 2 3 4 5</b> on the remote."),
                    variantWithCondition("<b>Developer mode</b> → <b>On</b>.",
                        "<b>Developer mode</b> → <b>On</b>."),
                    variantWithCondition("Do <b>Host PC IP</b> napsat adresu telefonu (CyraNix v telefonu ji ukazuje v řádku <b>Host PC IP</b>) → <b>OK</b>.",
                        "In <b>Host PC IP</b> enter the phone's address (CyraNix on the phone shows it in the <b>Host PC IP</b> row) → <b>OK</b>."),
                    variantWithCondition("TV restartovat: podržet vypínač, dokud TV nezhasne a znovu nenaběhne.",
                        "Restart the TV: hold the power button until the TV turns off and back on."),
                )),
            ), kdy = makeCondition(tv = "samsung"), klip = Klip("dev")),
            Podkrok("apps", text("Apps2Samsung do telefonu", "Apps2Samsung on the phone"), where(TEL), listOf(
                qrCode("apps2samsung"),
                orderedList(arrayOf(
                    variantWithCondition("<a class=\"stahnout\" href=\"https://github.com/Apps2Samsung/Apps2Samsung/releases/latest\" target=\"_blank\" rel=\"noopener\">⬇ Apps2Samsung</a> – stáhnout soubor <code>…-android.apk</code>.",
                        "<a class=\"stahnout\" href=\"https://github.com/Apps2Samsung/Apps2Samsung/releases/latest\" target=\"_blank\" rel=\"noopener\">⬇ Apps2Samsung</a> – download the <code>…-android.apk</code> file."),
                    variantWithCondition("Nainstalovat stejně jako CyraNix.",
                        "Install it the same way as CyraNix."),
                )),
            ), kdy = makeCondition(tv = "samsung"), klip = Klip("apps")),
            Podkrok("nahrat", text("Nahrát CyraNix do TV Samsung", "Install CyraNix on the Samsung TV"), where(TEL), listOf(
                orderedList(arrayOf(
                    variantWithCondition("V telefonu v kroku Televize zvolit <b>Samsung</b> → <b>Nahrát CyraNix do TV Samsung</b>.",
                        "On the phone, in the TV step, choose <b>Samsung</b> → <b>Install CyraNix on Samsung TV</b>."),
                    variantWithCondition("Zmáčknout <b>Přidat CyraNix do Apps2Samsungu</b> → v Apps2Samsungu potvrdit.",
                        "Press <b>Add CyraNix to Apps2Samsung</b> → confirm in Apps2Samsung."),
                )),
            ), kdy = makeCondition(tv = "samsung"), klip = Klip(null)),
            Podkrok("instalace", text("Nainstalovat v Apps2Samsungu", "Install in Apps2Samsung"), where(TEL_TV), listOf(
                orderedList(arrayOf(
                    variantWithCondition("V Apps2Samsungu vybrat TV → u ReCaptionu <b>Install</b>.",
                        "In Apps2Samsung pick the TV → <b>Install</b> next to CyraNix."),
                    variantWithCondition("Napoprvé se přihlásit účtem Samsung (zdarma).",
                        "The first time, sign in with a Samsung account (free)."),
                    variantWithCondition("V TV spustit CyraNix.", "Start CyraNix on the TV."),
                )),
                note("Nová verze: v Apps2Samsungu <b>Update</b>.",
                     "New version: <b>Update</b> in Apps2Samsung."),
            ), kdy = makeCondition(tv = "samsung")),
        )),

        // ── 4. Konzole ───────────────────────────────────────────────────────
        Krok("konzole", T("Konzole", "Console"), listOf(
            Podkrok("konzole", text("Konzole", "Console"), KDE_APP, listOf(
                paragraph(variantText(
                    variant(XBOX, "Zvolit <b>Xbox</b> → <b>Pokračovat</b>.", "Choose <b>Xbox</b> → <b>Continue</b>."),
                    variant(null, "Zvolit <b>PlayStation 5</b> → <b>Pokračovat</b>.", "Choose <b>PlayStation 5</b> → <b>Continue</b>."))),
            ), klip = Klip(null, PS), app = "console"),
            // QR má pro každý jazyk vlastní jméno.
            Podkrok("psn", text("🔵 Účet pro CyraNix", "🔵 Account for CyraNix"), where(WEB), listOf(
                Blok("qr", text = text("psn-cs", "psn-en")),
                paragraph("CyraNix potřebuje vlastní 🔵 účet. Na 🟢 svém účtu se hraje dál.",
                          "CyraNix needs its own 🔵 account. You keep playing on your 🟢 account."),
                orderedList(arrayOf(
                    variantWithCondition("<a class=\"stahnout\" href=\"https://www.playstation.com/cs-cz/support/account/create-account-for-psn/\" target=\"_blank\" rel=\"noopener\">Založit účet PlayStation</a>",
                        "<a class=\"stahnout\" href=\"https://www.playstation.com/en-gb/support/account/create-account-for-psn/\" target=\"_blank\" rel=\"noopener\">Create a PlayStation account</a>"),
                    variantWithCondition("Jiný e-mail než u 🟢 herního účtu → potvrdit v e-mailu.",
                        "A different e-mail than the 🟢 gaming account → confirm it in the e-mail."),
                    variantWithCondition("Datum narození dospělého.", "An adult's date of birth."),
                )),
                note("PlayStation Plus není potřeba.", "No PlayStation Plus needed."),
            ), PS, Klip("psn")),

            // ── Uživatel 🔵 na PS5 ──────────────────────────────────────────────
            Podkrok("uzivatel", text("🔵 Uživatel na PS5", "🔵 User on the PS5"), where(PS5), listOf(
                orderedList(arrayOf(
                    variantWithCondition("Na PS5 vpravo nahoře <b>ikona profilu</b> → <b>Přepnout uživatele</b>.",
                        "On the PS5, the <b>profile icon</b> at the top right → <b>Switch User</b>."),
                    variantWithCondition("<b>Přidat uživatele</b> → <b>Přidat uživatele do tohoto systému PS5</b> → <b>Začít</b>.",
                        "<b>Add User</b> → <b>Add User to This PS5</b> → <b>Get Started</b>."),
                    variantWithCondition("Přihlásit se 🔵 účtem (QR kódem nebo e-mailem).",
                        "Sign in with the 🔵 account (QR code or e-mail)."),
                    variantWithCondition("Zapamatovat si jméno 🔵 uživatele.",
                        "Remember the 🔵 user's name."),
                )),
            ), PS),

            // ── Remote Play na PS5 ───────────────────────────────────────────────
            Podkrok("rp", text("Remote Play na PS5", "Remote Play on the PS5"), where(PS5), listOf(
                orderedList(arrayOf(
                    variantWithCondition("Na PS5 přepnout na <b>🔵 uživatele</b>.", "On the PS5 switch to the <b>🔵 user</b>."),
                    variantWithCondition("Nastavení → Systém → Aplikace Remote Play → zapnout <b>Povolit aplikaci Remote Play</b>.",
                        "Settings → System → Remote Play → turn on <b>Enable Remote Play</b>."),
                    variantWithCondition("Tamtéž zapnout <b>Skrýt stav připojení aplikace Remote Play</b> – u 🔵 i u 🟢 uživatele.",
                        "In the same place turn on <b>Hide Remote Play Connection Status Pop-Up</b> – for both the 🔵 and the 🟢 user."),
                )),
                note("<b>Spárovat zařízení</b> zatím ne – až v kroku Připojení.",
                     "Don't use <b>Pair Device</b> yet – that's in the Connecting step."),
            ), PS),

            // ── Xbox: účet a vzdálené funkce ─────────────────────────────────────
            Podkrok("xbox", text("Xbox a účet Microsoft", "Xbox and Microsoft account"),
                    where(T("🎮 Xbox + 📱 telefon", "🎮 Xbox + 📱 phone")), listOf(
                orderedList(arrayOf(
                    variantWithCondition("Na Xboxu: Nastavení → Zařízení a připojení → Vzdálené funkce → zapnout <b>Povolit vzdálené funkce</b>.",
                        "On the Xbox: Settings → Devices & connections → Remote features → turn on <b>Enable remote features</b>."),
                    variantWithCondition("Nastavení → Obecné → Režim napájení → <b>Spánek</b>.",
                        "Settings → General → Power mode → <b>Sleep</b>."),
                    variantWithCondition("V ReCaptionu zmáčknout <b>Přihlásit účet Microsoft</b> – ukáže se kód.",
                        "In CyraNix press <b>Sign in with a Microsoft account</b> – a code appears."),
                    variantWithCondition("V telefonu nebo počítači otevřít <a href=\"https://www.microsoft.com/link\" target=\"_blank\" rel=\"noopener\">microsoft.com/link</a> → zadat kód → přihlásit se účtem, kterým se hraje.",
                        "On a phone or computer open <a href=\"https://www.microsoft.com/link\" target=\"_blank\" rel=\"noopener\">microsoft.com/link</a> → enter the code → sign in with the account you play with."),
                    variantWithCondition("Vybrat svůj Xbox.", "Pick your Xbox."),
                )),
            ), XBOX, Klip(null)),
        )),

        // ── 5. Překlad ───────────────────────────────────────────────────────
        Krok("preklad", T("Překlad", "Translation"), listOf(
            Podkrok("preklad", text("Překlad", "Translation"), KDE_APP, listOf(
                orderedList(arrayOf(
                    variantWithCondition("Zmáčknout <b>Stáhnout</b> (jazykový balíček, jen jednou).",
                        "Press <b>Download</b> (the language pack, only once)."),
                    variant(JEN_WEB,
                        "<b>DeepL</b> – přesnější online překlad, zdarma s vlastním klíčem:",
                        "<b>DeepL</b> – a more accurate online translation, free with your own key:"),
                )),
                volby("v-dl", "dl",
                    option("ne", text("Stačí offline překlad", "Offline translation is enough"),
                        text("zmáčknout <b>Přeskočit – zůstat u offline překladu</b>",
                             "press <b>Skip – stay with offline translation</b>")),
                    option("ano", text("Chci i DeepL", "I want DeepL too"),
                        text("účet a klíč v dalších podkrocích", "account and key in the next sub-steps")),
                ),
            ), klip = Klip(null), app = "lang"),
            Podkrok("ucet", text("DeepL – účet", "DeepL – account"), where(WEB), listOf(
                qrCode("deepl"),
                orderedList(arrayOf(
                    variantWithCondition("<a class=\"stahnout\" href=\"https://www.deepl.com/pro#api\" target=\"_blank\" rel=\"noopener\">DeepL – záložka API</a> → u <b>Developer</b> zmáčknout <b>Sign up for free</b>.",
                        "<a class=\"stahnout\" href=\"https://www.deepl.com/pro#api\" target=\"_blank\" rel=\"noopener\">DeepL – API tab</a> → on <b>Developer</b> press <b>Sign up for free</b>."),
                    variantWithCondition("Vyplnit e-mail a heslo, plán nechat <b>Developer</b> → potvrdit e-mail.",
                        "Enter an e-mail and password, keep the <b>Developer</b> plan → confirm the e-mail."),
                    variantWithCondition("Už je účet DeepL? Přihlásit se a zmáčknout totéž tlačítko.",
                        "Already have a DeepL account? Sign in and press the same button."),
                )),
                note("Zdarma 1 000 000 znaků. Visí to na „Security check“? Vypnout VPN nebo blokování reklam.",
                     "Free for 1,000,000 characters. Stuck on “Security check”? Turn off VPN or ad blocking."),
            ), makeCondition(dl = "ano"), Klip("ucet")),
            Podkrok("klic", text("DeepL – klíč", "DeepL – key"), Text(listOf(
                V(WEBEM, WEB),
                V(null, TEL_TV),
            )), listOf(
                orderedList(arrayOf(
                    variantWithCondition("Čtvereček v TV naskenovat telefonem.",
                        "Scan the QR code on the TV with a phone.", kdy = makeCondition(ko = null, na = "ovladac")),
                    variantWithCondition("Otevřít <a href=\"https://www.deepl.com/your-account/keys\" target=\"_blank\" rel=\"noopener\">stránku s klíči</a>.",
                        "Open <a href=\"https://www.deepl.com/your-account/keys\" target=\"_blank\" rel=\"noopener\">the keys page</a>."),
                    variantWithCondition("U klíče zmáčknout <b>ikonu kopírování</b> (žádný není? <b>Create key</b>).",
                        "Press the <b>copy icon</b> next to the key (none there? <b>Create key</b>)."),
                    variantWithCondition("V ReCaptionu podržet prst v políčku → <b>Vložit</b>.",
                        "In CyraNix long-press the field → <b>Paste</b>.", kdy = LGS),
                    variantWithCondition("Na stránce CyraNix podržet prst v políčku → <b>Vložit</b> → <b>Odeslat do TV</b>.",
                        "On the CyraNix page long-press the field → <b>Paste</b> → <b>Send to TV</b>.", kdy = ATV),
                    variantWithCondition("Hotovo, když svítí <b>✔ DeepL je nastavený</b>.",
                        "Done when <b>✔ DeepL is set up</b> shows."),
                )),
            ), makeCondition(dl = "ano"), Klip("klic")),
        )),

        // ── 6. Zobrazení titulků (jen Android TV) ────────────────────────────
        Krok("zobrazeni", T("Zobrazení titulků", "Showing subtitles"), listOf(
            Podkrok("zobrazeni", text("Zobrazení titulků", "Showing subtitles"), where(TEL),
                listOf(paragraph("Jen zmáčknout <b>Pokračovat</b>.", "Just press <b>Continue</b>.")),
                kdy = LGS),
            Podkrok("povolit", text("Povolit v Usnadnění", "Allow in Accessibility"), where(TV), listOf(
                orderedList(arrayOf(
                    variantWithCondition("Zmáčknout <b>Otevřít nastavení TV</b>.", "Press <b>Open TV settings</b>."),
                    variantWithCondition("Dole zvolit <b>CyraNix</b> → zapnout → <b>OK</b>.",
                        "At the bottom choose <b>CyraNix</b> → turn on → <b>OK</b>."),
                    variantWithCondition("Zmáčknout <b>Zpět</b> – průvodce pokračuje sám.",
                        "Press <b>Back</b> – the guide continues by itself."),
                )),
                note("Titulky po aktualizaci nejdou? V Usnadnění CyraNix vypnout a zapnout.",
                     "Subtitles not showing after an update? Turn CyraNix off and on in Accessibility."),
            ), kdy = ATV, klip = Klip(null), app = "perm"),
        ), kdy = ATV),

        // ── 7. Připojení (jen PS5) ───────────────────────────────────────────
        Krok("pripojeni", T("Připojení", "Connecting"), listOf(
            Podkrok("xbox", text("Xbox připojen", "Xbox connected"), KDE_APP, listOf(
                paragraph("Není co párovat – zmáčknout <b>Pokračovat</b>.",
                          "Nothing to pair – press <b>Continue</b>."),
            ), kdy = XBOX),
            Podkrok("najit", text("Najít PlayStation", "Find the PlayStation"), where(PS5), listOf(
                orderedList(arrayOf(
                    variantWithCondition("Zapnout PS5 – stejná Wi‑Fi nebo kabel do stejného routeru.",
                        "Turn on the PS5 – same Wi‑Fi or a cable to the same router."),
                    // 📷 jen při nastavování telefonem; jinak opsat
                    variantWithCondition("PS5 se najde sama. Nenajde? Na PS5: Nastavení → Síť → Stav připojení → <b>Adresa IPv4</b> → opsat nebo načíst kamerou 📷.",
                        "The PS5 is found by itself. Not found? On the PS5: Settings → Network → Connection Status → <b>IPv4 Address</b> → type it in or read it with the camera 📷.",
                        kdy = KAMERA),
                    variantWithCondition("PS5 se najde sama. Nenajde? Na PS5: Nastavení → Síť → Stav připojení → <b>Adresa IPv4</b> → opsat.",
                        "The PS5 is found by itself. Not found? On the PS5: Settings → Network → Connection Status → <b>IPv4 Address</b> → type it in.",
                        kdy = makeCondition(na = "ovladac,jine")),
                )),
                note("Video ukazuje celé připojení.", "The video shows the whole connection.",
                     kdy = makeCondition(klip = true)),
            ), PS, Klip(null)),
            Podkrok("ucet", text("🔵 Účet pro CyraNix", "🔵 Account for CyraNix"), Text(APP_PAR), listOf(
                paragraph("Zmáčknout <b>Použít účet 🔵 JMÉNO</b>, nebo <b>Přihlásit se účtem</b> – vždy 🔵 účtem, ne herním.",
                          "Press <b>Use account 🔵 NAME</b>, or <b>Sign in with the account</b> – always the 🔵 account, not the gaming one."),
            ), PS, Klip("ucet")),
            Podkrok("prihlaseni", text("Přihlášení", "Sign-in"), Text(listOf(V(KAMERA, TEL), V(null, WEB))), listOf(
                orderedList(arrayOf(
                    variantWithCondition("Zadat e-mail a heslo 🔵 účtu.", "Enter the 🔵 account's e-mail and password."),
                    variantWithCondition("Hotovo, když svítí <b>Ověřený účet: 🔵 JMÉNO</b>.",
                        "Done when <b>Verified account: 🔵 NAME</b> shows."),
                ), kdy = KAMERA),
                orderedList(arrayOf(
                    variantWithCondition("Čtvereček v TV naskenovat telefonem (nebo adresu otevřít v počítači) → <b>Přihlásit se u PlayStation</b>.",
                        "Scan the QR code on the TV with a phone (or open the address on a computer) → <b>Sign in to PlayStation</b>."),
                    variantWithCondition("Zadat e-mail a heslo 🔵 účtu.", "Enter the 🔵 account's e-mail and password."),
                    variantWithCondition("Na bílé stránce „redirect“ klepnout na adresu nahoře → <b>Kopírovat</b>.",
                        "On the white “redirect” page tap the address at the top → <b>Copy</b>."),
                    variantWithCondition("Zpět na kartu CyraNix → <b>Vložit</b>.", "Back to the CyraNix tab → <b>Paste</b>."),
                    variantWithCondition("Hotovo, když svítí <b>Ověřený účet: 🔵 JMÉNO</b>.",
                        "Done when <b>Verified account: 🔵 NAME</b> shows."),
                ), kdy = makeCondition(ko = null, na = "ovladac,jine")),
                note("Svítí jméno 🟢 herního účtu? <b>Přihlásit jiný účet</b> a stránku otevřít v anonymním okně.",
                     "Shows the 🟢 gaming account's name? <b>Sign in another account</b> and open the page in a private window.",
                     kdy = makeCondition(na = "ovladac,jine")),
            ), PS, Klip("prihlaseni")),
            Podkrok("rp", text("Remote Play na PS5", "Remote Play on the PS5"), where(PS5), listOf(
                orderedList(arrayOf(
                    variantWithCondition("Na PS5 přepnout na <b>🔵 uživatele</b>.", "On the PS5 switch to the <b>🔵 user</b>."),
                    variantWithCondition("Zkontrolovat, že je zapnuté <b>Povolit aplikaci Remote Play</b>.",
                        "Check that <b>Enable Remote Play</b> is on."),
                )),
            ), PS, Klip("rp")),
            Podkrok("cislo", text("Číslo z PS5", "Number from the PS5"),
                    Text(APP_PAR.map { V(it.kdy, T("🎮 PS5 → ${it.t.cs}", "🎮 PS5 → ${it.t.en}")) }), listOf(
                orderedList(arrayOf(
                    variantWithCondition("Na PS5 pod 🔵: Nastavení → Systém → Aplikace Remote Play → <b>Spárovat zařízení</b>.",
                        "On the PS5 under 🔵: Settings → System → Remote Play → <b>Pair Device</b>."),
                    variantWithCondition("Osmimístné číslo opsat nebo načíst kamerou 📷.",
                        "Type in the eight-digit number or read it with the camera 📷.", kdy = KAMERA),
                    variantWithCondition("Osmimístné číslo opsat.", "Type in the eight-digit number.",
                        kdy = makeCondition(na = "ovladac,jine")),
                    variantWithCondition("Hotovo, když svítí <b>Spárováno</b>.", "Done when <b>Paired</b> shows."),
                )),
                note("Chyba <b>CE‑110032‑7</b>? Na PS5 přepnout na uživatele, kterého ukazuje CyraNix, a vyvolat nové číslo.",
                     "Error <b>CE‑110032‑7</b>? Switch the PS5 to the user CyraNix shows and get a new number."),
            ), PS, Klip("cislo")),
        ), kdy = PS),

        // ── 8. Hotovo ────────────────────────────────────────────────────────
        Krok("hotovo", T("Hotovo", "Done"), listOf(
            Podkrok("hrat", text("Hrát", "Play"), variantText(
                variant(makeCondition(tv = "lg,samsung", ko = "xbox"),
                        "🎮 Xbox + 📱 telefon + 📺 TV", "🎮 Xbox + 📱 phone + 📺 TV"),
                variant(XBOX, "🎮 Xbox + 📺 TV", "🎮 Xbox + 📺 TV"),
                variant(LGS, "🎮 PS5 + 📱 telefon + 📺 TV", "🎮 PS5 + 📱 phone + 📺 TV"),
                variant(null, "🎮 PS5 + 📺 TV", "🎮 PS5 + 📺 TV")), listOf(
                orderedList(arrayOf(
                    variantWithCondition("Na PS5 přepnout zpět na 🟢 <b>herní účet</b>.", "On the PS5 switch back to the 🟢 <b>gaming account</b>.", kdy = PS),
                    variantWithCondition("V TV spustit <b>CyraNix</b> → vybrat HDMI s konzolí.",
                        "On the TV start <b>CyraNix</b> → pick the HDMI input with the console.", kdy = LGS),
                    variantWithCondition("V telefonu zmáčknout <b>▶</b> (Spustit).", "On the phone press <b>▶</b> (Start).", kdy = LGS),
                    variantWithCondition("V ReCaptionu zmáčknout <b>▶</b> (Spustit) → <b>Zpět do hry</b>.",
                        "In CyraNix press <b>▶</b> (Start) → <b>Back to game</b>.", kdy = ATV),
                    variantWithCondition("Ve hře zapnout <b>anglické titulky</b> (GTA VI i pozadí: Settings → UI → Subtitles &amp; Captions → Background).",
                        "Turn on <b>English subtitles</b> in the game (GTA VI also the background: Settings → UI → Subtitles &amp; Captions → Background)."),
                )),
                paragraph(variantText(
                    variant(LGS, "Vzhled titulků při hře: <b>OK</b> na ovladači TV.",
                                 "Subtitle look while playing: <b>OK</b> on the TV remote."),
                    variant(null, "Vzhled titulků: stránka <b>Titulky</b> v ReCaptionu.",
                                   "Subtitle look: the <b>Subtitles</b> page in CyraNix."))),
                note("Něco nejde? ⚙ Nastavení → Obecné → <b>Poslat vývojáři</b>.",
                     "Something not working? ⚙ Settings → General → <b>Send to developer</b>."),
            ), klip = Klip("hrat"), app = "done"),
            Podkrok("telefon", text("Telefon při hraní", "The phone while playing"), where(TEL), listOf(
                unorderedList(arrayOf(
                    variantWithCondition("Telefon na nabíječce, stejná Wi‑Fi jako PS5 a TV.",
                        "Phone on the charger, same Wi‑Fi as the PS5 and TV."),
                    variantWithCondition("Zapnout ⚙ Nastavení → Obecné → <b>Nezhasínat displej telefonu</b> (se zhasnutým čte pomalu).",
                        "Turn on ⚙ Settings → General → <b>Keep phone screen on</b> (with it off, reading is slow)."),
                    variantWithCondition("Když se zeptá na běh na pozadí → <b>Povolit</b>.",
                        "When asked about background use → <b>Allow</b>."),
                )),
            ), LGS),
            Podkrok("vic", text("Víc TV nebo konzolí", "More TVs or consoles"), KDE_APP, listOf(
                unorderedList(arrayOf(
                    variantWithCondition("<b>Další PS5</b>: Konzole → <b>Spárovat další PS5</b>.",
                        "<b>Another PS5</b>: Console → <b>Pair another PS5</b>."),
                    variantWithCondition("<b>PS5 i Xbox</b>: ⚙ Nastavení → Obecné → <b>Konzole</b>.",
                        "<b>PS5 and Xbox</b>: ⚙ Settings → General → <b>Console</b>."),
                    variantWithCondition("<b>Dvě TV LG / Samsung</b>: stačí jeden telefon.",
                        "<b>Two LG / Samsung TVs</b>: one phone is enough."),
                    variantWithCondition("<b>Dvě Android TV</b>: CyraNix do každé.",
                        "<b>Two Android TVs</b>: CyraNix on each."),
                )),
            )),
        )),
    )

    // Hodnoty voleb průvodce podle klíče.
    val VOLBY: Map<String, List<String>> = linkedMapOf(
        "tv" to listOf("atv", "lg", "samsung"),
        "na" to listOf("telefon", "ovladac", "jine"),
        "ko" to listOf("ps5", "xbox"),
        "dl" to listOf("ne", "ano"),
        "in" to listOf("telefon", "downloader", "usb"),
    )

    // ── Výklady ───────────────────────────────────────────────────────────────

    /** Podkroky kroku, které platí pro daný stav. */
    fun podkroky(krok: Krok, s: Stav): List<Podkrok> =
        krok.podkroky.filter { it.kdy?.plati(s) ?: true }

    /** Jeden stav je kombinace pěti voleb a místa běhu. */
    data class Stav(
        val tv: String, val na: String, val ko: String, val dl: String, val cesta: String,
        /** Kde průvodce běží. */
        val beh: String = "web",
    ) {
        /** Mimo Android TV se nastavuje vždy telefonem. */
        fun normal(): Stav =
            if (tv != "atv") copy(na = "telefon") else this
    }

    /** Všechny různé stavy ze všech kombinací voleb. */
    fun stavy(beh: String = "web"): List<Stav> =
        VOLBY.getValue("tv").flatMap { tv ->
        VOLBY.getValue("na").flatMap { na ->
        VOLBY.getValue("ko").flatMap { ko ->
        VOLBY.getValue("dl").flatMap { dl ->
        VOLBY.getValue("in").map { cesta ->
            Stav(tv, na, ko, dl, cesta, beh).normal()
        }}}}}.distinct()

    /**
     * Filters by each step's own kdy only, and a null kdy keeps the step. Substeps are filtered
     * separately by podkroky.
     */
    fun kroky(s: Stav): List<Krok> = KROKY.filter { it.kdy?.plati(s) ?: true }

    /** Všechny texty průvodce (jména QR kódů ne). */
    fun texty(): List<T> {
        // Collects every reader-facing T in a fixed order: UI, overview headers, overview rows,
        // then the steps.
        val vsechny = mutableListOf<T>()
        // UI values come in the linked map's insertion order.
        vsechny += UI.values
        vsechny += PREHLED_SLOUPCE
        // Each overview row adds its name and then every item of every cell. KONZOLE_POTREBA fills
        // two cells, so its three items appear twice; the list keeps duplicates.
        PREHLED.forEach { vsechny += it.nazev; it.bunky.forEach { b -> b.forEach { vsechny += it.t } } }
        // Steps are walked in full, without applying any Kdy, so texts for every state are
        // included.
        KROKY.forEach { krok ->
            vsechny += krok.nazev
            // For each substep: every title variant, every place variant, then the blocks in
            // order.
            krok.podkroky.forEach { p ->
                p.nazev.varianty.forEach { vsechny += it.t }
                // kde may be null, and then nothing is added for the place.
                p.kde?.varianty?.forEach { vsechny += it.t }
                // Every block contributes its text variants, list items and option texts.
                p.bloky.forEach { b ->
                    if (b.typ != "qr") b.text?.varianty?.forEach { vsechny += it.t }
                    // Each list item's T is added whatever its condition.
                    b.polozky.forEach { vsechny += it.t }
                    // Options contribute the name and description variants. vypnuto is a condition
                    // only and has no text.
                    b.moznosti.forEach { m ->
                        m.nazev.varianty.forEach { vsechny += it.t }
                        // Description variants follow name variants for each option.
                        m.popis.varianty.forEach { vsechny += it.t }
                    }
                }
            }
        }
        // The list may contain the same T more than once.
        return vsechny
    }

    /**
     * Looks up a step by id. first throws NoSuchElementException when no step has that id.
     */
    fun krok(id: String) = KROKY.first { it.id == id }

    /** Stav z voleb v aplikaci; cesta je vždy telefon. */
    fun appStav(tv: String, na: String, ko: String, deepl: Boolean, beh: String) =
        Stav(tv, na, ko, if (deepl) "ano" else "ne", "telefon", beh).normal()

    /** Název a popis možnosti [v] u volby [klic] jako prostý text. */
    fun volba(klic: String, v: String, s: Stav, lang: String): Pair<String, String>? {
        // Searches all blocks of all substeps without applying any condition. It takes the first
        // block whose klic equals the key, then that block's first option with value v. An unknown
        // key or value returns null, and a later block with the same klic is never reached.
        val b = KROKY.flatMap { krok -> krok.podkroky.flatMap { p -> p.bloky } }
            .firstOrNull { it.klic == klic }
            ?.moznosti?.firstOrNull { it.v == v }
            ?: return null
        // The option name is resolved for the state. Example for "na"/"telefon": a state with tv =
        // "atv" gets the helper label from the ATV variant, and other TVs get the unconditional
        // label. A null from pro makes the whole result null.
        val nazev = b.nazev.pro(s)?.get(lang) ?: return null
        // A description with no matching variant becomes an empty string instead of null. Both
        // parts go through the three-argument plain, which strips tags and replaces {tv} and
        // {znacka}.
        return plain(nazev, s, lang) to plain(b.popis.pro(s)?.get(lang) ?: "", s, lang)
    }

    /** Podkroky obrazovky aplikace [app], které platí pro daný stav. */
    private fun screenSubsteps(app: String, s: Stav) =
        KROKY.flatMap { podkroky(it, s) }.filter { it.app == app }

    /** Nadpis obrazovky = název jejího podkroku. */
    fun appNadpis(app: String, s: Stav, lang: String): String? =
        screenSubsteps(app, s).firstOrNull()?.nazev?.pro(s)
            ?.let { plain(it.get(lang), s, lang) }

    /** Řádky obrazovky jako (prostý text, druh bloku): p/pozn, položky seznamů jako li. */
    fun appRadky(app: String, s: Stav, lang: String): List<Pair<String, String>> {
        // Accumulates (plain text, kind) pairs in display order for one app screen.
        val out = mutableListOf<Pair<String, String>>()
        // Substeps come from every step through podkroky, so step-level kdy is not checked here. A
        // screen can gather several substeps that share the same app key, and their blocks keep
        // their declared order.
        for (podkrok in screenSubsteps(app, s)) for (b in podkrok.bloky) {
            // A block's own condition is tested with maKlip false, so a block whose Kdy requires a
            // clip is left out.
            if (b.kdy != null && !b.kdy.plati(s)) continue
            // Only "p", "pozn", "ol" and "ul" produce lines. qr, otazka, volby and dal blocks add
            // nothing, and a text with no matching variant is dropped.
            when (b.typ) {
                "p", "pozn" -> b.text?.pro(s)?.let { out += plain(it.get(lang), s, lang) to b.typ }
                "ol", "ul" -> b.polozky.filter { it.kdy?.plati(s) ?: true }.forEach {
                    // Each list item that passes its own condition becomes an "li" line. Example:
                    // appRadky("langs", s, "en") yields three "li" lines from the "jazyky"
                    // substep's bulleted list, tags removed, the first starting "App language – ".
                    out += plain(it.t.get(lang), s, lang) to "li"
                }
            }
        }
        // An empty list means no substep with that app key is visible, or none of its blocks
        // produce a line.
        return out
    }

    /** Prostý text s dosazeným {tv} a {znacka}. */
    private fun plain(t: String, s: Stav, jazyk: String) =
        plain(t).replace("{tv}", UI.getValue("tv_${s.tv}").get(jazyk))
            .replace("{znacka}", if (s.tv == "lg") "LG" else "Samsung")

    /** HTML bloku průvodce na obyčejný text (značky pryč, &amp; na &). */
    fun plain(html: String) =
        Regex("<[^>]+>").replace(html, "").replace("&amp;", "&")

    // ── Data pro web (window.PRUVODCE) ────────────────────────────────────────

    /** Celý průvodce jako javascript pro web. */
    fun webJs(): String {
        // The output is one JavaScript assignment built in a single buffer. Each section writes a
        // comma only before items after the first, so no trailing commas appear.
        val sb = StringBuilder()
        // The two leading lines start with //, so they are JavaScript line comments and do not
        // affect the assignment after them.
        sb.append("// VYGENEROVÁNO z app/src/main/java/cz/cyranix/core/Pruvodce.kt – needitovat ručně (test PruvodceTest hlídá soulad).\n")
        sb.append("// Přegenerovat: gradlew -p ci/mistni-kontrola test -Ppruvodce\n")
        // Opens the window.PRUVODCE object and its "ui" section.
        sb.append("window.PRUVODCE = {\n\"ui\": {")
        UI.entries.forEachIndexed { i, (k, v) ->
            if (i > 0) sb.append(',')
            // Each UI entry goes on its own line with a {"cs", "en"} value. jsonLocalized writes
            // only these two fields, so jine maps and other languages are not included.
            sb.append("\n ").append(quote(k)).append(": ").append(jsonLocalized(v))
        }
        // Closes "ui" and writes all choice values on one line.
        sb.append("\n},\n\"volby\": {")
        VOLBY.entries.forEachIndexed { i, (k, v) ->
            if (i > 0) sb.append(", ")
            // Example output for the first key: "tv": ["atv", "lg", "samsung"].
            sb.append(quote(k)).append(": [").append(v.joinToString(", ") { quote(it) }).append(']')
        }
        // Overview: the column headers first, then the rows. Each row's cells line up with the
        // headers by index.
        sb.append("},\n\"prehled\": {\"sloupce\": [")
        // The two headers are written in declaration order, matching each row's bunky order.
        sb.append(PREHLED_SLOUPCE.joinToString(", ") { jsonLocalized(it) })
        sb.append("], \"radky\": [")
        // Each row starts on a new line with its icon key and its name under "n".
        PREHLED.forEachIndexed { i, r ->
            if (i > 0) sb.append(',')
            // "n" is the short key used for names throughout the web data.
            sb.append("\n {\"ikona\": ").append(quote(r.ikona))
                .append(", \"n\": ").append(jsonLocalized(r.nazev)).append(", \"bunky\": [")
            // Each cell becomes an array of items with "cs", "en" and, only for optional items,
            // "nep": true. Example: {"cs": "...", "en": "...", "nep": true}.
            sb.append(r.bunky.joinToString(", ") { c ->
                "[" + c.joinToString(", ") { p ->
                    "{\"cs\": " + quote(p.t.cs) + ", \"en\": " + quote(p.t.en) +
                        (if (p.nepovinne) ", \"nep\": true" else "") + "}"
                } + "]"
            })
            // Closes the row's bunky array and the row object.
            sb.append("]}")
        }
        // Steps: every step is written, and the web data carries the conditions instead of
        // applying them.
        sb.append("]},\n\"kroky\": [")
        KROKY.forEachIndexed { i, k ->
            if (i > 0) sb.append(',')
            // Step id and name. A step name is a single T, so it is written with jsonLocalized,
            // not as a variant array.
            sb.append("\n {\"id\": ").append(quote(k.id))
                .append(", \"n\": ").append(jsonLocalized(k.nazev))
            // The condition is written only when present. Step one gets {"beh": ["web"]}.
            k.kdy?.let { sb.append(", \"kdy\": ").append(jsonCondition(it)) }
            // Opens the step's list of substeps.
            sb.append(", \"pod\": [")
            // Substeps go one per line with a two-space indent.
            k.podkroky.forEachIndexed { ip, p ->
                if (ip > 0) sb.append(',')
                // A substep name is a Text, so it is written as an array of variants through
                // jsonText.
                sb.append("\n  {\"id\": ").append(quote(p.id))
                    .append(", \"n\": ").append(jsonText(p.nazev))
                // kde, kdy and app are each written only when non-null.
                p.kde?.let { sb.append(", \"kde\": ").append(jsonText(it)) }
                p.kdy?.let { sb.append(", \"kdy\": ").append(jsonCondition(it)) }
                p.app?.let { sb.append(", \"app\": ").append(quote(it)) }
                // The clip is written as an object with "pod" and, only when present, "kdy".
                p.klip?.let { kl ->
                    val pod = kl.pod?.let { quote(it) } ?: "null"
                    sb.append(", \"klip\": {\"pod\": ").append(pod)
                    // The clip's own condition is written as a nested object.
                    kl.kdy?.let { sb.append(", \"kdy\": ").append(jsonCondition(it)) }
                    sb.append('}')
                }
                // Blocks follow on their own lines.
                sb.append(",\n   \"bloky\": [")
                p.bloky.forEachIndexed { ib, b ->
                    if (ib > 0) sb.append(',')
                    // Each block is serialised by jblok with a four-space indent.
                    sb.append("\n    ").append(jblok(b))
                }
                // Closes the blocks array and the substep object.
                sb.append("]}")
            }
            // Closes the substeps array and the step object.
            sb.append("]}")
        }
        // Closes the steps array, the object and the statement with a semicolon and a newline.
        sb.append("\n]\n};\n")
        // The result is deterministic for fixed data, since every collection walked here is
        // ordered.
        return sb.toString()
    }

    /** Blok jako JSON; prázdná a nevyplněná pole vynechá. */
    private fun jblok(b: Blok): String {
        // Starts with "t": the block type. The other fields follow only when they carry something.
        val s = StringBuilder("{\"t\": ").append(quote(b.typ))
        // Block condition under "kdy", only when present.
        b.kdy?.let { s.append(", \"kdy\": ").append(jsonCondition(it)) }
        // Text under "x" as a variant array. QR names also go here, as ordinary variants.
        b.text?.let { s.append(", \"x\": ").append(jsonText(it)) }
        // List items are written only when the list is non-empty. Each item is written as a
        // variant, with its own "kdy" before "cs".
        if (b.polozky.isNotEmpty())
            s.append(", \"polozky\": [").append(b.polozky.joinToString(", ") { jsonVariant(it) }).append(']')
        // id and klic appear only on choice blocks.
        b.id?.let { s.append(", \"id\": ").append(quote(it)) }
        b.klic?.let { s.append(", \"klic\": ").append(quote(it)) }
        // Options are written only when present.
        if (b.moznosti.isNotEmpty()) {
            // Each option object uses "v" for the value, "n" for the name and "d" for the
            // description. "vypnuto" is appended only when the option has a condition.
            s.append(", \"moznosti\": [").append(b.moznosti.joinToString(", ") { m ->
                "{\"v\": " + quote(m.v) + ", \"n\": " + jsonText(m.nazev) + ", \"d\": " + jsonText(m.popis) +
                    (m.vypnuto?.let { ", \"vypnuto\": " + jsonCondition(it) } ?: "") + "}"
            }).append(']')
        }
        // Closes the block object and returns it as one string.
        return s.append('}').toString()
    }

    /** Text jako {cs, en}. */
    private fun jsonLocalized(t: T): String =
        """{"cs": ${quote(t.cs)}, "en": ${quote(t.en)}}"""

    /** Varianta textu s volitelnou podmínkou kdy. */
    private fun jsonVariant(v: V): String =
        """{${v.kdy?.let { """"kdy": ${jsonCondition(it)}, """ } ?: "" }"cs": ${quote(v.t.cs)}, "en": ${quote(v.t.en)}}"""

    /** Text se všemi jeho variantami. */
    private fun jsonText(t: Text): String =
        "[" + t.varianty.joinToString(", ") { jsonVariant(it) } + "]"

    /**
     * Writes a Kdy as a JSON object that holds only its restricted fields, in the fixed order tv,
     * na, ko, dl, in and beh, followed by klip.
     */
    private fun jsonCondition(k: Kdy): String {
        // Collects "key": value fragments, which are joined with commas at the end.
        val casti = mutableListOf<String>()
        // This local set shadows the private set(String?) above within this function. It adds a
        // fragment only when the given set is non-null.
        fun set(field: String, v: Set<String>?) {
            // Example: LGS gives "tv": ["lg", "samsung"], with the values in the order they were
            // split.
            v?.let { casti += (quote(field) + ": [" + it.joinToString(", ") { s -> quote(s) } + "]") }
        }
        set("tv", k.tv); set("na", k.na); set("ko", k.ko)
        set("dl", k.dl); set("in", k.cesta); set("beh", k.beh)
        // sKlipem is written as "klip": true only when set. A false flag is omitted.
        if (k.sKlipem) casti += "\"klip\": true"
        // Kdy() with every field null and no clip flag serialises to {}.
        return "{" + casti.joinToString(", ") + "}"
    }

    /** JSON řetězec, bezpečný i uvnitř <script> (</ → <\/). */
    private fun quote(s: String): String {
        // Wraps the string in double quotes and escapes each character as needed.
        val sb = StringBuilder("\"")
        for (c in s) when (c) {
            '"' -> sb.append("\\\"")
            '\\' -> sb.append("\\\\")
            '\n' -> sb.append("\\n")
            else -> if (c.code < 0x20 || c == '\u2028' || c == '\u2029') sb.append("\\u%04x".format(c.code)) else sb.append(c)
        }
        // After quoting, every "</" becomes "<\/". In a JSON or JavaScript string \/ decodes to /,
        // so the value is unchanged, but the literal sequence "</" no longer appears in the
        // output. That keeps an enclosing script element from being closed early.
        return sb.append('"').toString().replace("</", "<\\/")
    }
}
