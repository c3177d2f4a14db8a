package cz.cyranix.core

// Czech and Slovak text per key.
val UI_S: Map<String, Pair<String, String>> = mapOf(
    "steps_of" to (
        "Krok %1 z %2" to "Krok %1 z %2"),
    "help_ps5" to (
        "Celý postup s odkazy na založení účtu" to "Celý postup s odkazmi na založenie účtu"),
    "help_qr_note" to (
        "Naskenovat telefonem (i iPhonem). Když výrobce odkaz změní, na stránce jsou záložní." to
        "Naskenovať telefónom (aj iPhonom). Keď výrobca odkaz zmení, na stránke sú záložné."),
    "sup_row" to (
        "Podpořit CyraNix ☕" to "Podporiť CyraNix ☕"),
    "fb_row" to (
        "CyraNix na Facebooku" to "CyraNix na Facebooku"),
    "sup_qr" to (
        "Naskenovat telefonem (i iPhonem). Příspěvek je dobrovolný – aplikace funguje stejně i bez něj." to
        "Naskenovať telefónom (aj iPhonom). Príspevok je dobrovoľný – aplikácia funguje rovnako aj bez neho."),
    "ps5_rest" to (
        "Aby se PS5 dal z aplikace probudit z režimu odpočinku: Nastavení → Systém → Úspora" +
        " energie → Funkce dostupné v režimu odpočinku → zapnout „Zůstaňte připojeni k inte" +
        "rnetu“ a „Povolit zapnutí systému PS5 ze sítě“." to "Aby sa PS5 dal z aplikácie prebu" +
        "diť z pokojového režimu: Nastavenia → Systém → Úspora energie → Funkcie dostupné " +
        "v pokojovom režime → zapnúť „Zostať pripojený na internet“ a „Povoliť zapnutie s" +
        "ystému PS5 zo siete“."),
    "wz_dev" to (
        "Zařízení" to "Zariadenie"),
    "wz_langs" to (
        "Jazyky" to "Jazyky"),
    "l_src_lang" to (
        "Překládat z" to "Prekladať z"),
    "wz_tv" to (
        "Televize" to "Televízor"),
    "wz_g_dev" to (
        "Zařízení a TV" to "Zariadenie a TV"),
    "wz_g_tr" to (
        "Překlad" to "Preklad"),
    "wz_g_conn" to (
        "Připojení" to "Pripojenie"),
    "vs_row" to (
        "Video k tomuto kroku" to "Video k tomuto kroku"),
    "wz_dev_q" to (
        "Na čem CyraNix běží?" to "Na čom CyraNix beží?"),
    "dev_tv" to (
        "Android TV nebo box s Androidem" to "Android TV alebo box s Androidom"),
    "dev_tv_d" to (
        """Zařízení zapojené do televize. Titulky ukáže samo přes obraz hry, nebo je pošle do televize LG či Samsung.""" to """Zariadenie zapojené do televízora. Titulky ukáže samo cez obraz hry, alebo ich pošle do televízora LG či Samsung."""),
    "dev_phone" to (
        "Telefon nebo tablet" to "Telefón alebo tablet"),
    "dev_phone_d" to (
        """Čte obraz z konzole a hotové titulky posílá do aplikace CyraNix v televizi LG nebo Samsung.""" to """Číta obraz z konzoly a hotové titulky posiela do aplikácie CyraNix v televízore LG alebo Samsung."""),
    "wz_con_q" to (
        "Jakou konzoli nastavit?" to "Akú konzolu nastaviť?"),
    "wz_tv_q" to (
        "Kde se mají titulky ukazovat?" to "Kde sa majú titulky ukazovať?"),
    "tv_android_d" to (
        """Pruh s překladem ukáže toto zařízení přes obraz hry.""" to """Pruh s prekladom ukáže toto zariadenie cez obraz hry."""),
    "wz_tv_later" to (
        "Aplikaci do televize jde nahrát i později – tlačítko je na stránce Domů a v Instal" +
        "aci (kapitola 3)." to "Aplikáciu do televízora je možné nahrať aj neskôr – tlačidlo " +
        "je na stránke Domov a v Inštalácii (kapitola 3)."),
    "wz_tv_found" to (
        "V síti · %s" to "V sieti · %s"),
    "sum_q" to (
        "Co změnit?" to "Čo zmeniť?"),
    "sum_nopair" to (
        "nespárováno" to "nespárované"),
    "w_install" to (
        "Nahrát do TV" to "Nahrať do TV"),
    "st_general" to (
        "Obecné" to "Všeobecné"),
    "st_read" to (
        "Čtení a překlad" to "Čítanie a preklad"),
    "help_settings" to (
        "Volby v Nastavení" to "Voľby v Nastaveniach"),
    "st_demo" to (
        "Demo režim" to "Demo režim"),
    "tv_profile_for" to (
        "Vzhled a oblasti pro TV %s" to "Vzhľad a oblasti pre TV %s"),
    "w_overlay" to (
        "Zobrazení titulků přes jiné aplikace není povolené" to "Zobrazenie titulkov cez iné" +
        " aplikácie nie je povolené"),
    "w_model" to (
        "%s · chybí jazykový balíček" to "%s · chýba jazykový balík"),
    "chk_ps5_missing" to (
        "PlayStation není spárovaný" to "PlayStation nie je spárovaný"),
    "xb_chk_ps5_missing" to (
        "Xbox není vybraný" to "Xbox nie je vybraný"),
    "rp_hide" to (
        """Hláška „Aplikace Remote Play je připojena“ ve hře zmizí volbou na PlayStationu: Nastavení → Systém → Aplikace Remote Play → „Skrýt stav připojení aplikace Remote Play“ (anglicky Hide Remote Play Connection Status). Nastavuje se pod herním uživatelem a pro jistotu i pod druhým. Když volba chybí, pomůže aktualizace systému PlayStationu.""" to """Hlásenie „Aplikácia Remote Play je pripojená“ v hre zmizne voľbou na PlayStatione: Nastavenia → Systém → Remote Play → „Skryť stav pripojenia Remote Play“ (anglicky Hide Remote Play Connection Status). Nastavuje sa pod herným používateľom a pre istotu aj pod druhým. Ak voľba chýba, pomôže aktualizácia systému PlayStationu."""),
    "h_bar_ok" to (
        "Pruh s překladem přes obraz: povolený" to "Pruh s prekladom cez obraz: povolený"),
    "h_net_cable" to ("Síť: kabel" to "Sieť: kábel"),
    "h_net_5" to ("Síť: Wi-Fi 5 GHz" to "Sieť: Wi-Fi 5 GHz"),
    "h_net_24" to ("Síť: Wi-Fi 2,4 GHz" to "Sieť: Wi-Fi 2,4 GHz"),
    "h_speed" to ("Čtení titulků: %d ms" to "Čítanie titulkov: %d ms"),
    "h_offline" to (
        "offline překlad" to "offline preklad"),
    "h_battery_fix" to (
        "Povolit běh na pozadí" to "Povoliť beh na pozadí"),
    "h_ver_tv" to (
        "v TV %s" to "v TV %s"),
    "h_ver_new" to (
        "nová %s" to "nová %s"),
    "h_tv_app_none" to (
        "CyraNix v TV %s · chybí" to "CyraNix v TV %s · chýba"),
    "st_wait_tv" to (
        "Čeká na TV" to "Čaká na TV"),
    "lk_text" to (
        "Písmo" to "Písmo"),
    "lk_bar" to (
        "Pruh s překladem" to "Pruh s prekladom"),
    "h_con_wait" to (
        "připojuji…" to "pripájam…"),
    "h_con_noimg" to (
        "obraz nepřichází" to "obraz neprichádza"),
    "h_con_fail" to (
        "nedaří se připojit" to "nedarí sa pripojiť"),
    "h_con_ready" to (
        "spárováno" to "spárované"),
    "uc_row" to (
        "Nová verze" to "Nová verzia"),
    "uc_check" to (
        "zjistit" to "zistiť"),
    "uc_busy" to (
        "zjišťování…" to "zisťovanie…"),
    "uc_ok" to (
        "aktuální · %s" to "aktuálna · %s"),
    "uc_new" to (
        "nová %s · Domů" to "nová %s · Domov"),
    "un_channel" to (
        "Nové verze" to "Nové verzie"),
    "un_title" to (
        "Nová verze CyraNix %s" to "Nová verzia CyraNix %s"),
    "un_text" to (
        "Otevřít CyraNix · Aktualizovat" to "Otvoriť CyraNix · Aktualizovať")
)

