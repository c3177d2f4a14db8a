/*
 * Looks up user-interface text by key and language. Czech and Slovak text sits side by side in
 * built-in pairs, and other languages come from per-language tables. t first finds the pair,
 * taking it from the feature maps merged into Plugin before the built-in _s. It then picks the
 * Czech or Slovak half or a per-language entry, and falls back to the Czech half. A language whose
 * ui flag is false is served as Lang.EN. hasOwn and ownKeys tell a language's real entries apart
 * from Czech fallbacks, while has and keys cover every key known at all.
 */
package cz.cyranix.core

/**
 * Texty aplikace: čeština a slovenština jsou přímo tady, ostatní jazyky
 * se berou z přídavných tabulek. Chybějící překlad se doplní češtinou.
 */
object I18n {

    /**
     * Built-in texts keyed by id. The first half of each pair is Czech and the second Slovak, and
     * t uses the first half as the fallback for every language except Slovak. Entries such as
     * lic_trial keep a %d placeholder; t returns the raw text, so filling in the number is left to
     * the caller. A key that is also defined in Plugin is shadowed by the Plugin pair inside t, so
     * its entry here is never read there.
     */
    private val _s: Map<String, Pair<String, String>> = mapOf(
            "m_home" to ("Domů" to "Domov"),
            "m_zones" to ("Oblasti titulků" to "Oblasti titulkov"),
            "m_look" to ("Titulky" to "Titulky"),
            "m_translate" to ("Překlad" to "Preklad"),
            "m_settings" to ("Nastavení" to "Nastavenia"),
            "m_history" to ("Historie" to "História"),
            "wz_title" to ("Průvodce nastavením" to "Sprievodca nastavením"),
            "wz_s1" to ("Zobrazení titulků" to "Zobrazenie titulkov"),
            "wz_s2" to ("Offline překlad" to "Offline preklad"),
            "wz_s3" to ("Připojení PlayStationu" to "Pripojenie PlayStationu"),
            "wz_s4" to ("Hotovo" to "Hotovo"),
            "wz_perm_open" to ("Otevřít nastavení TV" to "Otvoriť nastavenia TV"),
            "wz_done_auto" to ("Titulky si aplikace na obrazovce najde sama – nic dalšího se nastavovat nemusí." to
                    "Titulky si aplikácia na obrazovke nájde sama – nič ďalšie netreba nastavovať."),
            "wz_next" to ("Pokračovat" to "Pokračovať"),
            "wz_back" to ("Zpět" to "Späť"),
            "wz_skip" to ("Přeskočit průvodce" to "Preskočiť sprievodcu"),
            "wz_skip_step" to ("Pokračovat bez toho" to "Pokračovať bez toho"),
            "wz_finish" to ("Dokončit" to "Dokončiť"),
            "wz_again" to ("Spustit průvodce nastavením znovu" to "Spustiť sprievodcu nastavením znova"),
            "z_auto" to ("Najít titulky automaticky" to "Nájsť titulky automaticky"),
            "z_auto_desc" to ("Aplikace sama pozná, kde na obrazovce titulky jsou, a zapamatuje si to. Ruční nastavení oblasti automatiku vypne." to
                    "Aplikácia sama spozná, kde na obrazovke titulky sú, a zapamätá si to. Ručné nastavenie oblasti automatiku vypne."),
            "m_license" to ("Licence" to "Licencia"),
            "lic_trial" to ("Zkušební doba: zbývá %d dní" to "Skúšobná doba: zostáva %d dní"),
            "lic_trial_sub" to ("Aplikace je 5 dní zdarma. Potom bude potřeba předplatné nebo odemykací kód." to
                    "Aplikácia je 5 dní zadarmo. Potom bude potrebné predplatné alebo odomykací kód."),
            "lic_unlocked" to ("Aplikace je odemčená" to "Aplikácia je odomknutá"),
            "lic_unlocked_sub" to ("Plná verze bez omezení. Díky!" to "Plná verzia bez obmedzení. Vďaka!"),
            "lic_expired" to ("Zkušební doba skončila" to "Skúšobná doba sa skončila"),
            "lic_expired_sub" to ("Pro další používání je potřeba předplatné nebo odemykací kód." to
                    "Na ďalšie používanie je potrebné predplatné alebo odomykací kód."),
            "lic_open" to ("Odemknout aplikaci" to "Odomknúť aplikáciu"),
            "lic_pay" to ("Předplatné" to "Predplatné"),
            "lic_pay_soon" to ("Předplatné 49 Kč měsíčně – platba bude brzy k dispozici." to
                    "Predplatné 49 Kč mesačne – platba bude čoskoro k dispozícii."),
            "lic_code" to ("Odemykací kód" to "Odomykací kód"),
            "lic_code_hint" to ("Zadat kód" to "Zadať kód"),
            "lic_enter" to ("Odemknout" to "Odomknúť"),
            "lic_ok" to ("Odemčeno ✔" to "Odomknuté ✔"),
            "lic_bad" to ("Tento kód neplatí." to "Tento kód neplatí."),
            "m_help" to ("Instalace" to "Inštalácia"),
            "st_running" to ("Překlad běží" to "Preklad beží"),
            "st_paused" to ("Pozastaveno" to "Pozastavené"),
            "st_paused_sub" to ("Překlad čeká. Pokračování tlačítkem níže." to
                    "Preklad čaká. Pokračovanie tlačidlom nižšie."),
            "st_ready" to ("Připraveno" to "Pripravené"),
            "st_setup" to ("Ještě je potřeba nastavit" to "Ešte treba nastaviť"),
            "b_go_game" to ("Zpět do hry (HDMI)" to "Späť do hry (HDMI)"),
            "b_testcard" to ("Zkouška na ukázce (bez hry)" to "Skúška na ukážke (bez hry)"),
            "t_game" to ("Hra" to "Hra"),
            "game_universal" to ("Univerzální (všechny hry)" to "Univerzálne (všetky hry)"),
            "t_game_desc" to ("Jména z vybrané hry se nepřekládají. Univerzální profil zná jména z nejhranějších her; profil konkrétní hry je přesnější." to
                    "Mená z vybranej hry sa neprekladajú. Univerzálny profil pozná mená z najhranejších hier; profil konkrétnej hry je presnejší."),
            "t_dict" to ("Vlastní slovník" to "Vlastný slovník"),
            "t_dict_desc" to ("Když se něco překládá špatně, stačí sem zadat anglický výraz nebo celou větu a správný překlad. Aplikace ho pak použije vždy." to
                    "Keď sa niečo prekladá zle, stačí sem zadať anglický výraz alebo celú vetu a správny preklad. Aplikácia ho potom použije vždy."),
            "t_dict_en" to ("Anglicky (výraz nebo věta)" to "Anglicky (výraz alebo veta)"),
            "t_dict_tr" to ("Správný překlad" to "Správny preklad"),
            "t_dict_add" to ("Přidat do slovníku" to "Pridať do slovníka"),
            "t_dict_del" to ("Kliknutím na záznam se smaže." to "Kliknutím na záznam sa zmaže."),
            "upd_new" to ("Je k dispozici nová verze" to "K dispozícii je nová verzia"),
            "upd_btn" to ("Aktualizovat" to "Aktualizovať"),
            "upd_down" to ("Stahuji novou verzi" to "Sťahujem novú verziu"),
            "upd_inst" to ("Staženo. Instalaci je potřeba potvrdit v okně, které televize ukázala." to
                    "Stiahnuté. Inštaláciu treba potvrdiť v okne, ktoré televízor zobrazil."),
            "upd_net" to ("Novou verzi se nepodařilo stáhnout. Je potřeba zkontrolovat připojení televize k internetu a zkusit to znovu." to
                    "Novú verziu sa nepodarilo stiahnuť. Treba skontrolovať pripojenie televízora k internetu a skúsiť to znova."),
            "upd_space" to ("V televizi není dost místa. Je potřeba uvolnit aspoň 100 MB a zkusit to znovu." to
                    "V televízore nie je dosť miesta. Treba uvoľniť aspoň 100 MB a skúsiť to znova."),
            "upd_sig" to ("Tato verze má jiný podpis než ta nainstalovaná, proto ji televize přes starou nepustí. Starou verzi je potřeba jednou odinstalovat a novou nahrát ručně z adresy níže; spárování s PlayStationem bude potřeba zopakovat. Další aktualizace už půjdou odsud." to
                    "Táto verzia má iný podpis ako tá nainštalovaná, preto ju televízor cez starú nepustí. Starú verziu treba raz odinštalovať a novú nahrať ručne z adresy nižšie; spárovanie s PlayStationom bude treba zopakovať. Ďalšie aktualizácie už pôjdu odtiaľto."),
            "upd_cancel" to ("Instalace byla zrušena. Stačí zvolit Aktualizovat a v okně televize ji potvrdit." to
                    "Inštalácia bola zrušená. Stačí zvoliť Aktualizovať a v okne televízora ju potvrdiť."),
            "upd_fail" to ("Aktualizace se nepovedla. Dá se to zkusit znovu, nebo novou verzi nahrát ručně z adresy níže. Když televize instalaci nedovolí: Nastavení → Aplikace → Zabezpečení a omezení → Neznámé zdroje → povolit CyraNix." to
                    "Aktualizácia sa nepodarila. Dá sa to skúsiť znova, alebo novú verziu nahrať ručne z adresy nižšie. Keď televízor inštaláciu nedovolí: Nastavenia → Aplikácie → Zabezpečenie a obmedzenia → Neznáme zdroje → povoliť CyraNix."),
            "upd_inst_ph" to ("Staženo, instaluje se. Systém se může zeptat na potvrzení – okno se někdy ukáže až po chvíli." to
                    "Stiahnuté, inštaluje sa. Systém sa môže opýtať na potvrdenie – okno sa niekedy ukáže až po chvíli."),
            "upd_net_ph" to ("Novou verzi se nepodařilo stáhnout. Zkontrolovat připojení k internetu a zkusit to znovu." to
                    "Novú verziu sa nepodarilo stiahnuť. Skontrolovať pripojenie k internetu a skúsiť to znova."),
            "upd_space_ph" to ("V telefonu není dost místa. Uvolnit aspoň 100 MB a zkusit to znovu." to
                    "V telefóne nie je dosť miesta. Uvoľniť aspoň 100 MB a skúsiť to znova."),
            "upd_sig_ph" to ("Tato verze má jiný podpis než ta nainstalovaná, proto ji telefon přes starou nepustí. Starou verzi je potřeba jednou odinstalovat a novou nahrát ručně z adresy níže. Další aktualizace už půjdou odsud." to
                    "Táto verzia má iný podpis ako tá nainštalovaná, preto ju telefón cez starú nepustí. Starú verziu treba raz odinštalovať a novú nahrať ručne z adresy nižšie. Ďalšie aktualizácie už pôjdu odtiaľto."),
            "upd_cancel_ph" to ("Instalace byla zrušena. Stačí zvolit Aktualizovat a v okně systému ji potvrdit." to
                    "Inštalácia bola zrušená. Stačí zvoliť Aktualizovať a v okne systému ju potvrdiť."),
            "upd_fail_ph" to ("Aktualizace se nepovedla. Dá se to zkusit znovu, nebo novou verzi nahrát ručně z adresy níže. Když telefon instalaci nedovolí: Nastavení → Aplikace → Instalace neznámých aplikací → povolit CyraNix." to
                    "Aktualizácia sa nepodarila. Dá sa to skúsiť znova, alebo novú verziu nahrať ručne z adresy nižšie. Keď telefón inštaláciu nedovolí: Nastavenia → Aplikácie → Inštalácia neznámych aplikácií → povoliť CyraNix."),
            "upd_test" to ("zkušební" to "skúšobná"),
            "upd_done" to ("Aktualizováno na verzi" to "Aktualizované na verziu"),
            "rep_btn" to ("Vytvořit hlášení chyby" to "Vytvoriť hlásenie chyby"),
            "rep_saved" to ("Hlášení uloženo do souboru:" to "Hlásenie uložené do súboru:"),
            "b_start" to ("Spustit překlad" to "Spustiť preklad"),
            "b_pause" to ("Pozastavit" to "Pozastaviť"),
            "b_resume" to ("Pokračovat" to "Pokračovať"),
            "b_stop" to ("Zastavit" to "Zastaviť"),
            "chk_overlay" to ("Zobrazení titulků přes jiné aplikace" to
                    "Zobrazenie titulkov cez iné aplikácie"),
            "chk_model" to ("Jazykový model pro offline překlad" to
                    "Jazykový model pre offline preklad"),
            "fix" to ("Opravit" to "Opraviť"),
            "download" to ("Stáhnout" to "Stiahnuť"),
            "set_up" to ("Nastavit" to "Nastaviť"),
            "ok" to ("V pořádku" to "V poriadku"),
            "prep_model" to ("Připravuji jazykový model (poprvé cca 30 MB)…" to
                    "Pripravujem jazykový model (prvýkrát cca 30 MB)…"),
            "model_fail" to ("Jazykový model se nepodařilo stáhnout. Je potřeba zkontrolovat internet." to
                    "Jazykový model sa nepodarilo stiahnuť. Treba skontrolovať internet."),
            "need_overlay" to ("Nejdřív je potřeba povolit zobrazení titulků (Nastavení → Povolení)." to
                    "Najprv treba povoliť zobrazenie titulkov (Nastavenia → Povolenia)."),
            "z_reset" to ("Obnovit výchozí oblasti" to "Obnoviť predvolené oblasti"),
            "z_reset_done" to ("Oblasti vráceny na výchozí." to "Oblasti vrátené na predvolené."),
            "l_size_auto" to ("Písmo stejně velké jako originál" to
                    "Písmo rovnako veľké ako originál"),
            "l_size" to ("Velikost písma" to "Veľkosť písma"),
            "l_opacity" to ("Neprůhlednost pruhu" to "Nepriehľadnosť pruhu"),
            "l_original" to ("Zobrazit i anglický originál" to "Zobraziť aj anglický originál"),
            "l_orig_size" to ("Velikost originálu" to "Veľkosť originálu"),
            "l_speaker" to ("Jména mluvčích barevně" to "Mená hovoriacich farebne"),
            "l_hold" to ("Nechat překlad déle na obrazovce" to
                    "Nechať preklad dlhšie na obrazovke"),
            "l_pad" to ("Okraj pruhu" to "Okraj pruhu"),
            "l_lang" to ("Jazyk překladu" to "Jazyk prekladu"),
            "l_ui_lang" to ("Jazyk aplikace" to "Jazyk aplikácie"),
            "l_pos" to ("Poloha titulků" to "Poloha titulkov"),
            "pos_over" to ("Přes anglické titulky" to "Cez anglické titulky"),
            "pos_above_text" to ("Těsně nad anglickým titulkem" to "Tesne nad anglickým titulkom"),
            "pos_above" to ("Nad oblastí čtení (pruh stojí na místě)" to "Nad oblasťou čítania (pruh stojí na mieste)"),
            "pos_top" to ("Nahoře obrazovky" to "Hore na obrazovke"),
            "pos_custom" to ("Vlastní (nastavená ručně)" to "Vlastná (nastavená ručne)"),
            "l_width" to ("Šířka pruhu" to "Šírka pruhu"),
            "l_color" to ("Barva textu" to "Farba textu"),
            "color_0" to ("Bílá" to "Biela"),
            "color_1" to ("Žlutá" to "Žltá"),
            "color_2" to ("Zelená" to "Zelená"),
            "color_3" to ("Modrá" to "Modrá"),
            "l_bold" to ("Tučné písmo" to "Tučné písmo"),
            "l_reset" to ("Obnovit výchozí vzhled titulků" to "Obnoviť predvolený vzhľad titulkov"),
            "demo_line" to ("Potřebujeme peníze, Jonasi. Hodně peněz. A rychle." to
                    "Potrebujeme peniaze, Jonas. Veľa peňazí. A rýchlo."),
            "t_mode" to ("Režim překladu" to "Režim prekladu"),
            "t_offline_desc" to ("Překládá se přímo v televizi, nic se neplatí a nic se neodesílá. Jména postav a míst zůstávají v originále a westernový slang se před překladem převede do spisovné angličtiny." to
                    "Prekladá sa priamo v televízore, nič sa neplatí a nič sa neodosiela. Mená postáv a miest zostávajú v origináli a westernový slang sa pred prekladom prevedie do spisovnej angličtiny."),
            "t_model_missing" to ("chybí – stáhnout (jen jednou, cca 30 MB)" to
                    "chýba – stiahnuť (len raz, cca 30 MB)"),
            "t_stats" to ("Statistika" to "Štatistika"),
            "t_lines" to ("Přeložené titulky" to "Preložené titulky"),
            "t_hits" to ("Z paměti (zdarma, okamžitě)" to "Z pamäte (zadarmo, okamžite)"),
            "t_reset_stats" to ("Vynulovat statistiku" to "Vynulovať štatistiku"),
            "t_clear_memory" to ("Smazat paměť překladů" to "Vymazať pamäť prekladov"),
            "t_cleared" to ("Hotovo." to "Hotovo."),
            "s_a11y" to ("Zobrazení přes Usnadnění (doporučeno pro Google TV a Chromecast)" to
                    "Zobrazenie cez Zjednodušenie ovládania (odporúčané pre Google TV a Chromecast)"),
            "s_overlay" to ("Zobrazení přes jiné aplikace" to "Zobrazenie cez iné aplikácie"),
            "s_behavior" to ("Chování" to "Správanie"),
            "s_debug" to ("Diagnostický režim" to "Diagnostický režim"),
            "s_test" to ("Zkušební verze" to "Skúšobné verzie"),
            "s_test_desc" to ("Aplikace nabídne i verze, které se teprve zkoušejí. Mohou obsahovat chyby." to
                    "Aplikácia ponúkne aj verzie, ktoré sa ešte len skúšajú. Môžu obsahovať chyby."),
            "on" to ("ZAP" to "ZAP"),
            "off" to ("VYP" to "VYP"),
            "a11y_hint" to ("V nastavení TV najít Usnadnění → CyraNix a zapnout." to
                    "V nastaveniach TV nájsť Zjednodušenie ovládania → CyraNix a zapnúť."),
            "overlay_hint" to ("Zapnout „Zobrazení přes jiné aplikace“ a vrátit se zpět." to
                    "Zapnúť „Zobrazenie cez iné aplikácie“ a vrátiť sa späť."),
            "adb_title" to ("Povolení přes počítač" to "Povolenie cez počítač"),
            "adb_text" to ("Tahle televize nemá obrazovku pro toto povolení. Pomůže Usnadnění, nebo povolení přes ADB:" to
                    "Tento televízor nemá obrazovku pre toto povolenie. Pomôže Zjednodušenie ovládania, alebo povolenie cez ADB:"),
            "h_empty" to ("Zatím tu nic není. Titulky se sem ukládají během hraní." to
                    "Zatiaľ tu nič nie je. Titulky sa sem ukladajú počas hrania."),
            "h_clear" to ("Smazat historii" to "Vymazať históriu"),
            "inst_text" to ("1. Když se objeví okno Play Protect, zvolit „Další podrobnosti“ → „Přesto nainstalovat“.\n2. Když tam ta možnost není: otevřít Google Play → ikona účtu → Play Protect → ozubené kolo → vypnout „Kontrolovat aplikace pomocí Play Protect“, nainstalovat a pak kontrolu zase zapnout.\n3. Když televize hlásí „instalace z neznámých zdrojů“: Nastavení → Aplikace → Zabezpečení a omezení → Neznámé zdroje → povolit aplikaci, ze které se instaluje (Downloader nebo správce souborů).\n4. Když instalace skončí chybou: uvolnit místo v televizi, případně starou verzi odinstalovat a nainstalovat znovu." to
                    "1. Keď sa zobrazí okno Play Protect, zvoliť „Ďalšie podrobnosti“ → „Napriek tomu nainštalovať“.\n2. Keď tam tá možnosť nie je: otvoriť Google Play → ikona účtu → Play Protect → ozubené koleso → vypnúť „Kontrolovať aplikácie pomocou Play Protect“, nainštalovať a potom kontrolu znova zapnúť.\n3. Keď televízor hlási „inštalácia z neznámych zdrojov“: Nastavenia → Aplikácie → Zabezpečenie a obmedzenia → Neznáme zdroje → povoliť aplikáciu, z ktorej sa inštaluje (Downloader alebo správca súborov).\n4. Keď inštalácia skončí chybou: uvoľniť miesto v televízore, prípadne starú verziu odinštalovať a nainštalovať znova."),
            "n_running" to ("CyraNix běží" to "CyraNix beží"),
            "n_paused" to ("CyraNix – pozastaveno" to "CyraNix – pozastavené"),
            "n_text" to ("Anglické titulky se překládají." to "Anglické titulky sa prekladajú."),
        )

