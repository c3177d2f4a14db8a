/*
 * Holds the Xbox-related interface texts as two read-only lookup tables. Both tables use the same
 * string keys: `c_` keys belong to the console-choice card, and `xb_` keys cover the Xbox setup
 * steps, Microsoft account sign-in, the console list, error messages and connection-status lines.
 * Some values are `String.format`-style templates. `%s` takes a text (the sign-in page address,
 * the account name or the console name). `%d` takes an integer (minutes left on the sign-in code,
 * or seconds without a picture). A caller must pass an argument of that type, or formatting throws
 * an `IllegalFormatConversionException`. Both maps are built once when the file's top-level
 * properties are initialised and never change afterwards.
 */
package cz.cyranix.core

/**
 * Texty Xbox vrstvy: `XBOX_S` pro češtinu a slovenštinu,
 * `XBOX_X` pro ostatní jazyky (jazyk → klíč → překlad).
 */

// Základní texty: klíč → (čeština, slovenština).
val XBOX_S: Map<String, Pair<String, String>> = mapOf(
    // ── karta „Konzole" — volba, s jakou konzolí se bude hrát ──────────
    "c_console" to ("Konzole" to "Konzola"),
    "c_ps" to ("PlayStation 5" to "PlayStation 5"),
    "c_xbox" to ("Xbox Series X|S / One" to "Xbox Series X|S / One"),
    "c_ps_d" to ("Přes Remote Play, s druhým bezplatným účtem PlayStation." to "Cez Remote Play, s druhým bezplatným účtom PlayStation."),
    "c_xbox_d" to ("S účtem Microsoft, druhý účet není potřeba." to "S účtom Microsoft, druhý účet nie je potrebný."),
    "c_desc" to ("Kterou konzoli připojit? CyraNix si z ní po síti vezme jen kopii obrazu a čte z ní titulky." to "Ktorú konzolu pripojiť? CyraNix si z nej po sieti vezme len kópiu obrazu a číta z nej titulky."),

    // ── model vrstvy Xbox ───────────────────────────────────────────────
    "xb_m_ps5" to ("Xbox" to "Xbox"),
    "xb_wz_s3" to ("Připojení Xboxu" to "Pripojenie Xboxu"),
    "xb_wz_ps5" to ("Aplikace se připojí k Xboxu přes vzdálené hraní a čte z něj titulky. Hra běží dál kabelem HDMI v plné kvalitě. Přihlášení se dělá jen jednou." to "Aplikácia sa pripojí k Xboxu cez vzdialené hranie a číta z neho titulky. Hra beží ďalej káblom HDMI v plnej kvalite. Prihlásenie sa robí len raz."),

    // ── nastavení: přípravné kroky na Xboxu ─────────────────────────────
    "xb_intro" to ("Hra běží dál do televize kabelem HDMI. CyraNix se k Xboxu připojí přes vzdálené hraní jen kvůli kopii obrazu – nic neovládá a zvuk nepřehrává." to "Hra beží ďalej do televízora káblom HDMI. CyraNix sa k Xboxu pripojí cez vzdialené hranie len kvôli kópii obrazu – nič neovláda a zvuk neprehráva."),
    "xb_prep_h" to ("Příprava na Xboxu (jen poprvé)" to "Príprava na Xboxe (len prvýkrát)"),
    "xb_prep" to ("Na Xboxu otevřít Nastavení → Zařízení a připojení → Vzdálené funkce a zapnout „Povolit vzdálené funkce“. Režim napájení nastavit na „Spánek“." to "Na Xboxe otvoriť Nastavenia → Zariadenia a pripojenia → Vzdialené funkcie a zapnúť „Povoliť vzdialené funkcie“. Režim napájania nastaviť na „Spánok“."),

    // ── nastavení: přihlášení k účtu Microsoft ──────────────────────────
    "xb_login_btn" to ("Přihlásit účet Microsoft" to "Prihlásiť účet Microsoft"),
    "xb_login_wait" to ("Získávám kód…" to "Získavam kód…"),
    "xb_login_code" to ("Na telefonu nebo počítači otevřít %s a zadat tento kód:" to "Na telefóne alebo počítači otvoriť %s a zadať tento kód:"),
    "xb_login_qr" to ("Stránka se otevře i načtením čtverečku telefonem. Přihlásit se účtem, kterým se hraje na Xboxu." to "Stránka sa otvorí aj načítaním štvorčeka telefónom. Prihlásiť sa účtom, ktorým sa hrá na Xboxe."),
    "xb_login_open" to ("Otevřít stránku" to "Otvoriť stránku"),
    "xb_login_waiting" to ("Čekám na zadání kódu… (platí ještě %d min)" to "Čakám na zadanie kódu… (platí ešte %d min)"),
    "xb_login_ok" to ("Přihlášeno ✔" to "Prihlásené ✔"),
    "xb_login_fail" to ("Přihlášení se nepovedlo nebo kód vypršel. Zkusit znovu." to "Prihlásenie sa nepodarilo alebo kód vypršal. Skúsiť znova."),
    "xb_login_cancel" to ("Zrušit" to "Zrušiť"),
    "xb_signed" to ("Přihlášený účet: %s" to "Prihlásený účet: %s"),

    // ── nastavení: seznam konzolí na účtu ───────────────────────────────
    "xb_consoles_h" to ("Xboxy na účtu" to "Xboxy na účte"),
    "xb_consoles_load" to ("Načítám seznam konzolí…" to "Načítavam zoznam konzol…"),
    "xb_consoles_none" to ("Na tomto účtu není žádný Xbox se zapnutými vzdálenými funkcemi." to "Na tomto účte nie je žiadny Xbox so zapnutými vzdialenými funkciami."),
    "xb_consoles_reload" to ("Načíst znovu" to "Načítať znova"),
    "xb_choose_hint" to ("Xbox, na kterém se hraje:" to "Xbox, na ktorom sa hrá:"),
    "xb_chosen" to ("Vybraný Xbox: %s" to "Vybraný Xbox: %s"),
    "xb_on" to ("zapnutý" to "zapnutý"),
    "xb_off" to ("spí nebo je vypnutý" to "spí alebo je vypnutý"),
    "xb_logout" to ("Odhlásit účet Microsoft" to "Odhlásiť účet Microsoft"),

    // ── nastavení: chyby (srozumitelný důvod + co udělat) ───────────────
    "xb_e_auth" to ("Přihlášení vypršelo – účet Microsoft je potřeba znovu přihlásit na stránce Xbox." to "Prihlásenie vypršalo – účet Microsoft treba znova prihlásiť na stránke Xbox."),
    "xb_e_profile" to ("Tento účet Microsoft nemá profil Xbox (nebo je to dětský účet). Je potřeba se přihlásit účtem, kterým se hraje na Xboxu." to "Tento účet Microsoft nemá profil Xbox (alebo je to detský účet). Treba sa prihlásiť účtom, ktorým sa hrá na Xboxe."),
    "xb_e_not_found" to ("Vybraný Xbox na účtu není. Je potřeba ho znovu vybrat na stránce Xbox." to "Vybraný Xbox na účte nie je. Treba ho znova vybrať na stránke Xbox."),
    "xb_e_offline" to ("Xbox spí nebo je vypnutý. Po zapnutí se CyraNix připojí sám." to "Xbox spí alebo je vypnutý. Po zapnutí sa CyraNix pripojí sám."),
    "xb_e_not_ready" to ("Xbox není připravený: je potřeba na něm zapnout Vzdálené funkce a režim napájení Spánek." to "Xbox nie je pripravený: treba na ňom zapnúť Vzdialené funkcie a režim napájania Spánok."),
    "xb_e_refused" to ("Xbox spojení odmítl. Zkusit to za chvíli znovu." to "Xbox spojenie odmietol. Skúsiť to o chvíľu znova."),
    "xb_e_timeout" to ("Xbox neodpověděl včas." to "Xbox neodpovedal včas."),
    "xb_e_network" to ("Služba Xbox nejde zastihnout. Je potřeba zkontrolovat připojení k internetu." to "Služba Xbox sa nedá zastihnúť. Treba skontrolovať pripojenie na internet."),
    "xb_e_ice" to ("Obraz z Xboxu se nepodařilo spojit po domácí síti. Jsou obě zařízení ve stejné síti?" to "Obraz z Xboxu sa nepodarilo spojiť po domácej sieti. Sú obe zariadenia v rovnakej sieti?"),
    "xb_e_kicked" to ("Xbox vzdálené hraní ukončil." to "Xbox vzdialené hranie ukončil."),
    "xb_e_no_video" to ("Spojeno s Xboxem, ale obraz nechodí." to "Spojené s Xboxom, ale obraz nechodí."),

    // ── provoz: co hlavička hlásí při pokusech o připojení ──────────────
    "xb_st_connecting" to ("Připojuji se k Xboxu…" to "Pripájam sa k Xboxu…"),
    "xb_st_waiting" to ("Xbox zatím neodpovídá, zkouším to znovu…" to "Xbox zatiaľ neodpovedá, skúšam to znova…"),
    "xb_st_failed" to ("K Xboxu se nejde připojit. Je zapnutý a má zapnuté Vzdálené funkce?" to "K Xboxu sa nedá pripojiť. Je zapnutý a má zapnuté Vzdialené funkcie?"),

    // ── stránka Xbox: náhled toho, co aplikace právě dostává ────────────
    "xb_ps5_preview" to ("Co aplikace z Xboxu právě vidí" to "Čo aplikácia z Xboxu práve vidí"),

    // ── hlavička v režimu překladu ──────────────────────────────────────
    "xb_ls_connecting" to ("Překlad běží · připojuji se k Xboxu…" to "Preklad beží · pripájam sa k Xboxu…"),
    "xb_ls_retrying" to ("Překlad běží · Xbox neodpovídá, zkouším znovu" to "Preklad beží · Xbox neodpovedá, skúšam znova"),
    "xb_ls_failed" to ("Překlad běží · k Xboxu se nejde připojit" to "Preklad beží · k Xboxu sa nedá pripojiť"),
    "xb_ls_wait_image" to ("Spojeno s Xboxem · čekám na obraz…" to "Spojené s Xboxom · čakám na obraz…"),
    "xb_ls_no_image" to ("Spojeno s Xboxem, ale už %d s nepřišel žádný obraz" to "Spojené s Xboxom, ale už %d s neprišiel žiadny obraz"),
    "xb_ls_image" to ("Spojeno s Xboxem · obraz přichází" to "Spojené s Xboxom · obraz prichádza"),
    "xb_ls_stalled" to ("Spojeno s Xboxem, ale obraz se před %d s zastavil" to "Spojené s Xboxom, ale obraz sa pred %d s zastavil"),

    // ── stav spojení s Xboxem ───────────────────────────────────────────
    "xb_lv_con_on" to ("Spojeno s Xboxem" to "Spojené s Xboxom"),
    "xb_lv_con_off" to ("Nespojeno s Xboxem" to "Nespojené s Xboxom"),
)