// Text per key for the other languages.
val UI_X: Map<Lang, Map<String, String>> = mapOf(
    Lang.EN to mapOf(
        "h_con_wait" to "connecting…",
        "h_con_noimg" to "no picture",
        "h_con_fail" to "can’t connect",
        "h_con_ready" to "paired",
        "lk_text" to "Text",
        "lk_bar" to "Translation bar",
        "h_bar_ok" to "Translation bar over the picture: allowed",
        "h_net_cable" to "Network: cable",
        "h_net_5" to "Network: Wi-Fi 5 GHz",
        "h_net_24" to "Network: Wi-Fi 2.4 GHz",
        "h_speed" to "Reading subtitles: %d ms",
        "h_offline" to "offline translation",
        "h_battery_fix" to "Allow background use",
        "h_ver_tv" to "on TV %s",
        "h_ver_new" to "new %s",
        "h_tv_app_none" to "CyraNix on TV %s · missing",
        "st_wait_tv" to "Waiting for TV",
        "steps_of" to "Step %1 of %2",
        "help_ps5" to "Full steps with links to create the account",
        "help_qr_note" to
            """Scan it with a phone (iPhone too). If the maker moves the page, the page lists fallback links.""",
        "sup_row" to "Support CyraNix ☕",
        "fb_row" to "CyraNix on Facebook",
        "sup_qr" to
            """Scan it with a phone (iPhone too). Support is voluntary – the app works the same without it.""",
        "ps5_rest" to
            """So the app can wake the PS5 from rest mode: Settings → System → Power Saving → Features Available in Rest Mode → turn on “Stay Connected to the Internet” and “Enable Turning On PS5 from Network”.""",
        "rp_hide" to
            """So the game doesn’t keep showing “Remote Play app is connected”: on the PlayStation open Settings → System → Remote Play and turn on “Hide Remote Play Connection Status”. Set it under your gaming user and, to be safe, under the second one too. If the option is missing, update the PlayStation system software.""",
        "w_overlay" to "Showing subtitles over other apps is not allowed",
        "w_model" to "%s · language pack missing",
        "chk_ps5_missing" to "PlayStation is not paired",
        "xb_chk_ps5_missing" to "No Xbox is selected",
        "tv_profile_for" to "Look and areas for the TV %s (each TV has its own)",
        "st_demo" to "Demo mode",
        "st_general" to "General",
        "st_read" to "Reading & translation",
        "help_settings" to "Options in Settings",
        "wz_dev" to "Device",
        "wz_langs" to "Languages",
        "l_src_lang" to "Translate from",
        "wz_tv" to "TV",
        "wz_g_dev" to "Device and TV",
        "wz_g_tr" to "Translation",
        "wz_g_conn" to "Connection",
        "vs_row" to "Video for this step",
        "wz_dev_q" to "What is CyraNix running on?",
        "dev_tv" to "Android TV or an Android box",
        "dev_tv_d" to
            "A device connected to the TV. It shows the subtitles itself over the game picture, or sends them to an LG or Samsung TV.",
        "dev_phone" to "Phone or tablet",
        "dev_phone_d" to
            "Reads the picture from the console and sends finished subtitles to the CyraNix app on an LG or Samsung TV.",
        "wz_con_q" to "Which console do you play on?",
        "wz_tv_q" to "Where should the subtitles appear?",
        "tv_android_d" to "This device shows the translation bar over the game picture.",
        "wz_tv_later" to
            "You can also install the app on the TV later – the button is on the Home page and in Setup (chapter 3).",
        "wz_tv_found" to "On the network · %s",
        "sum_q" to "What do you want to change?",
        "sum_nopair" to "not paired",
        "w_install" to "Install on the TV",
        "uc_row" to "New version",
        "uc_check" to "check",
        "uc_busy" to "checking…",
        "uc_ok" to "up to date · %s",
        "uc_new" to "new %s · Home",
        "un_channel" to "New versions",
        "un_title" to "New CyraNix version %s",
        "un_text" to "Open CyraNix · Update"
    ),
    Lang.PL to mapOf(
        "h_con_wait" to "łączę…",
        "h_con_noimg" to "brak obrazu",
        "h_con_fail" to "nie udaje się połączyć",
        "h_con_ready" to "sparowano",
        "lk_text" to "Czcionka",
        "lk_bar" to "Pasek z tłumaczeniem",
        "h_bar_ok" to "Pasek z tłumaczeniem nad obrazem: dozwolony",
        "h_net_cable" to "Sieć: kabel",
        "h_net_5" to "Sieć: Wi-Fi 5 GHz",
        "h_net_24" to "Sieć: Wi-Fi 2,4 GHz",
        "h_speed" to "Odczyt napisów: %d ms",
        "h_offline" to "tłumaczenie offline",
        "h_battery_fix" to "Zezwolić na działanie w tle",
        "h_ver_tv" to "w TV %s",
        "h_ver_new" to "nowa %s",
        "h_tv_app_none" to "CyraNix w TV %s · brak",
        "st_wait_tv" to "Czeka na TV",
        "steps_of" to "Krok %1 z %2",
        "help_ps5" to "Cały postęp z linkami do założenia konta",
        "help_qr_note" to
            """Zeskanować telefonem (także iPhonem). Gdy producent zmieni link, na stronie są zapasowe.""",
        "sup_row" to "Wsparcie ReCaptionu ☕",
        "fb_row" to "CyraNix na Facebooku",
        "sup_qr" to
            """Zeskanować telefonem (także iPhonem). Wsparcie jest dobrowolne – aplikacja działa tak samo i bez niego.""",
        "ps5_rest" to
            """Aby aplikacja mogła wybudzić PS5 z trybu spoczynku: Ustawienia → System → Oszczędzanie energii → Funkcje dostępne w trybie spoczynku → włączyć „Pozostań połączony z internetem” i „Włącz uruchamianie PS5 przez sieć”.""",
        "rp_hide" to
            """Żeby w grze nie świecił się stale komunikat o połączeniu Remote Play: na PlayStation otworzyć Ustawienia → System → Remote Play i włączyć „Ukryj stan połączenia Remote Play” (ang. Hide Remote Play Connection Status). Ustawić to na użytkowniku do gry i dla pewności też na drugim. Jeśli tej opcji nie ma, trzeba zaktualizować oprogramowanie PlayStation.""",
        "w_overlay" to "Wyświetlanie napisów nad innymi aplikacjami nie jest dozwolone",
        "w_model" to "%s · brak pakietu językowego",
        "chk_ps5_missing" to "PlayStation nie jest sparowane",
        "xb_chk_ps5_missing" to "Nie wybrano Xboxa",
        "tv_profile_for" to "Wygląd i obszary dla telewizora %s (każdy telewizor ma własne)",
        "st_demo" to "Tryb demo",
        "st_general" to "Ogólne",
        "st_read" to "Odczyt i tłumaczenie",
        "help_settings" to "Opcje w Ustawieniach",
        "wz_dev" to "Urządzenie",
        "wz_langs" to "Języki",
        "l_src_lang" to "Tłumaczyć z",
        "wz_tv" to "Telewizor",
        "wz_g_dev" to "Urządzenie i TV",
        "wz_g_tr" to "Tłumaczenie",
        "wz_g_conn" to "Połączenie",
        "vs_row" to "Wideo do tego kroku",
        "wz_dev_q" to "Na czym działa CyraNix?",
        "dev_tv" to "Android TV lub przystawka z Androidem",
        "dev_tv_d" to
            """Urządzenie podłączone do telewizora. Samo pokaże napisy na obrazie gry albo wyśle je do telewizora LG lub Samsung.""",
        "dev_phone" to "Telefon lub tablet",
        "dev_phone_d" to
            """Odczytuje obraz z konsoli i gotowe napisy wysyła do aplikacji CyraNix w telewizorze LG lub Samsung.""",
        "wz_con_q" to "Jaką konsolę ustawić?",
        "wz_tv_q" to "Gdzie mają się wyświetlać napisy?",
        "tv_android_d" to "Pasek z tłumaczeniem pokaże to urządzenie na obrazie gry.",
        "wz_tv_later" to
            "Aplikację na telewizor można wgrać także później – przycisk jest na stronie Start i" +
            " w Instalacji (rozdział 3).",
        "wz_tv_found" to "W sieci · %s",
        "sum_q" to "Co zmienić?",
        "sum_nopair" to "niesparowane",
        "w_install" to "Wgrać na telewizor",
        "uc_row" to "Nowa wersja",
        "uc_check" to "sprawdzić",
        "uc_busy" to "sprawdzanie…",
        "uc_ok" to "aktualna · %s",
        "uc_new" to "nowa %s · Start",
        "un_channel" to "Nowe wersje",
        "un_title" to "Nowa wersja ReCaptionu %s",
        "un_text" to "Otworzyć CyraNix · Aktualizować"
    ),
    Lang.DE to mapOf(
        "h_con_wait" to "verbinde…",
        "h_con_noimg" to "kein Bild",
        "h_con_fail" to "Verbindung klappt nicht",
        "h_con_ready" to "gekoppelt",
        "lk_text" to "Schrift",
        "lk_bar" to "Übersetzungsbalken",
        "h_bar_ok" to "Übersetzungsbalken über dem Bild: erlaubt",
        "h_net_cable" to "Netzwerk: Kabel",
        "h_net_5" to "Netzwerk: WLAN 5 GHz",
        "h_net_24" to "Netzwerk: WLAN 2,4 GHz",
        "h_speed" to "Untertitel lesen: %d ms",
        "h_offline" to "Offline-Übersetzung",
        "h_battery_fix" to "Hintergrundnutzung erlauben",
        "h_ver_tv" to "auf TV %s",
        "h_ver_new" to "neu %s",
        "h_tv_app_none" to "CyraNix auf TV %s · fehlt",
        "st_wait_tv" to "Wartet auf TV",
        "steps_of" to "Schritt %1 von %2",
        "help_ps5" to "Alle Schritte mit Links zum Anlegen des Kontos",
        "help_qr_note" to
            """Mit dem Handy scannen (auch iPhone). Ändert der Hersteller den Link, stehen auf der Seite Ersatzlinks.""",
        "sup_row" to "CyraNix unterstützen ☕",
        "fb_row" to "CyraNix auf Facebook",
        "sup_qr" to
            """Mit dem Handy scannen (auch iPhone). Die Unterstützung ist freiwillig – die App funktioniert ohne sie genauso.""",
        "ps5_rest" to
            """Damit die App die PS5 aus dem Ruhemodus wecken kann: Einstellungen → System → Energiesparen → Im Ruhemodus verfügbare Funktionen → „Mit dem Internet verbunden bleiben“ und „Einschalten der PS5 über das Netzwerk aktivieren“ einschalten.""",
        "rp_hide" to
            """Damit im Spiel nicht ständig „Remote Play-App ist verbunden“ erscheint: Auf der PlayStation Einstellungen → System → Remote Play öffnen und „Remote Play-Verbindungsstatus ausblenden“ einschalten (englisch Hide Remote Play Connection Status). Das beim Spielbenutzer und sicherheitshalber auch beim zweiten einstellen. Fehlt die Option, die Systemsoftware der PlayStation aktualisieren.""",
        "w_overlay" to "Untertitel über anderen Apps anzeigen ist nicht erlaubt",
        "w_model" to "%s · Sprachpaket fehlt",
        "chk_ps5_missing" to "PlayStation ist nicht gekoppelt",
        "xb_chk_ps5_missing" to "Keine Xbox ausgewählt",
        "tv_profile_for" to "Aussehen und Bereiche für den Fernseher %s (jeder Fernseher hat eigene)",
        "st_demo" to "Demomodus",
        "st_general" to "Allgemein",
        "st_read" to "Lesen & Übersetzen",
        "help_settings" to "Optionen in den Einstellungen",
        "wz_dev" to "Gerät",
        "wz_langs" to "Sprachen",
        "l_src_lang" to "Übersetzen aus",
        "wz_tv" to "Fernseher",
        "wz_g_dev" to "Gerät und TV",
        "wz_g_tr" to "Übersetzung",
        "wz_g_conn" to "Verbindung",
        "vs_row" to "Video zu diesem Schritt",
        "wz_dev_q" to "Worauf läuft CyraNix?",
        "dev_tv" to "Android TV oder eine Android-Box",
        "dev_tv_d" to
            """Ein Gerät am Fernseher. Es zeigt die Untertitel selbst über dem Spielbild oder schickt sie an einen LG- oder Samsung-Fernseher.""",
        "dev_phone" to "Handy oder Tablet",
        "dev_phone_d" to
            """Liest das Bild der Konsole und schickt fertige Untertitel an die CyraNix-App auf einem LG- oder Samsung-Fernseher.""",
        "wz_con_q" to "Welche Konsole einrichten?",
        "wz_tv_q" to "Wo sollen die Untertitel erscheinen?",
        "tv_android_d" to "Dieses Gerät zeigt die Übersetzungsleiste über dem Spielbild.",
        "wz_tv_later" to
            "Die App lässt sich auch später auf den Fernseher laden – die Schaltfläche ist auf " +
            "der Seite Start und unter Einrichtung (Kapitel 3).",
        "wz_tv_found" to "Im Netzwerk · %s",
        "sum_q" to "Was ändern?",
        "sum_nopair" to "nicht gekoppelt",
        "w_install" to "Auf den Fernseher laden",
        "uc_row" to "Neue Version",
        "uc_check" to "prüfen",
        "uc_busy" to "wird geprüft…",
        "uc_ok" to "aktuell · %s",
        "uc_new" to "neu %s · Start",
        "un_channel" to "Neue Versionen",
        "un_title" to "Neue CyraNix-Version %s",
        "un_text" to "CyraNix öffnen · Aktualisieren"
    ),
    Lang.HU to mapOf(
        "h_con_wait" to "csatlakozás…",
        "h_con_noimg" to "nincs kép",
        "h_con_fail" to "nem sikerül csatlakozni",
        "h_con_ready" to "párosítva",
        "lk_text" to "Betű",
        "lk_bar" to "Fordítási sáv",
        "h_bar_ok" to "Fordítási sáv a kép felett: engedélyezve",
        "h_net_cable" to "Hálózat: kábel",
        "h_net_5" to "Hálózat: Wi-Fi 5 GHz",
        "h_net_24" to "Hálózat: Wi-Fi 2,4 GHz",
        "h_speed" to "Feliratok olvasása: %d ms",
        "h_offline" to "offline fordítás",
        "h_battery_fix" to "Háttérben futás engedélyezése",
        "h_ver_tv" to "a TV-n: %s",
        "h_ver_new" to "új: %s",
        "h_tv_app_none" to "CyraNix a TV-n: %s · hiányzik",
        "st_wait_tv" to "TV-re vár",
        "steps_of" to "%1. lépés / %2",
        "help_ps5" to "A teljes lépéssor fiókregisztrációs linkekkel",
        "help_qr_note" to
            """Beolvasás telefonnal (iPhone-nal is). Ha a gyártó módosítja a linket, az oldalon tartalék linkek vannak.""",
        "sup_row" to "CyraNix támogatása ☕",
        "fb_row" to "CyraNix a Facebookon",
        "sup_qr" to
            """Beolvasás telefonnal (iPhone-nal is). A támogatás önkéntes – az alkalmazás nélküle is ugyanúgy működik.""",
        "ps5_rest" to
            """Hogy az alkalmazás felébreszthesse a PS5-öt nyugalmi módból: Beállítások → Rendszer → Energiatakarékosság → Nyugalmi módban elérhető funkciók → a „Maradjon csatlakozva az internethez” és a „PS5 bekapcsolásának engedélyezése hálózaton keresztül” opció bekapcsolása.""",
        "rp_hide" to
            """Hogy játék közben ne látszódjon folyton a Remote Play kapcsolódási üzenet: a PlayStationön a Beállítások → Rendszer → Remote Play menüben a „Remote Play kapcsolat állapotának elrejtése” opciót kell bekapcsolni (angolul Hide Remote Play Connection Status). A játékos felhasználónál és biztos, ami biztos, a másodiknál is be kell állítani. Ha nincs ilyen opció, a PlayStation rendszerszoftverét kell frissíteni.""",
        "w_overlay" to "A feliratok megjelenítése más alkalmazások felett nincs engedélyezve",
        "w_model" to "%s · hiányzik a nyelvi csomag",
        "chk_ps5_missing" to "A PlayStation nincs párosítva",
        "xb_chk_ps5_missing" to "Nincs kiválasztva Xbox",
        "tv_profile_for" to "Megjelenés és területek a(z) %s tévéhez (minden tévének saját van)",
        "st_demo" to "Demó mód",
        "st_general" to "Általános",
        "st_read" to "Olvasás és fordítás",
        "help_settings" to "A Beállítások lehetőségei",
        "wz_dev" to "Eszköz",
        "wz_langs" to "Nyelvek",
        "l_src_lang" to "Forrásnyelv",
        "wz_tv" to "Tévé",
        "wz_g_dev" to "Eszköz és TV",
        "wz_g_tr" to "Fordítás",
        "wz_g_conn" to "Kapcsolat",
        "vs_row" to "Videó ehhez a lépéshez",
        "wz_dev_q" to "Min fut a CyraNix?",
        "dev_tv" to "Android TV vagy androidos box",
        "dev_tv_d" to
            """A tévére kötött eszköz. A feliratokat maga mutatja a játék képe fölött, vagy elküldi őket egy LG vagy Samsung tévére.""",
        "dev_phone" to "Telefon vagy tablet",
        "dev_phone_d" to
            """Beolvassa a konzol képét, és a kész feliratokat az LG vagy Samsung tévén futó CyraNix alkalmazásnak küldi.""",
        "wz_con_q" to "Melyik konzol legyen beállítva?",
        "wz_tv_q" to "Hol jelenjenek meg a feliratok?",
        "tv_android_d" to "A fordítási sávot ez az eszköz mutatja a játék képe fölött.",
        "wz_tv_later" to
            """Az alkalmazás később is feltölthető a tévére – a gomb a Kezdőlapon és a Telepítés menüben (3. fejezet) található.""",
        "wz_tv_found" to "A hálózaton · %s",
        "sum_q" to "Mi legyen módosítva?",
        "sum_nopair" to "nincs párosítva",
        "w_install" to "Feltöltés a tévére",
        "uc_row" to "Új verzió",
        "uc_check" to "ellenőrzés",
        "uc_busy" to "ellenőrzés…",
        "uc_ok" to "naprakész · %s",
        "uc_new" to "új %s · Kezdőlap",
        "un_channel" to "Új verziók",
        "un_title" to "Új CyraNix verzió: %s",
        "un_text" to "CyraNix megnyitása · Frissítés"
    ),
    Lang.UK to mapOf(
        "h_con_wait" to "підключаю…",
        "h_con_noimg" to "немає зображення",
        "h_con_fail" to "не вдається підключитися",
        "h_con_ready" to "пару створено",
        "lk_text" to "Шрифт",
        "lk_bar" to "Смуга з перекладом",
        "h_bar_ok" to "Смуга з перекладом поверх зображення: дозволено",
        "h_net_cable" to "Мережа: кабель",
        "h_net_5" to "Мережа: Wi-Fi 5 ГГц",
        "h_net_24" to "Мережа: Wi-Fi 2,4 ГГц",
        "h_speed" to "Читання субтитрів: %d мс",
        "h_offline" to "офлайн-переклад",
        "h_battery_fix" to "Дозволити роботу у фоні",
        "h_ver_tv" to "на ТВ %s",
        "h_ver_new" to "нова %s",
        "h_tv_app_none" to "CyraNix на ТВ %s · немає",
        "st_wait_tv" to "Чекає на ТВ",
        "steps_of" to "Крок %1 з %2",
        "help_ps5" to "Усі кроки з посиланнями на створення облікового запису",
        "help_qr_note" to
            """Відсканувати телефоном (і iPhone). Якщо виробник змінить посилання, на сторінці є запасні.""",
        "sup_row" to "Підтримати CyraNix ☕",
        "fb_row" to "CyraNix у Facebook",
        "sup_qr" to
            """Відсканувати телефоном (і iPhone). Підтримка добровільна – застосунок працює так само і без неї.""",
        "ps5_rest" to
            """Щоб застосунок міг вивести PS5 з режиму спокою: Налаштування → Система → Енергозбереження → Функції, доступні в режимі спокою → увімкнути «Залишатися підключеним до інтернету» і «Дозволити вмикання PS5 через мережу».""",
        "rp_hide" to
            """Щоб у грі постійно не світилося повідомлення про підключення Remote Play: на PlayStation відкрити Налаштування → Система → Remote Play й увімкнути «Приховати стан підключення Remote Play» (англ. Hide Remote Play Connection Status). Зробити це під ігровим користувачем і про всяк випадок під другим. Якщо такого пункту немає, оновити системне ПЗ PlayStation.""",
        "w_overlay" to "Показ субтитрів поверх інших застосунків не дозволено",
        "w_model" to "%s · немає мовного пакета",
        "chk_ps5_missing" to "PlayStation не в парі",
        "xb_chk_ps5_missing" to "Xbox не вибрано",
        "tv_profile_for" to "Вигляд і області для телевізора %s (кожен телевізор має свої)",
        "st_demo" to "Демо-режим",
        "st_general" to "Загальні",
        "st_read" to "Читання й переклад",
        "help_settings" to "Параметри в Налаштуваннях",
        "wz_dev" to "Пристрій",
        "wz_langs" to "Мови",
        "l_src_lang" to "Перекладати з",
        "wz_tv" to "Телевізор",
        "wz_g_dev" to "Пристрій і TV",
        "wz_g_tr" to "Переклад",
        "wz_g_conn" to "Підключення",
        "vs_row" to "Відео до цього кроку",
        "wz_dev_q" to "На чому працює CyraNix?",
        "dev_tv" to "Android TV або приставка з Android",
        "dev_tv_d" to
            """Пристрій, підключений до телевізора. Сам покаже субтитри поверх зображення гри або надішле їх на телевізор LG чи Samsung.""",
        "dev_phone" to "Телефон або планшет",
        "dev_phone_d" to
            """Читає зображення з консолі й надсилає готові субтитри в застосунок CyraNix на телевізорі LG або Samsung.""",
        "wz_con_q" to "Яку консоль налаштувати?",
        "wz_tv_q" to "Де мають з'являтися субтитри?",
        "tv_android_d" to "Смугу з перекладом покаже цей пристрій поверх зображення гри.",
        "wz_tv_later" to
            "Застосунок на телевізор можна встановити й пізніше – кнопка є на головній сторінці" +
            " та у Встановленні (розділ 3).",
        "wz_tv_found" to "У мережі · %s",
        "sum_q" to "Що змінити?",
        "sum_nopair" to "не в парі",
        "w_install" to "Встановити на телевізор",
        "uc_row" to "Нова версія",
        "uc_check" to "перевірити",
        "uc_busy" to "перевірка…",
        "uc_ok" to "актуальна · %s",
        "uc_new" to "нова %s · Головна",
        "un_channel" to "Нові версії",
        "un_title" to "Нова версія CyraNix %s",
        "un_text" to "Відкрити CyraNix · Оновити"
    ),
    Lang.ES to mapOf(
        "h_con_wait" to "conectando…",
        "h_con_noimg" to "sin imagen",
        "h_con_fail" to "no se puede conectar",
        "h_con_ready" to "vinculada",
        "lk_text" to "Letra",
        "lk_bar" to "Barra de traducción",
        "h_bar_ok" to "Barra de traducción sobre la imagen: permitida",
        "h_net_cable" to "Red: cable",
        "h_net_5" to "Red: Wi-Fi 5 GHz",
        "h_net_24" to "Red: Wi-Fi 2,4 GHz",
        "h_speed" to "Lectura de subtítulos: %d ms",
        "h_offline" to "traducción sin conexión",
        "h_battery_fix" to "Permitir uso en segundo plano",
        "h_ver_tv" to "en la TV %s",
        "h_ver_new" to "nueva %s",
        "h_tv_app_none" to "CyraNix en la TV %s · falta",
        "st_wait_tv" to "Esperando la TV",
        "steps_of" to "Paso %1 de %2",
        "help_ps5" to "Todos los pasos con enlaces para crear la cuenta",
        "help_qr_note" to
            """Escanear con el teléfono (también iPhone). Si el fabricante cambia el enlace, la página tiene alternativas.""",
        "sup_row" to "Apoyar CyraNix ☕",
        "fb_row" to "CyraNix en Facebook",
        "sup_qr" to
            """Escanear con el teléfono (también iPhone). El apoyo es voluntario: la app funciona igual sin él.""",
        "ps5_rest" to
            """Para que la app pueda despertar la PS5 del modo de reposo: Ajustes → Sistema → Ahorro de energía → Funciones disponibles en modo de reposo → activar «Permanecer conectado a Internet» y «Permitir encender la PS5 desde la red».""",
        "rp_hide" to
            """Para que en el juego no aparezca todo el rato el aviso de conexión de Remote Play: en la PlayStation abrir Ajustes → Sistema → Remote Play y activar «Ocultar estado de conexión de Remote Play» (en inglés Hide Remote Play Connection Status). Hacerlo con el usuario de juego y, por si acaso, también con el segundo. Si no aparece la opción, actualizar el software del sistema de la PlayStation.""",
        "w_overlay" to "Mostrar subtítulos sobre otras apps no está permitido",
        "w_model" to "%s · falta el paquete de idioma",
        "chk_ps5_missing" to "La PlayStation no está vinculada",
        "xb_chk_ps5_missing" to "No hay ninguna Xbox elegida",
        "tv_profile_for" to "Aspecto y zonas para el televisor %s (cada televisor tiene los suyos)",
        "st_demo" to "Modo demo",
        "st_general" to "General",
        "st_read" to "Lectura y traducción",
        "help_settings" to "Opciones de Ajustes",
        "wz_dev" to "Dispositivo",
        "wz_langs" to "Idiomas",
        "l_src_lang" to "Traducir desde",
        "wz_tv" to "Televisor",
        "wz_g_dev" to "Dispositivo y TV",
        "wz_g_tr" to "Traducción",
        "wz_g_conn" to "Conexión",
        "vs_row" to "Vídeo de este paso",
        "wz_dev_q" to "¿En qué funciona CyraNix?",
        "dev_tv" to "Android TV o un box con Android",
        "dev_tv_d" to
            """Un dispositivo conectado al televisor. Muestra los subtítulos él mismo sobre la imagen del juego o los envía a un televisor LG o Samsung.""",
        "dev_phone" to "Móvil o tableta",
        "dev_phone_d" to
            """Lee la imagen de la consola y envía los subtítulos ya traducidos a la app CyraNix en un televisor LG o Samsung.""",
        "wz_con_q" to "¿Qué consola configurar?",
        "wz_tv_q" to "¿Dónde deben aparecer los subtítulos?",
        "tv_android_d" to "Este dispositivo muestra la barra con la traducción sobre la imagen del juego.",
        "wz_tv_later" to
            "La app también se puede instalar en el televisor más tarde: el botón está en la pá" +
            "gina Inicio y en Instalación (capítulo 3).",
        "wz_tv_found" to "En la red · %s",
        "sum_q" to "¿Qué cambiar?",
        "sum_nopair" to "sin vincular",
        "w_install" to "Instalar en el televisor",
        "uc_row" to "Nueva versión",
        "uc_check" to "comprobar",
        "uc_busy" to "comprobando…",
        "uc_ok" to "actualizada · %s",
        "uc_new" to "nueva %s · Inicio",
        "un_channel" to "Nuevas versiones",
        "un_title" to "Nueva versión de CyraNix %s",
        "un_text" to "Abrir CyraNix · Actualizar"
    ),
    Lang.FR to mapOf(
        "h_con_wait" to "connexion…",
        "h_con_noimg" to "pas d’image",
        "h_con_fail" to "connexion impossible",
        "h_con_ready" to "associée",
        "lk_text" to "Texte",
        "lk_bar" to "Bandeau de traduction",
        "h_bar_ok" to "Bandeau de traduction sur l’image : autorisé",
        "h_net_cable" to "Réseau : câble",
        "h_net_5" to "Réseau : Wi-Fi 5 GHz",
        "h_net_24" to "Réseau : Wi-Fi 2,4 GHz",
        "h_speed" to "Lecture des sous-titres : %d ms",
        "h_offline" to "traduction hors ligne",
        "h_battery_fix" to "Autoriser en arrière-plan",
        "h_ver_tv" to "sur TV %s",
        "h_ver_new" to "nouvelle %s",
        "h_tv_app_none" to "CyraNix sur TV %s · absent",
        "st_wait_tv" to "En attente de la TV",
        "steps_of" to "Étape %1 sur %2",
        "help_ps5" to "Toutes les étapes avec liens pour créer le compte",
        "help_qr_note" to
            """Scanner avec un téléphone (iPhone aussi). Si le fabricant change le lien, la page en propose d’autres.""",
        "sup_row" to "Soutenir CyraNix ☕",
        "fb_row" to "CyraNix sur Facebook",
        "sup_qr" to
            """Scanner avec un téléphone (iPhone aussi). Le soutien est facultatif : l’application fonctionne de la même façon sans lui.""",
        "ps5_rest" to
            """Pour que l’app puisse sortir la PS5 du mode repos : Paramètres → Système → Économie d’énergie → Fonctions disponibles en mode repos → activer « Rester connecté à Internet » et « Activer la mise sous tension de la PS5 depuis le réseau ».""",
        "rp_hide" to
            """Pour que le message de connexion Remote Play ne reste pas affiché en jeu : sur la PlayStation, ouvrir Paramètres → Système → Remote Play et activer « Masquer l’état de connexion Remote Play » (en anglais Hide Remote Play Connection Status). Le faire avec l’utilisateur de jeu et, par sécurité, aussi avec le deuxième. Si l’option manque, mettre à jour le logiciel système de la PlayStation.""",
        "w_overlay" to "L’affichage des sous-titres par-dessus les autres applis n’est pas autorisé",
        "w_model" to "%s · pack de langue manquant",
        "chk_ps5_missing" to "La PlayStation n’est pas associée",
        "xb_chk_ps5_missing" to "Aucune Xbox n’est choisie",
        "tv_profile_for" to "Apparence et zones pour le téléviseur %s (chaque téléviseur a les siennes)",
        "st_demo" to "Mode démo",
        "st_general" to "Général",
        "st_read" to "Lecture et traduction",
        "help_settings" to "Options des Réglages",
        "wz_dev" to "Appareil",
        "wz_langs" to "Langues",
        "l_src_lang" to "Traduire depuis",
        "wz_tv" to "Téléviseur",
        "wz_g_dev" to "Appareil et TV",
        "wz_g_tr" to "Traduction",
        "wz_g_conn" to "Connexion",
        "vs_row" to "Vidéo de cette étape",
        "wz_dev_q" to "Sur quoi fonctionne CyraNix ?",
        "dev_tv" to "Android TV ou un boîtier Android",
        "dev_tv_d" to
            """Un appareil branché au téléviseur. Il affiche lui-même les sous-titres sur l’image du jeu ou les envoie à un téléviseur LG ou Samsung.""",
        "dev_phone" to "Téléphone ou tablette",
        "dev_phone_d" to
            """Lit l’image de la console et envoie les sous-titres traduits à l’application CyraNix d’un téléviseur LG ou Samsung.""",
        "wz_con_q" to "Quelle console configurer ?",
        "wz_tv_q" to "Où les sous-titres doivent-ils s’afficher ?",
        "tv_android_d" to "Cet appareil affiche la barre de traduction sur l’image du jeu.",
        "wz_tv_later" to
            "L’application peut aussi être installée sur le téléviseur plus tard : le bouton se " +
            "trouve sur l’Accueil et dans Installation (chapitre 3).",
        "wz_tv_found" to "Sur le réseau · %s",
        "sum_q" to "Que modifier ?",
        "sum_nopair" to "non associé",
        "w_install" to "Installer sur le téléviseur",
        "uc_row" to "Nouvelle version",
        "uc_check" to "vérifier",
        "uc_busy" to "vérification…",
        "uc_ok" to "à jour · %s",
        "uc_new" to "nouvelle %s · Accueil",
        "un_channel" to "Nouvelles versions",
        "un_title" to "Nouvelle version de CyraNix %s",
        "un_text" to "Ouvrir CyraNix · Mettre à jour"
    ),
    Lang.IT to mapOf(
        "h_con_wait" to "connessione…",
        "h_con_noimg" to "nessuna immagine",
        "h_con_fail" to "connessione non riuscita",
        "h_con_ready" to "associata",
        "lk_text" to "Testo",
        "lk_bar" to "Barra di traduzione",
        "h_bar_ok" to "Barra di traduzione sopra l’immagine: consentita",
        "h_net_cable" to "Rete: cavo",
        "h_net_5" to "Rete: Wi-Fi 5 GHz",
        "h_net_24" to "Rete: Wi-Fi 2,4 GHz",
        "h_speed" to "Lettura dei sottotitoli: %d ms",
        "h_offline" to "traduzione offline",
        "h_battery_fix" to "Consentire uso in background",
        "h_ver_tv" to "su TV %s",
        "h_ver_new" to "nuova %s",
        "h_tv_app_none" to "CyraNix su TV %s · manca",
        "st_wait_tv" to "In attesa della TV",
        "steps_of" to "Passo %1 di %2",
        "help_ps5" to "Tutti i passi con i link per creare l’account",
        "help_qr_note" to
            """Inquadrare con il telefono (anche iPhone). Se il produttore cambia il link, la pagina ha link alternativi.""",
        "sup_row" to "Sostenere CyraNix ☕",
        "fb_row" to "CyraNix su Facebook",
        "sup_qr" to
            """Inquadrare con il telefono (anche iPhone). Il sostegno è volontario: l’app funziona allo stesso modo anche senza.""",
        "ps5_rest" to
            """Perché l’app possa riattivare la PS5 dalla modalità di riposo: Impostazioni → Sistema → Risparmio energetico → Funzioni disponibili in modalità di riposo → attivare «Resta connesso a Internet» e «Abilita accensione della PS5 dalla rete».""",
        "rp_hide" to
            """Perché durante il gioco non resti il messaggio di connessione di Remote Play: sulla PlayStation aprire Impostazioni → Sistema → Riproduzione remota e attivare «Nascondi stato connessione Riproduzione remota» (in inglese Hide Remote Play Connection Status). Farlo con l’utente di gioco e, per sicurezza, anche con il secondo. Se l’opzione manca, aggiornare il software di sistema della PlayStation.""",
        "w_overlay" to "La visualizzazione dei sottotitoli sopra altre app non è consentita",
        "w_model" to "%s · manca il pacchetto lingua",
        "chk_ps5_missing" to "La PlayStation non è associata",
        "xb_chk_ps5_missing" to "Nessuna Xbox selezionata",
        "tv_profile_for" to "Aspetto e aree per il televisore %s (ogni televisore ha i propri)",
        "st_demo" to "Modalità demo",
        "st_general" to "Generali",
        "st_read" to "Lettura e traduzione",
        "help_settings" to "Opzioni delle Impostazioni",
        "wz_dev" to "Dispositivo",
        "wz_langs" to "Lingue",
        "l_src_lang" to "Tradurre da",
        "wz_tv" to "Televisore",
        "wz_g_dev" to "Dispositivo e TV",
        "wz_g_tr" to "Traduzione",
        "wz_g_conn" to "Connessione",
        "vs_row" to "Video di questo passaggio",
        "wz_dev_q" to "Su cosa funziona CyraNix?",
        "dev_tv" to "Android TV o un box Android",
        "dev_tv_d" to
            """Un dispositivo collegato al televisore. Mostra da solo i sottotitoli sull’immagine del gioco oppure li invia a un televisore LG o Samsung.""",
        "dev_phone" to "Telefono o tablet",
        "dev_phone_d" to
            """Legge l’immagine dalla console e invia i sottotitoli tradotti all’app CyraNix su un televisore LG o Samsung.""",
        "wz_con_q" to "Quale console configurare?",
        "wz_tv_q" to "Dove devono apparire i sottotitoli?",
        "tv_android_d" to "Questo dispositivo mostra la barra con la traduzione sull’immagine del gioco.",
        "wz_tv_later" to
            "L’app si può installare sul televisore anche più tardi: il pulsante è nella Home e " +
            "in Installazione (capitolo 3).",
        "wz_tv_found" to "In rete · %s",
        "sum_q" to "Cosa cambiare?",
        "sum_nopair" to "non associata",
        "w_install" to "Installare sul televisore",
        "uc_row" to "Nuova versione",
        "uc_check" to "verificare",
        "uc_busy" to "verifica…",
        "uc_ok" to "aggiornata · %s",
        "uc_new" to "nuova %s · Home",
        "un_channel" to "Nuove versioni",
        "un_title" to "Nuova versione di CyraNix %s",
        "un_text" to "Aprire CyraNix · Aggiornare"
    )
)