    /**
     * Per-language texts for keys of _s, covering only the languages listed here. t reads this map
     * only after PluginSub had nothing and only for keys that are not in Plugin. A language
     * missing from this map, such as CS or SK, yields null, and t then falls back to the Czech
     * half. I18N_HI is also folded into PluginSub, so Hindi entries for these keys are already
     * found at the PluginSub step.
     */
    private val _i18nExtra: Map<Lang, Map<String, String>> = mapOf(
        Lang.PL to I18N_PL,
        Lang.DE to I18N_DE,
        Lang.HU to I18N_HU, Lang.UK to I18N_UK, Lang.ES to I18N_ES, Lang.FR to I18N_FR,
        Lang.IT to I18N_IT, Lang.EN to I18N_EN,
        Lang.HI to I18N_HI,
    )

    /** Překlad podle jazyka. Jazyk bez vlastního rozhraní se bere jako angličtina;
     *  chybějící překlad se doplní češtinou a neznámý klíč se vrátí beze změny. */
    fun t(lang: Lang, key: String): String {
        // Plugin is checked before _s, so a key defined in both resolves to the Plugin pair. A key
        // found in neither is returned unchanged; for example, t(lang, "no_such_key") gives
        // "no_such_key", so a missing entry shows up as its raw id rather than failing.
        val pair = Plugin[key] ?: _s[key] ?: return key
        // A language with ui set to false is treated as Lang.EN for every lookup below, so that
        // language's own tables are never consulted here, even when they hold entries.
        val eff = if (lang.ui) lang else Lang.EN
        // For languages other than CS and SK, the order is: the PluginSub entry, then the Czech
        // half for Plugin keys, otherwise the _i18nExtra entry, and last the Czech half. PluginSub
        // is checked even for keys that come from _s. For example, with lang resolving to EN and
        // key wz_next (defined only in _s), PluginSub[EN] is tried first, then I18N_EN["wz_next"],
        // and if both are missing the result is "Pokračovat".
        return when (eff) {
            // Czech reads the first half of the pair directly and never looks at PluginSub or
            // _i18nExtra, so any CS entry in those tables has no effect on t.
            Lang.CS -> pair.first
            // Slovak likewise takes the second half; for example, wz_next gives "Pokračovať".
            // Pairs whose Slovak half repeats the Czech text, like t_game, come back unchanged.
            Lang.SK -> pair.second
            else -> PluginSub[eff]?.get(key)
                ?: if (key in Plugin) pair.first
                else (_i18nExtra[eff]?.get(key) ?: pair.first)
        }
    }

