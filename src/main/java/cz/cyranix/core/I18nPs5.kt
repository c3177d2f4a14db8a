package cz.cyranix.core

private val PS5_S: Map<String, Pair<String, String>> = mapOf(

    // ---- Připojení ----
    "m_ps5" to ("PlayStation" to "PlayStation"),
    "st_connecting" to ("Připojuji se k PlayStationu…" to "Pripájam sa k PlayStationu…"),
    "st_waiting" to ("PlayStation neodpovídá, zkouším to znovu…" to "PlayStation neodpovedá, skúšam to znova…"),
    "st_unstable" to ("Spojení s PlayStationem se opakovaně rozpadalo, další pokusy jsou zastavené · zkontrolovat Wi-Fi a spustit překlad znovu" to "Spojenie s PlayStationom sa opakovane rozpadalo, ďalšie pokusy sú zastavené · skontrolovať Wi-Fi a spustiť preklad znova"),
    "st_failed" to ("K PlayStationu se nejde připojit. Je zapnutý a ve stejné domácí síti jako televize?" to "K PlayStationu sa nedá pripojiť. Je zapnutý a v rovnakej domácej sieti ako televízor?"),

    // ---- Sloupec zařízení ----
    "ps5_paired" to ("Spárováno" to "Spárované"),
    "ps5_find" to ("Najít PlayStation v síti" to "Nájsť PlayStation v sieti"),
    "ps5_finding" to ("Hledám PlayStation…" to "Hľadám PlayStation…"),
    "ps5_found" to ("Nalezeno:" to "Nájdené:"),
    "ps5_notfound" to ("PlayStation jsem v síti nenašel. Adresu je potřeba zadat ručně (na PS5: Nastavení → Síť → Stav připojení → Adresa IPv4)." to "PlayStation som v sieti nenašiel. Adresu treba zadať ručne (na PS5: Nastavenia → Sieť → Stav pripojenia → Adresa IPv4)."),
    "ps5_ip" to ("Adresa PlayStationu (např. 192.168.1.20)" to "Adresa PlayStationu (napr. 192.168.1.20)"),
    "ps5_pin" to ("Číslo z PS5 (8 číslic)" to "Číslo z PS5 (8 číslic)"),
    "ps5_login" to ("Přihlašovací kód na PS5 – jen pokud je nastavený (4 číslice)" to "Prihlasovací kód na PS5 – len ak je nastavený (4 číslice)"),
    "ps5_pair" to ("Spárovat" to "Spárovať"),
    "ps5_pairing" to ("Páruji s PlayStationem…" to "Párujem s PlayStationom…"),
    "ps5_ok" to ("Spárováno (účet 🔵 %s). Na ovladači se přepnout zpět na 🟢 herní účet." to "Spárované (účet 🔵 %s). Na ovládači sa prepnúť späť na 🟢 herný účet."),
    "ps5_fail" to ("Spárování se nepovedlo." to "Spárovanie sa nepodarilo."),
    "ps5_bad_ip" to ("Adresa PlayStationu nevypadá správně." to "Adresa PlayStationu nevyzerá správne."),
    "ps5_bad_pin" to ("Číslo z PS5 musí mít 8 číslic." to "Číslo z PS5 musí mať 8 číslic."),
    "ps5_forget" to ("Zrušit spárování" to "Zrušiť spárovanie"),
    "ps5_preview" to ("Co aplikace z PlayStationu právě vidí" to "Čo aplikácia z PlayStationu práve vidí"),
    "ps5_login_fail" to ("Účet na PS5 je chráněný přihlašovacím kódem. Kód se zadává na stránce PlayStation." to "Účet na PS5 je chránený prihlasovacím kódom. Kód sa zadáva na stránke PlayStation."),
    "wz_ps5" to ("Aplikace se připojí k PlayStationu po domácí síti a čte z něj titulky. Hra běží dál kabelem HDMI v plné kvalitě. Spárování se dělá jen jednou." to "Aplikácia sa pripojí k PlayStationu po domácej sieti a číta z neho titulky. Hra beží ďalej káblom HDMI v plnej kvalite. Spárovanie sa robí len raz."),

    "err_video" to ("Toto zařízení neumí přehrát obraz z PlayStationu." to "Toto zariadenie nevie prehrať obraz z PlayStationu."),


    // ---- Postup spárování ----
    "pa_1_title" to ("Naskenovat čtvereček telefonem" to "Naskenovať štvorček telefónom"),
    "pa_2_title" to ("Přihlásit se v telefonu" to "Prihlásiť sa v telefóne"),
    "acc2" to ("Důležité: v aplikaci se přihlásit 🔵 DRUHÝM účtem PlayStation (účet pro CyraNix), ne 🟢 herním účtem, na kterém se hraje. Kdyby se aplikace připojila herním účtem, konzole by při hraní vypínala ovladač a zhasínala obraz.\n\nDruhý účet je zdarma: na PlayStationu zvolit Přidat uživatele a založit nový účet s jiným e-mailem. Hraje se dál na vlastním účtu a s vlastními hrami – druhý účet se jen „dívá“." to "Dôležité: v aplikácii sa prihlásiť 🔵 DRUHÝM účtom PlayStation (účet pre CyraNix), nie 🟢 herným účtom, na ktorom sa hrá. Keby sa aplikácia pripojila herným účtom, konzola by pri hraní vypínala ovládač a zhasínala obraz.\n\nDruhý účet je zadarmo: na PlayStatione zvoliť Pridať používateľa a založiť nový účet s iným e-mailom. Hrá sa ďalej na vlastnom účte a s vlastnými hrami – druhý účet sa len „pozerá“."),

    "pa_example" to ("Příklad adresy (kód bude jiný):" to "Príklad adresy (kód bude iný):"),
    "pa_1_phone" to ("PlayStation potřebuje vědět, ke kterému účtu se CyraNix připojuje. Zjistí se to přihlášením k účtu PlayStation – jen jednou, asi dvě minuty." to "PlayStation potrebuje vedieť, ku ktorému účtu sa CyraNix pripája. Zistí sa to prihlásením k účtu PlayStation – len raz, asi dve minúty."),
    "pa_1_btn" to ("Přihlásit k účtu PlayStation" to "Prihlásiť k účtu PlayStation"),
    "pa_3_phone" to ("Záloha: přihlášení Sony v prohlížeči. Po přihlášení zůstane prázdná stránka „redirect“ – zkopírovat její adresu a vložit ji sem." to "Záloha: prihlásenie Sony v prehliadači. Po prihlásení zostane prázdna stránka „redirect“ – skopírovať jej adresu a vložiť ju sem."),
    "pa_3_btn" to ("Otevřít přihlášení Sony" to "Otvoriť prihlásenie Sony"),
    "s_quality" to ("Přesnost čtení titulků" to "Presnosť čítania titulkov"),
    "q_auto" to ("Automaticky podle TV" to "Automaticky podľa TV"),
    "q_std" to ("Standardní (šetří Wi-Fi a výkon)" to "Štandardná (šetrí Wi-Fi a výkon)"),
    "q_high" to ("Vysoká (i drobné titulky)" to "Vysoká (aj drobné titulky)"),
    "q_desc" to ("Vysoká přesnost bere z PlayStationu ostřejší kopii obrazu, takže přečte i drobné titulky. Když se překlad zpožďuje nebo vypadává, pomůže Standardní." to "Vysoká presnosť berie z PlayStationu ostrejšiu kópiu obrazu, takže prečíta aj drobné titulky. Keď sa preklad oneskoruje alebo vypadáva, pomôže Štandardná."),
    "q_restart" to ("Změněno – překlad je potřeba spustit znovu." to "Zmenené – preklad treba spustiť znova."),

    "ph_code" to ("Kód z adresy v telefonu (to, co je za „code=“)" to "Kód z adresy v telefóne (to, čo je za „code=“)"),
    "ph_check" to ("Ověřit kód" to "Overiť kód"),
    "ph_bad" to ("Kód neplatí nebo už vypršel. Je potřeba se v telefonu přihlásit znovu a opsat nový kód." to "Kód neplatí alebo už vypršal. Treba sa v telefóne prihlásiť znova a opísať nový kód."),
    "pg_need_acc" to ("Nejdřív je potřeba se přihlásit účtem PlayStation." to "Najprv sa treba prihlásiť účtom PlayStation."),

    // --- PS5 wizard: Remote Play flow ---
    "ps5_acc_done" to ("Účet je ověřený ✔" to "Účet je overený ✔"),
    "pg_1_title" to ("Zapnout na PlayStationu Remote Play" to "Zapnúť na PlayStatione Remote Play"),
    "pg_1_text" to ("Teď na PlayStationu:\n1. Přepnout se na uživatele 🔵 %s (tlačítko PS → ikona profilu → Přepnout uživatele).\n2. Otevřít Nastavení → Systém → Aplikace Remote Play a zapnout „Povolit aplikaci Remote Play“.\n3. Tamtéž zapnout „Skrýt stav připojení aplikace Remote Play“, ať ve hře nesvítí hláška o připojení.\nPak zvolit Pokračovat." to "Teraz na PlayStatione:\n1. Prepnúť sa na používateľa 🔵 %s (tlačidlo PS → ikona profilu → Prepnúť používateľa).\n2. Otvoriť Nastavenia → Systém → Remote Play a zapnúť „Povoliť Remote Play“.\n3. Tamtiež zapnúť „Skryť stav pripojenia Remote Play“, nech v hre nesvieti hlásenie o pripojení.\nPotom zvoliť Pokračovať."),
    "pg_prep_title" to ("Najít PlayStation a účet" to "Nájsť PlayStation a účet"),
    "pg_2_title" to ("Najít PlayStation" to "Nájsť PlayStation"),
    "pg_2_text" to ("Aplikace hledá PlayStation v domácí síti – musí být zapnutý. Když ho najde, adresa se vyplní sama. Když ne, je na PlayStationu: Nastavení → Síť → Stav připojení → Adresa IPv4." to "Aplikácia hľadá PlayStation v domácej sieti – musí byť zapnutý. Keď ho nájde, adresa sa vyplní sama. Keď nie, je na PlayStatione: Nastavenia → Sieť → Stav pripojenia → Adresa IPv4."),
    "pg_4_title" to ("Opsat číslo z PlayStationu" to "Opísať číslo z PlayStationu"),
    "pg_4_text" to ("Pod uživatelem 🔵 %s zvolit na PlayStationu Nastavení → Systém → Aplikace Remote Play → Spárovat zařízení (ve starším systému Propojit zařízení). Ukáže se osmimístné číslo – opsat ho sem a zvolit Spárovat. Číslo platí jen pár minut." to "Pod používateľom 🔵 %s zvoliť na PlayStatione Nastavenia → Systém → Remote Play → Spárovať zariadenie (v staršom systéme Prepojiť zariadenie). Ukáže sa osemmiestne číslo – opísať ho sem a zvoliť Spárovať. Číslo platí len pár minút."),
    "ps5_acc_wait" to ("Ověřuji účet…" to "Overujem účet…"),
    "pg_sub" to ("Spárování · %1 z %2" to "Spárovanie · %1 z %2"),

    // --- PS5 account warning ---
    "wz_pair_later" to ("Spárovat později" to "Spárovať neskôr"),
    "pg_acc_title" to ("🔵 Účet pro CyraNix" to "🔵 Účet pre CyraNix"),
    "pg_acc_text" to ("CyraNix potřebuje druhý účet PlayStation, na kterém se nehraje – s herním účtem by konzole při hraní vypínala ovladač. Druhý účet se dá založit zdarma. Hraje se dál na vlastním účtu." to "CyraNix potrebuje druhý účet PlayStation, na ktorom sa nehrá – s herným účtom by konzola pri hraní vypínala ovládač. Druhý účet sa dá založiť zadarmo. Hrá sa ďalej na vlastnom účte."),
    "pg_acc_use" to ("Použít účet 🔵 %s" to "Použiť účet 🔵 %s"),
    "pg_acc_login" to ("Přihlásit se účtem" to "Prihlásiť sa účtom"),
    "pg_acc_other" to ("Přihlásit jiný účet" to "Prihlásiť iný účet"),
    "pg_acc_done" to ("Ověřený účet: 🔵 %s" to "Overený účet: 🔵 %s"),
    "pg_acc_unknown" to ("(jméno neznámé)" to "(meno neznáme)"),

    "acc_legend" to ("🔵 Účet pro CyraNix – druhý účet, jen pro CyraNix\n🟢 Herní účet – ten, na kterém se hraje" to "🔵 Účet pre CyraNix – druhý účet, len pre CyraNix\n🟢 Herný účet – ten, na ktorom sa hrá"),
    "pg_retry" to ("Zkusit znovu" to "Skúsiť znova"),
    "ps5_fail_user" to ("PS5 nejspíš ukázal číslo pod jiným uživatelem než 🔵 %s. Na PS5 přepnout na 🔵 %s a vyvolat nové číslo, nebo se přihlásit jiným účtem." to "PS5 pravdepodobne ukázal číslo pod iným používateľom než 🔵 %s. Na PS5 prepnúť na 🔵 %s a vyvolať nové číslo, alebo sa prihlásiť iným účtom."),

    "ps5_ref_account"     to ("PS5 nepřijala účet 🔵 %s · na PS5 se na něj přepnout (přihlásí se do PSN) a zkusit znovu, jinak spárovat znovu" to "PS5 neprijal účet 🔵 %s · na PS5 sa naň prepnúť (prihlási sa do PSN) a skúsiť znova, inak spárovať znova"),
    "ps5_ref_crash"       to ("Remote Play na PS5 spadl · PS5 úplně vypnout a zapnout" to "Remote Play na PS5 spadol · PS5 úplne vypnúť a zapnúť"),
    "ps5_ref_version"     to ("PS5 a CyraNix se nedomluví · aktualizovat systém PS5 i CyraNix" to "PS5 a CyraNix sa nedohovoria · aktualizovať systém PS5 aj CyraNix"),
    "ps5_ref_unreachable" to ("PS5 nepřijímá spojení · na PS5 pod účtem 🔵 %s zapnout „Povolit aplikaci Remote Play“ a zkontrolovat, že PS5 není v režimu odpočinku" to "PS5 neprijíma spojenie · na PS5 pod účtom 🔵 %s zapnúť „Povoliť Remote Play“ a skontrolovať, že PS5 nie je v režime odpočinku"),
    "ps5_ref_repair"      to ("Spárovat znovu" to "Spárovať znova"),
    "ps5_ref_unknown"     to ("PS5 odmítla spojení · na PS5 pod účtem 🔵 %s zapnout Nastavení → Systém → Aplikace Remote Play → Povolit aplikaci Remote Play, pak PS5 úplně vypnout a zapnout" to "PS5 odmietol spojenie · na PS5 pod účtom 🔵 %s zapnúť Nastavenia → Systém → Remote Play → Povoliť Remote Play, potom PS5 úplne vypnúť a zapnúť"),
)