/**
 * Maps each of eight `Lang` values (EN, PL, DE, HU, UK, ES, FR, IT) to its own key → text map. The
 * keys match those in `XBOX_S`, so adding a key means adding it to `XBOX_S` and to all eight inner
 * maps. A key left out of one language gives null from that inner map. A `Lang` without an entry
 * here gives null from `XBOX_X[lang]`. If a key appears twice inside one `mapOf`, the later value
 * silently replaces the earlier one. Each translation keeps the same placeholders as its `XBOX_S`
 * counterpart, even where the word order moves them. For example, the HU `xb_login_code` puts its
 * single `%s` in the middle of the sentence.
 */
val XBOX_X: Map<Lang, Map<String, String>> = mapOf(

    // ══════════════════════════ EN ══════════════════════════
    Lang.EN to mapOf(
        "c_console" to "Console",
        "c_ps" to "PlayStation 5",
        "c_xbox" to "Xbox Series X|S / One",
        "c_ps_d" to "Via Remote Play, with a second free PlayStation account.",
        "c_xbox_d" to "With a Microsoft account, no second account needed.",
        "c_desc" to "Which console do you play on? CyraNix only takes a copy of its picture over the network and reads the subtitles from it.",

        "xb_m_ps5" to "Xbox",
        "xb_wz_s3" to "Connect the Xbox",
        "xb_wz_ps5" to "The app connects to the Xbox via remote play and reads the subtitles from it. The game keeps running over HDMI in full quality. You sign in only once.",

        "xb_intro" to "The game keeps going to the TV over HDMI. CyraNix connects to the Xbox via remote play only to get a copy of the picture – it controls nothing and plays no sound.",
        "xb_prep_h" to "On the Xbox (first time only)",
        "xb_prep" to "On the Xbox open Settings → Devices & connections → Remote features and turn on “Enable remote features”. Set the power mode to “Sleep”.",

        "xb_login_btn" to "Sign in with a Microsoft account",
        "xb_login_wait" to "Getting a code…",
        "xb_login_code" to "On your phone or computer open %s and enter this code:",
        "xb_login_qr" to "You can also open the page by scanning the square with your phone. Sign in with the account you play with on the Xbox.",
        "xb_login_open" to "Open the page",
        "xb_login_waiting" to "Waiting for you to enter the code… (valid for %d more min)",
        "xb_login_ok" to "Signed in ✔",
        "xb_login_fail" to "Sign-in failed or the code expired. Try again.",
        "xb_login_cancel" to "Cancel",
        "xb_signed" to "Signed-in account: %s",

        "xb_consoles_h" to "Your Xboxes",
        "xb_consoles_load" to "Loading the list of consoles…",
        "xb_consoles_none" to "There is no Xbox with remote features turned on in this account.",
        "xb_consoles_reload" to "Load again",
        "xb_choose_hint" to "Choose the Xbox you play on:",
        "xb_chosen" to "Chosen Xbox: %s",
        "xb_on" to "on",
        "xb_off" to "asleep or off",
        "xb_logout" to "Sign out of the Microsoft account",

        "xb_e_auth" to "The sign-in has expired – sign in with the Microsoft account again on the Xbox page.",
        "xb_e_profile" to "This Microsoft account has no Xbox profile (or it is a child account). Sign in with the account you play with on the Xbox.",
        "xb_e_not_found" to "The chosen Xbox is not in the account. Choose it again on the Xbox page.",
        "xb_e_offline" to "The Xbox is asleep or off. Turn it on – CyraNix will connect by itself.",
        "xb_e_not_ready" to "The Xbox is not ready: turn on Remote features and the Sleep power mode.",
        "xb_e_refused" to "The Xbox refused the connection. Try again in a moment.",
        "xb_e_timeout" to "The Xbox did not answer in time.",
        "xb_e_network" to "The Xbox service cannot be reached. Check the internet connection.",
        "xb_e_ice" to "The picture from the Xbox could not be connected over the home network. Are both devices on the same network?",
        "xb_e_kicked" to "The Xbox ended remote play.",
        "xb_e_no_video" to "Connected to the Xbox, but no picture is arriving.",

        "xb_st_connecting" to "Connecting to the Xbox…",
        "xb_st_waiting" to "The Xbox is not responding yet, trying again…",
        "xb_st_failed" to "Cannot connect to the Xbox. Is it on and are Remote features turned on?",

        "xb_ps5_preview" to "What the app currently sees from the Xbox",

        "xb_ls_connecting" to "Translation running · connecting to the Xbox…",
        "xb_ls_retrying" to "Translation running · the Xbox is not responding, trying again",
        "xb_ls_failed" to "Translation running · cannot connect to the Xbox",
        "xb_ls_wait_image" to "Connected to the Xbox · waiting for the picture…",
        "xb_ls_no_image" to "Connected to the Xbox, but no picture for %d s",
        "xb_ls_image" to "Connected to the Xbox · the picture is arriving",
        "xb_ls_stalled" to "Connected to the Xbox, but the picture stopped %d s ago",

        "xb_lv_con_on" to "Connected to the Xbox",
        "xb_lv_con_off" to "Not connected to the Xbox",
    ),

    // ══════════════════════════ PL ══════════════════════════
    Lang.PL to mapOf(
        "c_console" to "Konsola",
        "c_ps" to "PlayStation 5",
        "c_xbox" to "Xbox Series X|S / One",
        "c_ps_d" to "Przez Remote Play, z drugim bezpłatnym kontem PlayStation.",
        "c_xbox_d" to "Z kontem Microsoft, drugie konto nie jest potrzebne.",
        "c_desc" to "Którą konsolę podłączyć? CyraNix pobiera z niej przez sieć tylko kopię obrazu i czyta z niej napisy.",

        "xb_m_ps5" to "Xbox",
        "xb_wz_s3" to "Połączenie z Xboxem",
        "xb_wz_ps5" to "Aplikacja łączy się z Xboxem przez granie zdalne i czyta z niego napisy. Gra działa dalej przez HDMI w pełnej jakości. Logowanie jest potrzebne tylko raz.",

        "xb_intro" to "Gra dalej trafia do telewizora przez HDMI. CyraNix łączy się z Xboxem przez granie zdalne tylko po kopię obrazu – niczym nie steruje i nie odtwarza dźwięku.",
        "xb_prep_h" to "Przygotowanie na Xboxie (tylko za pierwszym razem)",
        "xb_prep" to "Na Xboxie otworzyć Ustawienia → Urządzenia i połączenia → Funkcje zdalne i włączyć „Włącz funkcje zdalne”. Tryb zasilania ustawić na „Uśpienie”.",

        "xb_login_btn" to "Zalogować konto Microsoft",
        "xb_login_wait" to "Pobieram kod…",
        "xb_login_code" to "Na telefonie lub komputerze otworzyć %s i wpisać ten kod:",
        "xb_login_qr" to "Stronę można też otworzyć, skanując kwadrat telefonem. Zalogować się kontem używanym na Xboxie.",
        "xb_login_open" to "Otworzyć stronę",
        "xb_login_waiting" to "Czekam na wpisanie kodu… (ważny jeszcze %d min)",
        "xb_login_ok" to "Zalogowano ✔",
        "xb_login_fail" to "Logowanie się nie udało albo kod wygasł. Spróbować ponownie.",
        "xb_login_cancel" to "Anuluj",
        "xb_signed" to "Zalogowane konto: %s",

        "xb_consoles_h" to "Xboxy na koncie",
        "xb_consoles_load" to "Wczytuję listę konsol…",
        "xb_consoles_none" to "Na tym koncie nie ma Xboxa z włączonymi funkcjami zdalnymi.",
        "xb_consoles_reload" to "Wczytać ponownie",
        "xb_choose_hint" to "Xbox do gry:",
        "xb_chosen" to "Wybrany Xbox: %s",
        "xb_on" to "włączony",
        "xb_off" to "uśpiony lub wyłączony",
        "xb_logout" to "Wylogować konto Microsoft",

        "xb_e_auth" to "Logowanie wygasło – trzeba ponownie zalogować konto Microsoft na stronie Xbox.",
        "xb_e_profile" to "To konto Microsoft nie ma profilu Xbox (albo to konto dziecka). Trzeba zalogować się kontem używanym na Xboxie.",
        "xb_e_not_found" to "Wybranego Xboxa nie ma na koncie. Trzeba wybrać go ponownie na stronie Xbox.",
        "xb_e_offline" to "Xbox jest uśpiony lub wyłączony. Po włączeniu CyraNix połączy się sam.",
        "xb_e_not_ready" to "Xbox nie jest gotowy: trzeba włączyć na nim funkcje zdalne i tryb zasilania Uśpienie.",
        "xb_e_refused" to "Xbox odrzucił połączenie. Spróbować za chwilę.",
        "xb_e_timeout" to "Xbox nie odpowiedział na czas.",
        "xb_e_network" to "Nie można połączyć się z usługą Xbox. Trzeba sprawdzić połączenie z internetem.",
        "xb_e_ice" to "Nie udało się połączyć obrazu z Xboxa przez sieć domową. Czy oba urządzenia są w tej samej sieci?",
        "xb_e_kicked" to "Xbox zakończył granie zdalne.",
        "xb_e_no_video" to "Połączono z Xboxem, ale obraz nie dociera.",

        "xb_st_connecting" to "Łączę z Xboxem…",
        "xb_st_waiting" to "Xbox jeszcze nie odpowiada, próbuję ponownie…",
        "xb_st_failed" to "Nie można połączyć się z Xboxem. Czy jest włączony i ma włączone funkcje zdalne?",

        "xb_ps5_preview" to "Co aplikacja właśnie widzi z Xboxa",

        "xb_ls_connecting" to "Tłumaczenie działa · łączę z Xboxem…",
        "xb_ls_retrying" to "Tłumaczenie działa · Xbox nie odpowiada, próbuję ponownie",
        "xb_ls_failed" to "Tłumaczenie działa · nie można połączyć z Xboxem",
        "xb_ls_wait_image" to "Połączono z Xboxem · czekam na obraz…",
        "xb_ls_no_image" to "Połączono z Xboxem, ale od %d s nie ma obrazu",
        "xb_ls_image" to "Połączono z Xboxem · obraz dociera",
        "xb_ls_stalled" to "Połączono z Xboxem, ale obraz zatrzymał się %d s temu",

        "xb_lv_con_on" to "Połączono z Xboxem",
        "xb_lv_con_off" to "Brak połączenia z Xboxem",
    ),

    // ══════════════════════════ DE ══════════════════════════
    Lang.DE to mapOf(
        "c_console" to "Konsole",
        "c_ps" to "PlayStation 5",
        "c_xbox" to "Xbox Series X|S / One",
        "c_ps_d" to "Über Remote Play, mit einem zweiten kostenlosen PlayStation-Konto.",
        "c_xbox_d" to "Mit einem Microsoft-Konto, kein zweites Konto nötig.",
        "c_desc" to "Welche Konsole verbinden? CyraNix holt sich übers Netzwerk nur eine Kopie des Bildes und liest daraus die Untertitel.",

        "xb_m_ps5" to "Xbox",
        "xb_wz_s3" to "Xbox verbinden",
        "xb_wz_ps5" to "Die App verbindet sich per Remote Play mit der Xbox und liest daraus die Untertitel. Das Spiel läuft weiter über HDMI in voller Qualität. Die Anmeldung ist nur einmal nötig.",

        "xb_intro" to "Das Spiel geht weiter per HDMI an den Fernseher. CyraNix verbindet sich per Remote Play nur wegen einer Kopie des Bildes mit der Xbox – es steuert nichts und spielt keinen Ton ab.",
        "xb_prep_h" to "Vorbereitung auf der Xbox (nur beim ersten Mal)",
        "xb_prep" to "Auf der Xbox Einstellungen → Geräte & Verbindungen → Remotefunktionen öffnen und „Remotefunktionen aktivieren“ einschalten. Den Energiemodus auf „Ruhezustand“ stellen.",

        "xb_login_btn" to "Mit Microsoft-Konto anmelden",
        "xb_login_wait" to "Code wird geholt…",
        "xb_login_code" to "Auf dem Handy oder Computer %s öffnen und diesen Code eingeben:",
        "xb_login_qr" to "Die Seite lässt sich auch durch Scannen des Quadrats mit dem Handy öffnen. Mit dem Konto anmelden, mit dem auf der Xbox gespielt wird.",
        "xb_login_open" to "Seite öffnen",
        "xb_login_waiting" to "Warten auf die Eingabe des Codes… (noch %d Min. gültig)",
        "xb_login_ok" to "Angemeldet ✔",
        "xb_login_fail" to "Die Anmeldung ist fehlgeschlagen oder der Code ist abgelaufen. Noch einmal versuchen.",
        "xb_login_cancel" to "Abbrechen",
        "xb_signed" to "Angemeldetes Konto: %s",

        "xb_consoles_h" to "Xboxen im Konto",
        "xb_consoles_load" to "Liste der Konsolen wird geladen…",
        "xb_consoles_none" to "In diesem Konto gibt es keine Xbox mit eingeschalteten Remotefunktionen.",
        "xb_consoles_reload" to "Neu laden",
        "xb_choose_hint" to "Xbox zum Spielen wählen:",
        "xb_chosen" to "Gewählte Xbox: %s",
        "xb_on" to "eingeschaltet",
        "xb_off" to "im Ruhezustand oder aus",
        "xb_logout" to "Microsoft-Konto abmelden",

        "xb_e_auth" to "Die Anmeldung ist abgelaufen – das Microsoft-Konto auf der Seite Xbox erneut anmelden.",
        "xb_e_profile" to "Dieses Microsoft-Konto hat kein Xbox-Profil (oder es ist ein Kinderkonto). Mit dem Konto anmelden, mit dem auf der Xbox gespielt wird.",
        "xb_e_not_found" to "Die gewählte Xbox ist nicht im Konto. Auf der Seite Xbox erneut wählen.",
        "xb_e_offline" to "Die Xbox ist im Ruhezustand oder aus. Nach dem Einschalten verbindet sich CyraNix selbst.",
        "xb_e_not_ready" to "Die Xbox ist nicht bereit: Remotefunktionen und den Energiemodus Ruhezustand einschalten.",
        "xb_e_refused" to "Die Xbox hat die Verbindung abgelehnt. Gleich noch einmal versuchen.",
        "xb_e_timeout" to "Die Xbox hat nicht rechtzeitig geantwortet.",
        "xb_e_network" to "Der Xbox-Dienst ist nicht erreichbar. Internetverbindung prüfen.",
        "xb_e_ice" to "Das Bild der Xbox ließ sich nicht über das Heimnetz verbinden. Sind beide Geräte im selben Netz?",
        "xb_e_kicked" to "Die Xbox hat Remote Play beendet.",
        "xb_e_no_video" to "Mit der Xbox verbunden, aber es kommt kein Bild.",

        "xb_st_connecting" to "Verbindung mit der Xbox…",
        "xb_st_waiting" to "Die Xbox antwortet noch nicht, neuer Versuch…",
        "xb_st_failed" to "Keine Verbindung zur Xbox. Ist sie eingeschaltet und sind die Remotefunktionen aktiviert?",

        "xb_ps5_preview" to "Was die App gerade von der Xbox sieht",

        "xb_ls_connecting" to "Übersetzung läuft · Verbindung mit der Xbox…",
        "xb_ls_retrying" to "Übersetzung läuft · die Xbox antwortet nicht, neuer Versuch",
        "xb_ls_failed" to "Übersetzung läuft · keine Verbindung zur Xbox",
        "xb_ls_wait_image" to "Mit der Xbox verbunden · warten auf das Bild…",
        "xb_ls_no_image" to "Mit der Xbox verbunden, aber seit %d s kein Bild",
        "xb_ls_image" to "Mit der Xbox verbunden · das Bild kommt an",
        "xb_ls_stalled" to "Mit der Xbox verbunden, aber das Bild steht seit %d s",

        "xb_lv_con_on" to "Mit der Xbox verbunden",
        "xb_lv_con_off" to "Nicht mit der Xbox verbunden",
    ),

    // ══════════════════════════ HU ══════════════════════════
    Lang.HU to mapOf(
        "c_console" to "Konzol",
        "c_ps" to "PlayStation 5",
        "c_xbox" to "Xbox Series X|S / One",
        "c_ps_d" to "Remote Playen keresztül, egy második ingyenes PlayStation-fiókkal.",
        "c_xbox_d" to "Microsoft-fiókkal, második fiók nem kell.",
        "c_desc" to "Melyik konzol csatlakozzon? A CyraNix a hálózaton csak a kép másolatát veszi át, és abból olvassa a feliratokat.",

        "xb_m_ps5" to "Xbox",
        "xb_wz_s3" to "Xbox csatlakoztatása",
        "xb_wz_ps5" to "Az alkalmazás távoli játékkal csatlakozik az Xboxhoz, és abból olvassa a feliratokat. A játék továbbra is HDMI-n fut teljes minőségben. Bejelentkezni csak egyszer kell.",

        "xb_intro" to "A játék továbbra is HDMI-n megy a tévére. A CyraNix csak a kép másolata miatt csatlakozik távoli játékkal az Xboxhoz – semmit nem irányít és hangot sem játszik le.",
        "xb_prep_h" to "Előkészítés az Xboxon (csak először)",
        "xb_prep" to "Az Xboxon meg kell nyitni: Beállítások → Eszközök és kapcsolatok → Távoli funkciók, és bekapcsolni a „Távoli funkciók engedélyezése” lehetőséget. Az energiaellátási módot „Alvó” állapotra kell állítani.",

        "xb_login_btn" to "Bejelentkezés Microsoft-fiókkal",
        "xb_login_wait" to "Kód lekérése…",
        "xb_login_code" to "Telefonon vagy számítógépen meg kell nyitni ezt: %s, és beírni ezt a kódot:",
        "xb_login_qr" to "Az oldal a négyzet telefonos beolvasásával is megnyitható. Az Xboxon használt fiókkal kell bejelentkezni.",
        "xb_login_open" to "Oldal megnyitása",
        "xb_login_waiting" to "Várakozás a kód beírására… (még %d percig érvényes)",
        "xb_login_ok" to "Bejelentkezve ✔",
        "xb_login_fail" to "A bejelentkezés nem sikerült, vagy a kód lejárt. Érdemes újra megpróbálni.",
        "xb_login_cancel" to "Mégse",
        "xb_signed" to "Bejelentkezett fiók: %s",

        "xb_consoles_h" to "Xboxok a fiókban",
        "xb_consoles_load" to "A konzolok listájának betöltése…",
        "xb_consoles_none" to "Ebben a fiókban nincs bekapcsolt távoli funkciókkal rendelkező Xbox.",
        "xb_consoles_reload" to "Újratöltés",
        "xb_choose_hint" to "Az Xbox kiválasztása:",
        "xb_chosen" to "Kiválasztott Xbox: %s",
        "xb_on" to "bekapcsolva",
        "xb_off" to "alszik vagy ki van kapcsolva",
        "xb_logout" to "Kijelentkezés a Microsoft-fiókból",

        "xb_e_auth" to "A bejelentkezés lejárt – újra be kell jelentkezni a Microsoft-fiókkal az Xbox oldalon.",
        "xb_e_profile" to "Ennek a Microsoft-fióknak nincs Xbox-profilja (vagy gyermekfiók). Az Xboxon használt fiókkal kell bejelentkezni.",
        "xb_e_not_found" to "A kiválasztott Xbox nincs a fiókban. Újra ki kell választani az Xbox oldalon.",
        "xb_e_offline" to "Az Xbox alszik vagy ki van kapcsolva. Bekapcsolás után a CyraNix magától csatlakozik.",
        "xb_e_not_ready" to "Az Xbox nem áll készen: be kell kapcsolni rajta a távoli funkciókat és az Alvó energiaellátási módot.",
        "xb_e_refused" to "Az Xbox elutasította a kapcsolatot. Kicsit később érdemes újra megpróbálni.",
        "xb_e_timeout" to "Az Xbox nem válaszolt időben.",
        "xb_e_network" to "Az Xbox szolgáltatás nem érhető el. Ellenőrizni kell az internetkapcsolatot.",
        "xb_e_ice" to "Az Xbox képét nem sikerült összekapcsolni az otthoni hálózaton. Mindkét eszköz ugyanazon a hálózaton van?",
        "xb_e_kicked" to "Az Xbox befejezte a távoli játékot.",
        "xb_e_no_video" to "Csatlakozva az Xboxhoz, de nem érkezik kép.",

        "xb_st_connecting" to "Csatlakozás az Xboxhoz…",
        "xb_st_waiting" to "Az Xbox még nem válaszol, újrapróbálom…",
        "xb_st_failed" to "Nem lehet csatlakozni az Xboxhoz. Be van kapcsolva, és be vannak kapcsolva a távoli funkciók?",

        "xb_ps5_preview" to "Amit az alkalmazás most az Xboxból lát",

        "xb_ls_connecting" to "A fordítás fut · csatlakozás az Xboxhoz…",
        "xb_ls_retrying" to "A fordítás fut · az Xbox nem válaszol, újrapróbálom",
        "xb_ls_failed" to "A fordítás fut · nem lehet csatlakozni az Xboxhoz",
        "xb_ls_wait_image" to "Csatlakozva az Xboxhoz · várakozás a képre…",
        "xb_ls_no_image" to "Csatlakozva az Xboxhoz, de %d másodperce nincs kép",
        "xb_ls_image" to "Csatlakozva az Xboxhoz · érkezik a kép",
        "xb_ls_stalled" to "Csatlakozva az Xboxhoz, de a kép %d másodperce megállt",

        "xb_lv_con_on" to "Csatlakozva az Xboxhoz",
        "xb_lv_con_off" to "Nincs kapcsolat az Xboxszal",
    ),

    // ══════════════════════════ UK ══════════════════════════
    Lang.UK to mapOf(
        "c_console" to "Консоль",
        "c_ps" to "PlayStation 5",
        "c_xbox" to "Xbox Series X|S / One",
        "c_ps_d" to "Через Remote Play, з другим безкоштовним обліковим записом PlayStation.",
        "c_xbox_d" to "З обліковим записом Microsoft, другий не потрібен.",
        "c_desc" to "Яку консоль підключити? CyraNix бере з неї через мережу лише копію зображення й читає з неї субтитри.",

        "xb_m_ps5" to "Xbox",
        "xb_wz_s3" to "Підключення Xbox",
        "xb_wz_ps5" to "Застосунок підключається до Xbox через віддалену гру й читає з нього субтитри. Гра й далі йде через HDMI у повній якості. Увійти потрібно лише один раз.",

        "xb_intro" to "Гра й далі йде на телевізор через HDMI. CyraNix підключається до Xbox через віддалену гру лише заради копії зображення – нічим не керує й не відтворює звук.",
        "xb_prep_h" to "Підготовка на Xbox (лише вперше)",
        "xb_prep" to "На Xbox відкрити Налаштування → Пристрої та підключення → Віддалені функції й увімкнути «Увімкнути віддалені функції». Режим живлення встановити на «Сон».",

        "xb_login_btn" to "Увійти з обліковим записом Microsoft",
        "xb_login_wait" to "Отримую код…",
        "xb_login_code" to "На телефоні або комп’ютері відкрити %s і ввести цей код:",
        "xb_login_qr" to "Сторінку можна відкрити й скануванням квадрата телефоном. Увійти з обліковим записом, який використовується на Xbox.",
        "xb_login_open" to "Відкрити сторінку",
        "xb_login_waiting" to "Чекаю на введення коду… (дійсний ще %d хв)",
        "xb_login_ok" to "Вхід виконано ✔",
        "xb_login_fail" to "Увійти не вдалося або код прострочено. Спробувати ще раз.",
        "xb_login_cancel" to "Скасувати",
        "xb_signed" to "Обліковий запис: %s",

        "xb_consoles_h" to "Xbox в обліковому записі",
        "xb_consoles_load" to "Завантажую список консолей…",
        "xb_consoles_none" to "У цьому обліковому записі немає Xbox з увімкненими віддаленими функціями.",
        "xb_consoles_reload" to "Завантажити знову",
        "xb_choose_hint" to "Вибір Xbox для гри:",
        "xb_chosen" to "Вибраний Xbox: %s",
        "xb_on" to "увімкнений",
        "xb_off" to "спить або вимкнений",
        "xb_logout" to "Вийти з облікового запису Microsoft",

        "xb_e_auth" to "Вхід прострочено – потрібно знову увійти з обліковим записом Microsoft на сторінці Xbox.",
        "xb_e_profile" to "Цей обліковий запис Microsoft не має профілю Xbox (або це дитячий запис). Потрібно увійти з записом, який використовується на Xbox.",
        "xb_e_not_found" to "Вибраного Xbox немає в обліковому записі. Потрібно вибрати його знову на сторінці Xbox.",
        "xb_e_offline" to "Xbox спить або вимкнений. Після ввімкнення CyraNix підключиться сам.",
        "xb_e_not_ready" to "Xbox не готовий: потрібно ввімкнути на ньому віддалені функції й режим живлення «Сон».",
        "xb_e_refused" to "Xbox відхилив з’єднання. Варто спробувати трохи згодом.",
        "xb_e_timeout" to "Xbox не відповів вчасно.",
        "xb_e_network" to "Служба Xbox недоступна. Потрібно перевірити підключення до інтернету.",
        "xb_e_ice" to "Не вдалося з’єднати зображення з Xbox через домашню мережу. Чи обидва пристрої в одній мережі?",
        "xb_e_kicked" to "Xbox завершив віддалену гру.",
        "xb_e_no_video" to "З’єднано з Xbox, але зображення не надходить.",

        "xb_st_connecting" to "Підключаюся до Xbox…",
        "xb_st_waiting" to "Xbox поки не відповідає, пробую ще раз…",
        "xb_st_failed" to "Не вдається підключитися до Xbox. Чи він увімкнений і чи ввімкнені віддалені функції?",

        "xb_ps5_preview" to "Що застосунок зараз бачить з Xbox",

        "xb_ls_connecting" to "Переклад працює · підключаюся до Xbox…",
        "xb_ls_retrying" to "Переклад працює · Xbox не відповідає, пробую ще раз",
        "xb_ls_failed" to "Переклад працює · не вдається підключитися до Xbox",
        "xb_ls_wait_image" to "З’єднано з Xbox · чекаю на зображення…",
        "xb_ls_no_image" to "З’єднано з Xbox, але вже %d с немає зображення",
        "xb_ls_image" to "З’єднано з Xbox · зображення надходить",
        "xb_ls_stalled" to "З’єднано з Xbox, але зображення зупинилося %d с тому",

        "xb_lv_con_on" to "З’єднано з Xbox",
        "xb_lv_con_off" to "Немає з’єднання з Xbox",
    ),

    // ══════════════════════════ ES ══════════════════════════
    Lang.ES to mapOf(
        "c_console" to "Consola",
        "c_ps" to "PlayStation 5",
        "c_xbox" to "Xbox Series X|S / One",
        "c_ps_d" to "Mediante Remote Play, con una segunda cuenta de PlayStation gratuita.",
        "c_xbox_d" to "Con una cuenta Microsoft, no hace falta una segunda cuenta.",
        "c_desc" to "¿Qué consola conectar? CyraNix solo toma por la red una copia de la imagen y lee de ella los subtítulos.",

        "xb_m_ps5" to "Xbox",
        "xb_wz_s3" to "Conectar la Xbox",
        "xb_wz_ps5" to "La app se conecta a la Xbox mediante el juego remoto y lee de ella los subtítulos. El juego sigue por HDMI con calidad completa. Solo hay que iniciar sesión una vez.",

        "xb_intro" to "El juego sigue llegando al televisor por HDMI. CyraNix se conecta a la Xbox mediante el juego remoto solo para obtener una copia de la imagen: no controla nada ni reproduce sonido.",
        "xb_prep_h" to "En la Xbox (solo la primera vez)",
        "xb_prep" to "En la Xbox abrir Configuración → Dispositivos y conexiones → Características remotas y activar «Habilitar características remotas». Poner el modo de energía en «Suspensión».",

        "xb_login_btn" to "Iniciar sesión con una cuenta Microsoft",
        "xb_login_wait" to "Obteniendo un código…",
        "xb_login_code" to "En el móvil o el ordenador abrir %s e introducir este código:",
        "xb_login_qr" to "La página también se abre escaneando el cuadrado con el móvil. Iniciar sesión con la cuenta que se usa en la Xbox.",
        "xb_login_open" to "Abrir la página",
        "xb_login_waiting" to "Esperando el código… (válido %d min más)",
        "xb_login_ok" to "Sesión iniciada ✔",
        "xb_login_fail" to "No se pudo iniciar sesión o el código caducó. Volver a intentarlo.",
        "xb_login_cancel" to "Cancelar",
        "xb_signed" to "Cuenta con sesión iniciada: %s",

        "xb_consoles_h" to "Xbox de la cuenta",
        "xb_consoles_load" to "Cargando la lista de consolas…",
        "xb_consoles_none" to "En esta cuenta no hay ninguna Xbox con las características remotas activadas.",
        "xb_consoles_reload" to "Volver a cargar",
        "xb_choose_hint" to "Elegir la Xbox para jugar:",
        "xb_chosen" to "Xbox elegida: %s",
        "xb_on" to "encendida",
        "xb_off" to "en suspensión o apagada",
        "xb_logout" to "Cerrar sesión de la cuenta Microsoft",

        "xb_e_auth" to "La sesión ha caducado: hay que volver a iniciar sesión con la cuenta Microsoft en la página Xbox.",
        "xb_e_profile" to "Esta cuenta Microsoft no tiene perfil de Xbox (o es una cuenta infantil). Hay que iniciar sesión con la cuenta que se usa en la Xbox.",
        "xb_e_not_found" to "La Xbox elegida no está en la cuenta. Hay que volver a elegirla en la página Xbox.",
        "xb_e_offline" to "La Xbox está en suspensión o apagada. Al encenderla, CyraNix se conectará solo.",
        "xb_e_not_ready" to "La Xbox no está lista: hay que activar en ella las características remotas y el modo de energía Suspensión.",
        "xb_e_refused" to "La Xbox rechazó la conexión. Volver a intentarlo dentro de un momento.",
        "xb_e_timeout" to "La Xbox no respondió a tiempo.",
        "xb_e_network" to "No se puede contactar con el servicio de Xbox. Hay que comprobar la conexión a internet.",
        "xb_e_ice" to "No se pudo conectar la imagen de la Xbox por la red doméstica. ¿Están ambos dispositivos en la misma red?",
        "xb_e_kicked" to "La Xbox terminó el juego remoto.",
        "xb_e_no_video" to "Conectado a la Xbox, pero no llega imagen.",

        "xb_st_connecting" to "Conectando con la Xbox…",
        "xb_st_waiting" to "La Xbox aún no responde, lo intento de nuevo…",
        "xb_st_failed" to "No se puede conectar a la Xbox. ¿Está encendida y con las características remotas activadas?",

        "xb_ps5_preview" to "Lo que la app ve ahora de la Xbox",

        "xb_ls_connecting" to "Traducción en marcha · conectando con la Xbox…",
        "xb_ls_retrying" to "Traducción en marcha · la Xbox no responde, lo intento de nuevo",
        "xb_ls_failed" to "Traducción en marcha · no se puede conectar a la Xbox",
        "xb_ls_wait_image" to "Conectado a la Xbox · esperando la imagen…",
        "xb_ls_no_image" to "Conectado a la Xbox, pero sin imagen desde hace %d s",
        "xb_ls_image" to "Conectado a la Xbox · la imagen llega",
        "xb_ls_stalled" to "Conectado a la Xbox, pero la imagen se detuvo hace %d s",

        "xb_lv_con_on" to "Conectado a la Xbox",
        "xb_lv_con_off" to "No conectado a la Xbox",
    ),

    // ══════════════════════════ FR ══════════════════════════
    Lang.FR to mapOf(
        "c_console" to "Console",
        "c_ps" to "PlayStation 5",
        "c_xbox" to "Xbox Series X|S / One",
        "c_ps_d" to "Via Remote Play, avec un second compte PlayStation gratuit.",
        "c_xbox_d" to "Avec un compte Microsoft, pas besoin d’un second compte.",
        "c_desc" to "Quelle console connecter ? CyraNix ne prend par le réseau qu’une copie de l’image et y lit les sous-titres.",

        "xb_m_ps5" to "Xbox",
        "xb_wz_s3" to "Connexion de la Xbox",
        "xb_wz_ps5" to "L’appli se connecte à la Xbox par le jeu à distance et y lit les sous-titres. Le jeu continue en HDMI en pleine qualité. La connexion au compte ne se fait qu’une fois.",

        "xb_intro" to "Le jeu continue d’arriver sur la TV en HDMI. CyraNix se connecte à la Xbox par le jeu à distance uniquement pour une copie de l’image : il ne commande rien et ne joue aucun son.",
        "xb_prep_h" to "Sur la Xbox (la première fois seulement)",
        "xb_prep" to "Sur la Xbox, ouvrir Paramètres → Appareils et connexions → Fonctionnalités à distance et activer « Activer les fonctionnalités à distance ». Régler le mode d’alimentation sur « Veille ».",

        "xb_login_btn" to "Se connecter avec un compte Microsoft",
        "xb_login_wait" to "Obtention d’un code…",
        "xb_login_code" to "Sur un téléphone ou un ordinateur, ouvrir %s et saisir ce code :",
        "xb_login_qr" to "La page s’ouvre aussi en scannant le carré avec le téléphone. Se connecter avec le compte utilisé sur la Xbox.",
        "xb_login_open" to "Ouvrir la page",
        "xb_login_waiting" to "En attente du code… (encore valable %d min)",
        "xb_login_ok" to "Connecté ✔",
        "xb_login_fail" to "La connexion a échoué ou le code a expiré. Réessayer.",
        "xb_login_cancel" to "Annuler",
        "xb_signed" to "Compte connecté : %s",

        "xb_consoles_h" to "Xbox du compte",
        "xb_consoles_load" to "Chargement de la liste des consoles…",
        "xb_consoles_none" to "Ce compte n’a aucune Xbox avec les fonctionnalités à distance activées.",
        "xb_consoles_reload" to "Recharger",
        "xb_choose_hint" to "Choisir la Xbox utilisée pour jouer :",
        "xb_chosen" to "Xbox choisie : %s",
        "xb_on" to "allumée",
        "xb_off" to "en veille ou éteinte",
        "xb_logout" to "Se déconnecter du compte Microsoft",

        "xb_e_auth" to "La connexion a expiré – reconnecter le compte Microsoft sur la page Xbox.",
        "xb_e_profile" to "Ce compte Microsoft n’a pas de profil Xbox (ou c’est un compte enfant). Se connecter avec le compte utilisé sur la Xbox.",
        "xb_e_not_found" to "La Xbox choisie n’est pas dans le compte. La choisir à nouveau sur la page Xbox.",
        "xb_e_offline" to "La Xbox est en veille ou éteinte. Une fois la Xbox allumée, CyraNix s’y connectera tout seul.",
        "xb_e_not_ready" to "La Xbox n’est pas prête : activer les fonctionnalités à distance et le mode d’alimentation Veille.",
        "xb_e_refused" to "La Xbox a refusé la connexion. Réessayer dans un instant.",
        "xb_e_timeout" to "La Xbox n’a pas répondu à temps.",
        "xb_e_network" to "Le service Xbox est injoignable. Vérifier la connexion à internet.",
        "xb_e_ice" to "Impossible de relier l’image de la Xbox par le réseau domestique. Les deux appareils sont-ils sur le même réseau ?",
        "xb_e_kicked" to "La Xbox a mis fin au jeu à distance.",
        "xb_e_no_video" to "Connecté à la Xbox, mais aucune image n’arrive.",

        "xb_st_connecting" to "Connexion à la Xbox…",
        "xb_st_waiting" to "La Xbox ne répond pas encore, nouvel essai…",
        "xb_st_failed" to "Impossible de se connecter à la Xbox. Est-elle allumée, avec les fonctionnalités à distance activées ?",

        "xb_ps5_preview" to "Ce que l’appli voit en ce moment de la Xbox",

        "xb_ls_connecting" to "Traduction en cours · connexion à la Xbox…",
        "xb_ls_retrying" to "Traduction en cours · la Xbox ne répond pas, nouvel essai",
        "xb_ls_failed" to "Traduction en cours · impossible de se connecter à la Xbox",
        "xb_ls_wait_image" to "Connecté à la Xbox · en attente de l’image…",
        "xb_ls_no_image" to "Connecté à la Xbox, mais aucune image depuis %d s",
        "xb_ls_image" to "Connecté à la Xbox · l’image arrive",
        "xb_ls_stalled" to "Connecté à la Xbox, mais l’image s’est arrêtée il y a %d s",

        "xb_lv_con_on" to "Connecté à la Xbox",
        "xb_lv_con_off" to "Non connecté à la Xbox",
    ),

    // ══════════════════════════ IT ══════════════════════════
    Lang.IT to mapOf(
        "c_console" to "Console",
        "c_ps" to "PlayStation 5",
        "c_xbox" to "Xbox Series X|S / One",
        "c_ps_d" to "Tramite Remote Play, con un secondo account PlayStation gratuito.",
        "c_xbox_d" to "Con un account Microsoft, non serve un secondo account.",
        "c_desc" to "Quale console collegare? CyraNix prende dalla rete solo una copia dell’immagine e ne legge i sottotitoli.",

        "xb_m_ps5" to "Xbox",
        "xb_wz_s3" to "Collegamento della Xbox",
        "xb_wz_ps5" to "L’app si collega alla Xbox tramite il gioco remoto e ne legge i sottotitoli. Il gioco continua via HDMI in piena qualità. L’accesso si fa una volta sola.",

        "xb_intro" to "Il gioco continua ad arrivare al televisore via HDMI. CyraNix si collega alla Xbox tramite il gioco remoto solo per una copia dell’immagine: non controlla nulla e non riproduce audio.",
        "xb_prep_h" to "Sulla Xbox (solo la prima volta)",
        "xb_prep" to "Sulla Xbox aprire Impostazioni → Dispositivi e connessioni → Funzionalità remote e attivare «Abilita le funzionalità remote». Impostare la modalità di alimentazione su «Sospensione».",

        "xb_login_btn" to "Accedere con un account Microsoft",
        "xb_login_wait" to "Ottengo un codice…",
        "xb_login_code" to "Sul telefono o sul computer aprire %s e inserire questo codice:",
        "xb_login_qr" to "La pagina si apre anche inquadrando il quadrato con il telefono. Accedere con l’account usato sulla Xbox.",
        "xb_login_open" to "Aprire la pagina",
        "xb_login_waiting" to "In attesa del codice… (valido ancora %d min)",
        "xb_login_ok" to "Accesso eseguito ✔",
        "xb_login_fail" to "Accesso non riuscito o codice scaduto. Riprovare.",
        "xb_login_cancel" to "Annulla",
        "xb_signed" to "Account collegato: %s",

        "xb_consoles_h" to "Xbox dell’account",
        "xb_consoles_load" to "Carico l’elenco delle console…",
        "xb_consoles_none" to "In questo account non c’è nessuna Xbox con le funzionalità remote attive.",
        "xb_consoles_reload" to "Ricaricare",
        "xb_choose_hint" to "Scegliere la Xbox per giocare:",
        "xb_chosen" to "Xbox scelta: %s",
        "xb_on" to "accesa",
        "xb_off" to "in sospensione o spenta",
        "xb_logout" to "Uscire dall’account Microsoft",

        "xb_e_auth" to "L’accesso è scaduto: accedere di nuovo con l’account Microsoft nella pagina Xbox.",
        "xb_e_profile" to "Questo account Microsoft non ha un profilo Xbox (oppure è un account per bambini). Accedere con l’account usato sulla Xbox.",
        "xb_e_not_found" to "La Xbox scelta non è nell’account. Sceglierla di nuovo nella pagina Xbox.",
        "xb_e_offline" to "La Xbox è in sospensione o spenta. Una volta accesa, CyraNix si collegherà da solo.",
        "xb_e_not_ready" to "La Xbox non è pronta: attivare le funzionalità remote e la modalità di alimentazione Sospensione.",
        "xb_e_refused" to "La Xbox ha rifiutato la connessione. Riprovare tra un momento.",
        "xb_e_timeout" to "La Xbox non ha risposto in tempo.",
        "xb_e_network" to "Il servizio Xbox non è raggiungibile. Controllare la connessione a internet.",
        "xb_e_ice" to "Non è stato possibile collegare l’immagine della Xbox tramite la rete di casa. I due dispositivi sono sulla stessa rete?",
        "xb_e_kicked" to "La Xbox ha terminato il gioco remoto.",
        "xb_e_no_video" to "Collegato alla Xbox, ma l’immagine non arriva.",

        "xb_st_connecting" to "Mi collego alla Xbox…",
        "xb_st_waiting" to "La Xbox non risponde ancora, riprovo…",
        "xb_st_failed" to "Impossibile collegarsi alla Xbox. È accesa e con le funzionalità remote attive?",

        "xb_ps5_preview" to "Cosa vede ora l’app dalla Xbox",

        "xb_ls_connecting" to "Traduzione attiva · mi collego alla Xbox…",
        "xb_ls_retrying" to "Traduzione attiva · la Xbox non risponde, riprovo",
        "xb_ls_failed" to "Traduzione attiva · impossibile collegarsi alla Xbox",
        "xb_ls_wait_image" to "Collegato alla Xbox · attendo l’immagine…",
        "xb_ls_no_image" to "Collegato alla Xbox, ma nessuna immagine da %d s",
        "xb_ls_image" to "Collegato alla Xbox · l’immagine arriva",
        "xb_ls_stalled" to "Collegato alla Xbox, ma l’immagine si è fermata %d s fa",

        "xb_lv_con_on" to "Collegato alla Xbox",
        "xb_lv_con_off" to "Non collegato alla Xbox",
    ),
)