    /**
     * Says whether lang has its own text for key rather than only the Czech fallback. It checks
     * PluginSub for Plugin keys and _i18nExtra for the rest. It does not apply the ui-to-EN
     * mapping that t uses. It also ignores a PluginSub entry for a key that is not in Plugin,
     * although t would return that entry. For CS and SK it is false unless one of those tables
     * holds the key, even though t still returns their halves of the pair.
     */
    fun hasOwn(lang: Lang, key: String): Boolean =
        if (key in Plugin) PluginSub[lang]?.containsKey(key) == true
        else _i18nExtra[lang]?.containsKey(key) == true

    /**
     * Union of the keys that lang covers in _i18nExtra and in PluginSub. A language without a
     * table in _i18nExtra contributes nothing from it, and one with no entries anywhere yields an
     * empty set. A key present in both tables appears once because the result is a Set.
     */
    fun ownKeys(lang: Lang): Set<String> =
        (_i18nExtra[lang]?.keys.orEmpty()) + (PluginSub[lang]?.keys.orEmpty())

    /**
     * True exactly when t would return a text for key instead of echoing the key back.
     */
    fun has(key: String): Boolean = key in Plugin || key in _s
    /**
     * A new set is built on every read by joining the two key sets, so a key defined both in _s
     * and in Plugin appears once.
     */
    val keys: Set<String> get() = _s.keys + Plugin.keys

    /**
     * All feature pair maps joined left to right. When two of them define the same key, the pair
     * from the map later in the chain wins. Every key here also shadows the same key in _s for t,
     * has and hasOwn.
     */
    private val Plugin: Map<String, Pair<String, String>> =
        PS5_S + LOGIN_S + DIAG_S + LG_S + XBOX_S + SS_S + DEEPL_S + UI_S + ZAZNAM_S +
            KAMERA_S + HELP_S + GAME_S + QUICK_S + REMOTE_S + SETUP_S + ATV_S + MULTI_S + SEND_S + LINES_S
    /**
     * Builds one merged table per Lang value by folding each feature's per-language map in list
     * order, so a later map overrides an earlier one for the same key. For Lang.HI, I18N_HI is
     * added last and overrides any Hindi entries from the feature maps. Every Lang value gets an
     * entry, possibly empty, so the lookup for a language never returns null, only a missing key.
     * For example, if two feature maps both give a DE text for one key, t returns the one from the
     * map later in the list.
     */
    private val PluginSub: Map<Lang, Map<String, String>> =
        listOf(PS5_X, LOGIN_X, DIAG_X, LG_X, XBOX_X, SS_X, DEEPL_X, UI_X, ZAZNAM_X,
            KAMERA_X, HELP_X, GAME_X, QUICK_X, REMOTE_X, SETUP_X, ATV_X, MULTI_X, SEND_X, LINES_X).let { xs ->
            Lang.values().associateWith { l ->
                xs.fold(emptyMap<String, String>()) { acc, m -> acc + (m[l] ?: emptyMap()) } + (if (l == Lang.HI) I18N_HI else emptyMap())
            }
        }
}
