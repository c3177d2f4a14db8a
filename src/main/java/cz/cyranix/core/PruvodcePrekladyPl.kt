/*
 * Holds a fixed lookup table that turns the English text of the setup guide into Polish, one entry
 * per exact English string, from page title and buttons down to each numbered step card. The
 * object has no methods and no mutable state: the single map is built once, when the object is
 * first accessed, and is only read afterwards. The entries keep inline HTML, emoji, typographic
 * characters and the {tv} placeholder unchanged on both sides, so a lookup succeeds only when the
 * caller passes the English text exactly as written here. The grouping comments follow the order
 * of the guide's cards, from TV choice to adding more devices.
 */
package cz.cyranix.core

/**
 * Polské překlady průvodce nastavením – anglický text → polský text.
 */
object PruvodcePrekladyPl {

    /**
     * Kotlin's mapOf keeps insertion order, and if a key were repeated the later pair would win
     * silently, so each English string should appear only once. Keys that differ only slightly are
     * separate entries, for example "Developer Mode on the TV" and "Developer mode on the TV", or
     * "Done" and "Done →", and get on a key that is not present returns null. Fragments such as
     * "Step ", " of " and " Support" keep their edge spaces so that joined pieces still read
     * correctly, for instance "Krok " + 3 + " z " + 16 gives "Krok 3 z 16". "Phone for the {tv}"
     * maps to "Telefon dla {tv}", so the placeholder is still there after translation.
     */
    val MAPA: Map<String, String> = mapOf(
        // Hlavička stránky
        "Setup guide · CyraNix" to "Przewodnik konfiguracji · CyraNix",
        "Step-by-step setup guide for CyraNix – Android TV, LG, Samsung, PlayStation 5, Xbox." to
            "Przewodnik konfiguracji CyraNix krok po kroku – Android TV, LG, Samsung, PlayStation 5, Xbox.",
        // Navigační pruh
        "How it works" to "Jak to działa",
        "Setup guide" to "Przewodnik",
        " Support" to " Wesprzyj",
        // Tlačítka v hlavičce
        "Download" to "Pobierz",
        "Steps as in the app" to "Kroki jak w aplikacji",
        "This app is not a product of Sony Interactive Entertainment or Microsoft." to
            "Aplikacja nie jest produktem firmy Sony Interactive Entertainment ani Microsoft.",
        "scan with the phone" to "zeskanować telefonem",
        "The same steps as the guide in the app. Each step shows where it's done: 📱 phone, 📺 TV, 🎮 console." to
            "Te same kroki co przewodnik w aplikacji. Przy każdym kroku widać, gdzie się go wykonuje: 📱 telefon, 📺 TV, 🎮 konsola.",
        // KRŌK řádek a drobné
        "Step " to "Krok ",
        " of " to " z ",
        "sub-step " to "podkrok ",
        "Done" to "Gotowe",
        // Navigační tlačítka
        "← Back" to "← Wstecz",
        "Finish ✓" to "Zakończ ✓",
        "Done →" to "Gotowe →",
        "Continue →" to "Dalej →",

        "What you need" to "Co jest potrzebne",
        // Sekční hlavička kroku
        "Before you start" to "Przed rozpoczęciem",
        "What to get ready – by TV type." to "Co przygotować – według TV.",
        "optional" to "opcjonalne",

        // === Volba TV (úvodní pás) ===
        "Start →" to "Zacznij →",
        "LG TV" to "TV LG",
        "Samsung TV" to "TV Samsung",
        "LG / Samsung TV" to "TV LG / Samsung",
        "TV" to "Telewizor",

        // KARTA 1 – Volba TV
        "The <b>CyraNix</b> app on the TV – reads the subtitles and shows the translation over the game" to
            "Aplikacja <b>CyraNix</b> na TV – czyta napisy i pokazuje tłumaczenie na obrazie gry",
        "allow the bar once in Accessibility" to
            "raz zezwolić na pasek w Ułatwieniach dostępu",
        "The <b>CyraNix</b> app on the TV – shows the translation over the game" to
            "Aplikacja <b>CyraNix</b> na TV – pokazuje tłumaczenie na obrazie gry",
        "<b>LG</b>: Developer Mode + an LG developer account (free)" to
            "<b>LG</b>: tryb dewelopera + konto dewelopera LG (bezpłatne)",
        "<b>Samsung</b>: developer mode + Apps2Samsung on the phone" to
            "<b>Samsung</b>: tryb dewelopera + Apps2Samsung w telefonie",
        // Pod-karta "Konzole"
        "Console" to "Konsola",
        "<b>PlayStation 5</b>: 🟢 gaming account – you play on it as before" to
            "<b>PlayStation 5</b>: 🟢 konto do gry – gra się na nim jak dotąd",
        "+ 🔵 a second account just for CyraNix (free) with Remote Play enabled" to
            "+ 🔵 drugie konto tylko dla CyraNix (bezpłatne) z włączonym Remote Play",
        "<b>Xbox</b>: the Microsoft account you play with (remote features on)" to
            "<b>Xbox</b>: konto Microsoft, na którym się gra (włączone funkcje zdalne)",
        // Mobil
        "Android phone" to "Telefon z Androidem",
        "a setup helper – installs CyraNix on the TV, the camera reads the PS5 number; the remote or the web works too" to
            "pomocnik konfiguracji – instaluje CyraNix na TV, numer z PS5 odczytuje aparatem; da się też samym pilotem lub przez stronę",
        "The <b>CyraNix</b> app on the phone – reads the game picture, translates and sends the subtitles to the TV" to
            "Aplikacja <b>CyraNix</b> w telefonie – czyta obraz gry, tłumaczy i wysyła napisy do TV",
        "on the charger while playing, Android 8 or newer" to
            "podczas gry na ładowarce, Android 8 lub nowszy",
        // Home network
        "Home network" to "Sieć domowa",
        "the console and the TV on the same network (same Wi‑Fi or a cable to the same router)" to
            "konsola i TV w tej samej sieci (ta sama Wi‑Fi lub kabel do tego samego routera)",
        "the console, the TV and the phone on the same network (same Wi‑Fi or a cable to the same router)" to
            "konsola, TV i telefon w tej samej sieci (ta sama Wi‑Fi lub kabel do tego samego routera)",
        // Lepší překlad
        "Better translation" to "Lepsze tłumaczenie",
        "a DeepL key (free) – a more natural online translation; without it, translation is offline" to
            "klucz DeepL (bezpłatny) – bardziej naturalne tłumaczenie online; bez niego tłumaczenie jest offline",
        // Hlavičky dalších karet
        "Getting started" to "Pierwsze kroki",
        "TV, setup and console" to "TV, konfiguracja i konsola",
        "Which TV?" to "Jaki telewizor?",
        "also needs an Android phone" to "potrzebuje też telefonu z Androidem",
        "What to set up with?" to "Czym konfigurować?",
        "📱 Helper on an Android phone" to "📱 Pomocnik w telefonie z Androidem",
        "📱 Android phone" to "📱 Telefon z Androidem",
        "recommended – nothing to type, the camera reads the PS5 number" to
            "zalecane – nic się nie przepisuje, numer z PS5 odczyta aparat",
        "the phone reads the subtitles for the TV and guides the setup" to
            "telefon czyta napisy dla TV i przeprowadza przez konfigurację",
        "📺 TV remote only" to "📺 Tylko pilot TV",
        "no phone – only the PS5 sign-in once via a QR code" to
            "bez telefonu – tylko raz logowanie do PS5 przez kod QR",
        "🌐 Web in a browser" to "🌐 Strona w przeglądarce",
        "a phone, iPhone or computer – nothing to install" to
            "telefon, iPhone lub komputer – nic się nie instaluje",
        "Without an Android phone, a computer works too (experimental): <a href=\"https://cyranix.pages.dev/stahnout/pc\">CyraNix for Windows</a>." to
            "Bez telefonu z Androidem można próbnie użyć komputera: <a href=\"https://captions.example/stahnout/pc\">CyraNix dla Windows</a>.",
        "Which console?" to "Jaka konsola?",
        "needs a second PlayStation account (free)" to
            "potrzebuje drugiego konta PlayStation (bezpłatnego)",
        "the account you play with is enough" to "wystarczy konto, na którym się gra",
        "More consoles or TVs are added at the end." to
            "Więcej konsol lub telewizorów dodaje się na końcu.",

        // KARTA 2 – PŘÍPRAVA (CyraNix na telefon)
        "CyraNix on the phone" to "CyraNix na telefon",
        "📱 phone" to "📱 telefon",
        "<a class=\"stahnout\" href=\"https://cyranix.pages.dev/stahnout\">⬇ CyraNix.apk</a> – open on the phone and download." to
            "<a class=\"stahnout\" href=\"https://captions.example/stahnout\">⬇ CyraNix.apk</a> – otworzyć w telefonie i pobrać.",
        "Tap the downloaded file (in the notification, or Files → Downloads)." to
            "Stuknąć pobrany plik (w powiadomieniu lub Pliki → Pobrane).",
        "If the phone asks: <b>Settings</b> → turn on <b>Allow from this source</b> → Back." to
            "Jeśli telefon zapyta: <b>Ustawienia</b> → włączyć <b>Zezwalaj z tego źródła</b> → Wstecz.",
        "<b>Install</b> → <b>Open</b>." to "<b>Zainstaluj</b> → <b>Otwórz</b>.",
        "The phone shows <b>Sign-in for the TV</b> – that's right." to
            "W telefonie pojawi się <b>Logowanie dla telewizora</b> – tak ma być.",

        // KARTA 3 – INSTALACE NA TV
        "How to install on the TV?" to "Jak zainstalować na TV?",
        "Only once – later versions install by themselves." to
            "Wystarczy raz – kolejne wersje instalują się same.",
        "📱 From the phone" to "📱 Z telefonu",
        "the phone installs it over Wi‑Fi" to "telefon zainstaluje go przez Wi‑Fi",
        "needs an Android phone – just for installing" to
            "potrzebuje telefonu z Androidem – tylko do instalacji",
        "just the TV remote" to "samym pilotem TV",
        "💾 USB flash drive" to "💾 Pendrive USB",
        "a file from a computer on a flash drive" to "plik z komputera na pendrive",
        "CyraNix on the TV from the phone" to "CyraNix na TV z telefonu",
        "📱 phone + 📺 TV" to "📱 telefon + 📺 TV",
        "On the TV: Settings → System → About → press <b>Build</b> 7 times (older TVs: Device Preferences → About)." to
            "Na TV: Ustawienia → System → Informacje → 7× nacisnąć <b>Kompilacja</b> (starsze TV: Ustawienia urządzenia → Informacje).",
        "Back → <b>Developer options</b> → turn on <b>USB debugging</b> (Fire TV: My Fire TV → Developer Options → <b>ADB debugging</b>)." to
            "Wstecz → <b>Opcje programisty</b> → włączyć <b>Debugowanie USB</b> (Fire TV: Mój Fire TV → Opcje programisty → <b>Debugowanie ADB</b>).",
        "On the phone, at the bottom, press <b>Install CyraNix on Android TV</b> → <b>Install on TV</b>." to
            "W telefonie na dole nacisnąć <b>Wgrać CyraNix do Android TV</b> → <b>Zainstalować na telewizorze</b>.",
        "On the TV, at <b>Allow debugging?</b>, tick <b>Always allow</b> → <b>OK</b>." to
            "Na TV przy <b>Zezwolić na debugowanie?</b> zaznaczyć <b>Zawsze zezwalaj</b> → <b>OK</b>.",
        "CyraNix starts on the TV and the phone continues with the setup by itself." to
            "CyraNix uruchomi się na telewizorze, a telefon sam przejdzie do dalszej konfiguracji.",
        "From here, follow the guide on the phone." to "Dalej według przewodnika w telefonie.",
        "The phone is already connected to the TV – <b>📱 Helper on an Android phone</b> is preselected on the TV." to
            "Telefon jest już połączony z telewizorem – na telewizorze jest wstępnie wybrany <b>📱 Pomocnik w telefonie z Androidem</b>.",
        "The steps follow on the phone and the TV – continue on either one." to
            "Kroki idą w telefonie i na telewizorze – kontynuować można na dowolnym z nich.",
        "Prefer the remote? On the TV choose <b>📺 TV remote only</b> – the phone stays connected and shows the same step." to
            "Raczej pilotem? Na telewizorze wybrać <b>📺 Tylko pilot TV</b> – telefon pozostaje połączony i pokazuje ten sam krok.",
        "The phone says “This TV asks for a pairing code”? Choose <b>Downloader</b> in 0.1." to
            "Telefon napisze „Ten telewizor wymaga kodu parowania”? W 0.1 wybrać <b>Downloader</b>.",
        "From here, follow the guide on the TV." to "Dalej według przewodnika na TV.",

        // Kroky 0.1 (Downloader)
        "Downloader on the TV" to "Downloader na TV",
        "Press <b>Home</b> → <b>Google Play</b> (Google TV: Apps → Search)." to
            "Na pilocie <b>Home</b> → <b>Google Play</b> (Google TV: Aplikacje → Szukaj).",
        "Find <b>Downloader</b> by AFTVnews (orange icon) → <b>Install</b> → <b>Open</b>." to
            "Znaleźć <b>Downloader</b> od AFTVnews (pomarańczowa ikona) → <b>Zainstaluj</b> → <b>Otwórz</b>.",
        "Access to files → <b>Allow</b>, close the news with <b>OK</b>." to
            "Dostęp do plików → <b>Zezwól</b>, nowości zamknąć przez <b>OK</b>.",
        "Download CyraNix" to "Pobrać CyraNix",
        "In Downloader select the address field." to "W Downloaderze wybrać pole z adresem.",
        "Type <span class=\"kod\">8438934</span> → <b>Go</b>." to
            "Wpisać <span class=\"kod\">8438934</span> → <b>Go</b>.",
        "Wait for the download. A page appears? Select the yellow <b>CyraNix.apk</b>." to
            "Poczekać na pobranie. Pojawi się strona? Wybrać żółty <b>CyraNix.apk</b>.",
        "Code not working? Type <b>cyranix.pages.dev/tv</b>." to
            "Kod nie działa? Wpisać <b>captions.example/tv</b>.",
        "Allow installing" to "Zezwolić na instalację",
        "The TV asks → <b>Settings</b> → set <b>Downloader</b> to <b>Allowed</b> → Back." to
            "TV zapyta → <b>Ustawienia</b> → <b>Downloader</b> na <b>Dozwolone</b> → Wstecz.",
        "Older TVs: Settings → Device Preferences → Security & restrictions → <b>Unknown sources</b> → turn on Downloader." to
            "Starsze TV: Ustawienia → Ustawienia urządzenia → Bezpieczeństwo i ograniczenia → <b>Nieznane źródła</b> → włączyć Downloader.",
        "Option missing? Settings → System → About → press <b>Build</b> 7 times, then try again." to
            "Brak opcji? Ustawienia → System → Informacje → 7× nacisnąć <b>Kompilacja</b>, potem ponownie.",
        "Install and start" to "Zainstalować i uruchomić",
        "<b>Install</b> (doesn't appear? Download again in Downloader)." to
            "<b>Zainstaluj</b> (nie pojawia się? Pobrać ponownie w Downloaderze).",
        "If <b>Play Protect</b> appears: <b>More details</b> → <b>Install anyway</b>." to
            "Jeśli pojawi się <b>Play Protect</b>: <b>Więcej szczegółów</b> → <b>Zainstaluj mimo to</b>.",
        "<b>Open</b>." to "<b>Otwórz</b>.",

        // 0.2 Flash
        "Copy CyraNix to a flash drive" to "Skopiować CyraNix na pendrive",
        "💻 computer / 📱 phone" to "💻 komputer / 📱 telefon",
        "<a class=\"stahnout\" href=\"https://cyranix.pages.dev/stahnout\">⬇ CyraNix.apk</a> – download it on a computer." to
            "<a class=\"stahnout\" href=\"https://captions.example/stahnout\">⬇ CyraNix.apk</a> – pobrać na komputerze.",
        "Copy the <b>CyraNix.apk</b> file to a flash drive." to
            "Plik <b>CyraNix.apk</b> skopiować na pendrive.",
        "Plug the flash drive into the TV." to "Pendrive włożyć do TV.",
        "Open the file on the TV" to "Otworzyć plik na TV",
        "On the TV open <b>File manager</b> / <b>Files</b> (missing? Install <b>File Commander</b> from Google Play)." to
            "Na TV otworzyć <b>Menedżer plików</b> / <b>Files</b> (brak? Z Google Play zainstalować <b>File Commander</b>).",
        "Open the flash drive → <b>CyraNix.apk</b>." to
            "Otworzyć pendrive → <b>CyraNix.apk</b>.",
        "The TV asks → <b>Settings</b> → set the file manager to <b>Allowed</b> → Back." to
            "TV zapyta → <b>Ustawienia</b> → menedżer plików na <b>Dozwolone</b> → Wstecz.",
        "Older TVs: Settings → Device Preferences → Security & restrictions → <b>Unknown sources</b> → turn on the file manager." to
            "Starsze TV: Ustawienia → Ustawienia urządzenia → Bezpieczeństwo i ograniczenia → <b>Nieznane źródła</b> → włączyć menedżer plików.",
        "<b>Install</b>." to "<b>Zainstaluj</b>.",
        "<b>Open</b>. The flash drive can be removed." to
            "<b>Otwórz</b>. Pendrive można wyjąć.",

        // KARTA 4 – ŘÍZENÍ (Phone for the {tv}) – vzory s {tv}
        "Phone for the {tv}" to "Telefon dla {tv}",
        "On the phone, in <b>Sign-in for the TV</b>, press <b>Read for the TV</b>." to
            "W telefonie w <b>Logowanie dla telewizora</b> nacisnąć <b>Czytać dla telewizora</b>.",
        "The guide opens – follow it from here." to
            "Otworzy się przewodnik – dalej według niego.",
        "Languages" to "Języki",
        "<b>App language</b> – CyraNix's menus." to
            "<b>Język aplikacji</b> – menu CyraNix.",
        "<b>Translate from</b> – the game's subtitle language (usually English)." to
            "<b>Tłumaczyć z</b> – język napisów w grze (zwykle angielski).",
        "<b>Translation language</b> – what to translate into." to
            "<b>Język tłumaczenia</b> – na co tłumaczyć.",

        // KARTA 5 – How to set up
        "How to set up" to "Jak skonfigurować",
        "📺 TV + 🌐 browser" to "📺 TV + 🌐 przeglądarka",
        "Keep <b>📺 TV remote only</b> → <b>Continue</b>." to
            "Zostawić <b>📺 Tylko pilot TV</b> → <b>Dalej</b>.",
        "Choose <b>📱 Helper on an Android phone</b>." to
            "Wybrać <b>📱 Pomocnik w telefonie z Androidem</b>.",
        "Choose <b>🌐 Web in a browser</b>." to
            "Wybrać <b>🌐 Strona w przeglądarce</b>.",
        "Scan the QR code on the TV with the phone." to "Kod QR na TV zeskanować telefonem.",
        "Choose <b>In the CyraNix app (Android)</b>." to
            "Wybrać <b>W aplikacji CyraNix (Android)</b>.",
        "Set up the account, PS5 and DeepL on the phone." to
            "Konto, PS5 i DeepL ustawić w telefonie.",
        "On the TV press <b>Continue on the TV</b>." to "Na TV nacisnąć <b>Dalej na TV</b>.",
        "Scan the QR code on the TV with a phone or iPhone – on a computer type the address below it." to
            "Kod QR na TV zeskanować telefonem lub iPhone'em – na komputerze wpisać adres pod nim.",
        "Choose <b>Continue in the browser</b>." to
            "Wybrać <b>Kontynuować w przeglądarce</b>.",
        "Set up the account, PS5 and DeepL on the page." to
            "Konto, PS5 i DeepL ustawić na stronie.",

        // KARTA 6 – ZAŘÍZENÍ A TV
        "Device and TV" to "Urządzenie i TV",
        "Device" to "Urządzenie",
        "Choose <b>Phone or tablet</b> → <b>Continue</b>." to
            "Wybrać <b>Telefon lub tablet</b> → <b>Dalej</b>.",
        "Choose <b>Android TV or box</b> → <b>Continue</b>." to
            "Wybrać <b>Android TV lub przystawka z Androidem</b> → <b>Dalej</b>.",

        // KARTA 7 – LG
        "LG developer account" to "Konto dewelopera LG",
        "📱 phone / 💻 computer" to "📱 telefon / 💻 komputer",
        "Open <a href=\"https://webostv.developer.lge.com/\" target=\"_blank\" rel=\"noopener\">webostv.developer.lge.com</a> → <b>Sign In</b> → <b>Create Account</b>." to
            "Otworzyć <a href=\"https://webostv.developer.lge.com/\" target=\"_blank\" rel=\"noopener\">webostv.developer.lge.com</a> → <b>Sign In</b> → <b>Create Account</b>.",
        "Enter an e-mail and password (free) – note them down." to
            "Podać e-mail i hasło (bezpłatnie) – zanotować je.",
        "One LG account = Developer Mode on one TV." to "Jedno konto LG = tryb dewelopera na jednym TV.",
        "Developer Mode on the TV" to "Tryb dewelopera na TV",
        "On the TV: <b>Home</b> → <b>LG Content Store</b> (newer TVs: <b>Apps</b>)." to
            "Na TV: <b>Home</b> → <b>LG Content Store</b> (nowsze TV: <b>Apps</b>).",
        "Find <b>Developer Mode</b> → <b>Install</b> → <b>Open</b>." to
            "Znaleźć <b>Developer Mode</b> → <b>Zainstaluj</b> → <b>Otwórz</b>.",
        "Sign in with the LG account." to "Zalogować się kontem LG.",
        "Turn on <b>Dev Mode Status</b> → confirm the restart." to
            "Włączyć <b>Dev Mode Status</b> → potwierdzić restart.",
        "After the restart open <b>Developer Mode</b> again." to
            "Po restarcie ponownie otworzyć <b>Developer Mode</b>.",
        "Turn on <b>Key Server</b>." to "Włączyć <b>Key Server</b>.",
        "Keep the screen open (it shows the <b>IP</b> and <b>Passphrase</b>)." to
            "Ekran zostawić otwarty (jest na nim <b>IP</b> i <b>Passphrase</b>).",
        "The mode expires after a while – press <b>Extend</b> in Developer Mode." to
            "Tryb po pewnym czasie wygasa – w Developer Mode nacisnąć <b>Extend</b>.",
        "Install CyraNix on the LG TV" to "Wgrać CyraNix na TV LG",
        "On the phone, in the TV step, choose <b>LG</b> → <b>Install CyraNix on LG TV</b>." to
            "W telefonie w kroku Telewizor wybrać <b>LG</b> → <b>Zainstalować CyraNix na telewizorze LG</b>.",
        "Read the IP and Passphrase with the camera (📷) or type them in." to
            "IP i Passphrase odczytać aparatem (📷) lub przepisać.",
        "<b>Install on TV</b>." to "<b>Zainstalować na telewizorze</b>.",

        // KARTA 8 – SAMSUNG
        "Developer mode on the TV" to "Tryb dewelopera na TV",
        "On the TV: <b>Home</b> → <b>Apps</b> → enter <b>1 2 3 4 5</b> on the remote." to
            "Na TV: <b>Home</b> → <b>Aplikacje</b> → na pilocie wpisać <b>1 2 3 4 5</b>.",
        "In <b>Host PC IP</b> enter the phone's address (CyraNix on the phone shows it in the <b>Host PC IP</b> row) → <b>OK</b>." to
            "W <b>Host PC IP</b> wpisać adres telefonu (CyraNix w telefonie pokazuje go w wierszu <b>Host PC IP</b>) → <b>OK</b>.",
        "Restart the TV: hold the power button until the TV turns off and back on." to
            "Zrestartować TV: przytrzymać przycisk zasilania, aż TV zgaśnie i uruchomi się ponownie.",
        "Apps2Samsung on the phone" to "Apps2Samsung na telefon",
        "<a class=\"stahnout\" href=\"https://github.com/Apps2Samsung/Apps2Samsung/releases/latest\" target=\"_blank\" rel=\"noopener\">⬇ Apps2Samsung</a> – download the <code>…-android.apk</code> file." to
            "<a class=\"stahnout\" href=\"https://github.com/Apps2Samsung/Apps2Samsung/releases/latest\" target=\"_blank\" rel=\"noopener\">⬇ Apps2Samsung</a> – pobrać plik <code>…-android.apk</code>.",
        "Install it the same way as CyraNix." to "Zainstalować tak samo jak CyraNix.",
        "Install CyraNix on the Samsung TV" to "Wgrać CyraNix na TV Samsung",
        "On the phone, in the TV step, choose <b>Samsung</b> → <b>Install CyraNix on Samsung TV</b>." to
            "W telefonie w kroku Telewizor wybrać <b>Samsung</b> → <b>Zainstalować CyraNix na telewizorze Samsung</b>.",
        "Press <b>Add CyraNix to Apps2Samsung</b> → confirm in Apps2Samsung." to
            "Nacisnąć <b>Dodać CyraNix do Apps2Samsung</b> → potwierdzić w Apps2Samsung.",
        "Install in Apps2Samsung" to "Zainstalować w Apps2Samsung",
        "In Apps2Samsung pick the TV → <b>Install</b> next to CyraNix." to
            "W Apps2Samsung wybrać TV → przy CyraNix <b>Install</b>.",
        "The first time, sign in with a Samsung account (free)." to
            "Za pierwszym razem zalogować się kontem Samsung (bezpłatnym).",
        "Start CyraNix on the TV." to "Na TV uruchomić CyraNix.",
        "New version: <b>Update</b> in Apps2Samsung." to "Nowa wersja: w Apps2Samsung <b>Update</b>.",

        // KARTA 9 – KONZOLE
        "Choose <b>Xbox</b> → <b>Continue</b>." to "Wybrać <b>Xbox</b> → <b>Dalej</b>.",
        "Choose <b>PlayStation 5</b> → <b>Continue</b>." to
            "Wybrać <b>PlayStation 5</b> → <b>Dalej</b>.",
        "🔵 Account for CyraNix" to "🔵 Konto dla CyraNix",
        "CyraNix needs its own 🔵 account. You keep playing on your 🟢 account." to
            "CyraNix potrzebuje własnego 🔵 konta. Na swoim 🟢 koncie gra się dalej.",
        "<a class=\"stahnout\" href=\"https://www.playstation.com/en-gb/support/account/create-account-for-psn/\" target=\"_blank\" rel=\"noopener\">Create a PlayStation account</a>" to
            "<a class=\"stahnout\" href=\"https://www.playstation.com/pl-pl/support/account/create-account-for-psn/\" target=\"_blank\" rel=\"noopener\">Założyć konto PlayStation</a>",
        "A different e-mail than the 🟢 gaming account → confirm it in the e-mail." to
            "Inny e-mail niż przy 🟢 koncie do gry → potwierdzić w e-mailu.",
        "An adult's date of birth." to "Data urodzenia osoby dorosłej.",
        "No PlayStation Plus needed." to "PlayStation Plus nie jest potrzebny.",
        "🔵 User on the PS5" to "🔵 Użytkownik na PS5",
        "On the PS5, the <b>profile icon</b> at the top right → <b>Switch User</b>." to
            "Na PS5 w prawym górnym rogu <b>ikona profilu</b> → <b>Switch User</b>.",
        "<b>Add User</b> → <b>Add User to This PS5</b> → <b>Get Started</b>." to
            "<b>Add User</b> → <b>Add User to This PS5</b> → <b>Get Started</b>.",
        "Sign in with the 🔵 account (QR code or e-mail)." to
            "Zalogować się 🔵 kontem (kodem QR lub e-mailem).",
        "Remember the 🔵 user's name." to
            "Zapamiętać nazwę 🔵 użytkownika.",
        "Remote Play on the PS5" to "Remote Play na PS5",
        "On the PS5 switch to the <b>🔵 user</b>." to
            "Na PS5 przełączyć na <b>🔵 użytkownika</b>.",
        "Settings → System → Remote Play → turn on <b>Enable Remote Play</b>." to
            "Ustawienia → System → Remote Play → włączyć <b>Enable Remote Play</b>.",
        "In the same place turn on <b>Hide Remote Play Connection Status Pop-Up</b> – for both the 🔵 and the 🟢 user." to
            "Tamże włączyć <b>Hide Remote Play Connection Status Pop-Up</b> – u 🔵 i u 🟢 użytkownika.",
        "Don't use <b>Pair Device</b> yet – that's in the Connecting step." to
            "<b>Pair Device</b> jeszcze nie – dopiero w kroku Połączenie.",
        "Xbox and Microsoft account" to "Xbox i konto Microsoft",
        "🎮 Xbox + 📱 phone" to "🎮 Xbox + 📱 telefon",
        "On the Xbox: Settings → Devices & connections → Remote features → turn on <b>Enable remote features</b>." to
            "Na Xboxie: Ustawienia → Urządzenia i połączenia → Funkcje zdalne → włączyć <b>Włącz funkcje zdalne</b>.",
        "Settings → General → Power mode → <b>Sleep</b>." to
            "Ustawienia → Ogólne → Tryb zasilania → <b>Uśpienie</b>.",
        "In CyraNix press <b>Sign in with a Microsoft account</b> – a code appears." to
            "W CyraNix nacisnąć <b>Zalogować konto Microsoft</b> – pojawi się kod.",
        "On a phone or computer open <a href=\"https://www.microsoft.com/link\" target=\"_blank\" rel=\"noopener\">microsoft.com/link</a> → enter the code → sign in with the account you play with." to
            "W telefonie lub komputerze otworzyć <a href=\"https://www.microsoft.com/link\" target=\"_blank\" rel=\"noopener\">microsoft.com/link</a> → wpisać kod → zalogować się kontem, na którym się gra.",
        "Pick your Xbox." to "Wybrać swój Xbox.",

        // KARTA 10 – PŘEKLAD
        "Translation" to "Tłumaczenie",
        "Press <b>Download</b> (the language pack, only once)." to
            "Nacisnąć <b>Pobrać</b> (pakiet językowy, tylko raz).",
        "<b>DeepL</b> – a more accurate online translation, free with your own key:" to
            "<b>DeepL</b> – dokładniejsze tłumaczenie online, bezpłatne z własnym kluczem:",
        "Offline translation is enough" to "Wystarczy tłumaczenie offline",
        "press <b>Skip – stay with offline translation</b>" to
            "nacisnąć <b>Pominąć – zostać przy tłumaczeniu offline</b>",
        "I want DeepL too" to "Chcę też DeepL",
        "account and key in the next sub-steps" to "konto i klucz w kolejnych podkrokach",
        "DeepL – account" to "DeepL – konto",
        "<a class=\"stahnout\" href=\"https://www.deepl.com/pro#api\" target=\"_blank\" rel=\"noopener\">DeepL – API tab</a> → on <b>Developer</b> press <b>Sign up for free</b>." to
            "<a class=\"stahnout\" href=\"https://www.deepl.com/pro#api\" target=\"_blank\" rel=\"noopener\">DeepL – karta API</a> → przy <b>Developer</b> nacisnąć <b>Sign up for free</b>.",
        "Enter an e-mail and password, keep the <b>Developer</b> plan → confirm the e-mail." to
            "Podać e-mail i hasło, plan zostawić <b>Developer</b> → potwierdzić e-mail.",
        "Already have a DeepL account? Sign in and press the same button." to
            "Konto DeepL już jest? Zalogować się i nacisnąć ten sam przycisk.",
        "Free for 1,000,000 characters. Stuck on “Security check”? Turn off VPN or ad blocking." to
            "Bezpłatnie 1 000 000 znaków. Zawiesza się na „Security check”? Wyłączyć VPN lub blokowanie reklam.",
        "DeepL – key" to "DeepL – klucz",
        "Scan the QR code on the TV with a phone." to "Kod QR na TV zeskanować telefonem.",
        "Open <a href=\"https://www.deepl.com/your-account/keys\" target=\"_blank\" rel=\"noopener\">the keys page</a>." to
            "Otworzyć <a href=\"https://www.deepl.com/your-account/keys\" target=\"_blank\" rel=\"noopener\">stronę z kluczami</a>.",
        "Press the <b>copy icon</b> next to the key (none there? <b>Create key</b>)." to
            "Przy kluczu nacisnąć <b>ikonę kopiowania</b> (nie ma żadnego? <b>Create key</b>).",
        "In CyraNix long-press the field → <b>Paste</b>." to
            "W CyraNix przytrzymać palec w polu → <b>Wklej</b>.",
        "On the CyraNix page long-press the field → <b>Paste</b> → <b>Send to TV</b>." to
            "Na stronie CyraNix przytrzymać palec w polu → <b>Wklej</b> → <b>Wysłać do telewizora</b>.",
        "Done when <b>✔ DeepL is set up</b> shows." to
            "Gotowe, gdy widać <b>✔ DeepL jest skonfigurowany</b>.",

        // KARTA 11 – TITULKY A OVERLAY
        "Showing subtitles" to "Wyświetlanie napisów",
        "Just press <b>Continue</b>." to "Tylko nacisnąć <b>Dalej</b>.",
        "Allow in Accessibility" to "Zezwolić w Ułatwieniach dostępu",
        "Press <b>Open TV settings</b>." to
            "Nacisnąć <b>Otworzyć ustawienia telewizora</b>.",
        "At the bottom choose <b>CyraNix</b> → turn on → <b>OK</b>." to
            "Na dole wybrać <b>CyraNix</b> → włączyć → <b>OK</b>.",
        "Press <b>Back</b> – the guide continues by itself." to
            "Nacisnąć <b>Wstecz</b> – przewodnik kontynuuje sam.",
        "Subtitles not showing after an update? Turn CyraNix off and on in Accessibility." to
            "Napisy po aktualizacji nie działają? W Ułatwieniach dostępu wyłączyć i włączyć CyraNix.",

        // KARTA 12 – SPÁROVÁNÍ
        "Connecting" to "Połączenie",
        "Xbox connected" to "Xbox połączony",
        "Nothing to pair – press <b>Continue</b>." to
            "Nie ma czego parować – nacisnąć <b>Dalej</b>.",
        "Find the PlayStation" to "Znaleźć PlayStation",
        "Turn on the PS5 – same Wi‑Fi or a cable to the same router." to
            "Włączyć PS5 – ta sama Wi‑Fi lub kabel do tego samego routera.",
        "The PS5 is found by itself. Not found? On the PS5: Settings → Network → Connection Status → <b>IPv4 Address</b> → type it in or read it with the camera 📷." to
            "PS5 znajdzie się sama. Nie znajduje się? Na PS5: Ustawienia → Sieć → Status połączenia → <b>Adres IPv4</b> → przepisać lub odczytać aparatem 📷.",
        "The PS5 is found by itself. Not found? On the PS5: Settings → Network → Connection Status → <b>IPv4 Address</b> → type it in." to
            "PS5 znajdzie się sama. Nie znajduje się? Na PS5: Ustawienia → Sieć → Status połączenia → <b>Adres IPv4</b> → przepisać.",
        "The video shows the whole connection." to "Wideo pokazuje całe połączenie.",
        "📺 TV / 💻 TV page" to "📺 TV / 💻 strona TV",
        "Press <b>Use account 🔵 NAME</b>, or <b>Sign in with the account</b> – always the 🔵 account, not the gaming one." to
            "Nacisnąć <b>Użyć konta 🔵 NAZWA</b> lub <b>Zalogować się kontem</b> – zawsze 🔵 kontem, nie kontem do gry.",
        "Sign-in" to "Logowanie",
        "Enter the 🔵 account's e-mail and password." to
            "Wpisać e-mail i hasło 🔵 konta.",
        "Done when <b>Verified account: 🔵 NAME</b> shows." to
            "Gotowe, gdy widać <b>Zweryfikowane konto: 🔵 NAZWA</b>.",
        "Scan the QR code on the TV with a phone (or open the address on a computer) → <b>Sign in to PlayStation</b>." to
            "Kod QR na TV zeskanować telefonem (lub otworzyć adres na komputerze) → <b>Zalogować się w PlayStation</b>.",
        "On the white “redirect” page tap the address at the top → <b>Copy</b>." to
            "Na białej stronie „redirect” stuknąć adres u góry → <b>Kopiuj</b>.",
        "Back to the CyraNix tab → <b>Paste</b>." to
            "Wrócić na kartę CyraNix → <b>Wklej</b>.",
        "Shows the 🟢 gaming account's name? <b>Sign in another account</b> and open the page in a private window." to
            "Widać nazwę 🟢 konta do gry? <b>Zalogować inne konto</b> i otworzyć stronę w oknie prywatnym.",
        "Check that <b>Enable Remote Play</b> is on." to
            "Sprawdzić, czy <b>Enable Remote Play</b> jest włączone.",

        // KARTA 13 – KÓD Z PS5
        "Number from the PS5" to "Numer z PS5",
        "🎮 PS5 → 📱 phone" to "🎮 PS5 → 📱 telefon",
        "🎮 PS5 → 📺 TV / 💻 TV page" to
            "🎮 PS5 → 📺 TV / 💻 strona TV",
        "On the PS5 under 🔵: Settings → System → Remote Play → <b>Pair Device</b>." to
            "Na PS5 jako 🔵: Ustawienia → System → Remote Play → <b>Pair Device</b>.",
        "Type in the eight-digit number or read it with the camera 📷." to
            "Ośmiocyfrowy numer przepisać lub odczytać aparatem 📷.",
        "Type in the eight-digit number." to "Ośmiocyfrowy numer przepisać.",
        "Done when <b>Paired</b> shows." to "Gotowe, gdy widać <b>Sparowano</b>.",
        "Error <b>CE‑110032‑7</b>? Switch the PS5 to the user CyraNix shows and get a new number." to
            "Błąd <b>CE‑110032‑7</b>? Na PS5 przełączyć na użytkownika, którego pokazuje CyraNix, i wywołać nowy numer.",

        // KARTA 14 – PŘIPRAVENO HRÁT
        "Play" to "Graj",
        "🎮 Xbox + 📱 phone + 📺 TV" to
            "🎮 Xbox + 📱 telefon + 📺 TV",
        "🎮 PS5 + 📱 phone + 📺 TV" to
            "🎮 PS5 + 📱 telefon + 📺 TV",
        "On the PS5 switch back to the 🟢 <b>gaming account</b>." to
            "Na PS5 przełączyć z powrotem na 🟢 <b>konto do gry</b>.",
        "On the TV start <b>CyraNix</b> → pick the HDMI input with the console." to
            "Na TV uruchomić <b>CyraNix</b> → wybrać HDMI z konsolą.",
        "On the phone press <b>▶</b> (Start)." to
            "W telefonie nacisnąć <b>▶</b> (Uruchom).",
        "In CyraNix press <b>▶</b> (Start) → <b>Back to game</b>." to
            "W CyraNix nacisnąć <b>▶</b> (Uruchom) → <b>Powrót do gry</b>.",
        "Turn on <b>English subtitles</b> in the game (GTA VI also the background: Settings → UI → Subtitles &amp; Captions → Background)." to
            "W grze włączyć <b>angielskie napisy</b> (GTA VI także tło: Settings → UI → Subtitles &amp; Captions → Background).",
        "Subtitle look while playing: <b>OK</b> on the TV remote." to
            "Wygląd napisów podczas gry: <b>OK</b> na pilocie TV.",
        "Subtitle look: the <b>Subtitles</b> page in CyraNix." to
            "Wygląd napisów: strona <b>Napisy</b> w CyraNix.",
        "Something not working? ⚙ Settings → General → <b>Send to developer</b>." to
            "Coś nie działa? ⚙ Ustawienia → Ogólne → <b>Wysłać do twórcy</b>.",

        // KARTA 15 – PODMÍNKY CO NECHAT
        "The phone while playing" to "Telefon podczas gry",
        "Phone on the charger, same Wi‑Fi as the PS5 and TV." to
            "Telefon na ładowarkę, ta sama Wi‑Fi co PS5 i TV.",
        "Turn on ⚙ Settings → General → <b>Keep phone screen on</b> (with it off, reading is slow)." to
            "Włączyć ⚙ Ustawienia → Ogólne → <b>Nie wygaszać ekranu telefonu</b> (z wygaszonym czyta wolno).",
        "When asked about background use → <b>Allow</b>." to
            "Gdy zapyta o działanie w tle → <b>Zezwól</b>.",

        // KARTA 16 – VÍCE ZAŘÍZENÍ
        "More TVs or consoles" to "Więcej TV lub konsol",
        "<b>Another PS5</b>: Console → <b>Pair another PS5</b>." to
            "<b>Kolejna PS5</b>: Konsola → <b>Sparuj kolejną PS5</b>.",
        "<b>PS5 and Xbox</b>: ⚙ Settings → General → <b>Console</b>." to
            "<b>PS5 i Xbox</b>: ⚙ Ustawienia → Ogólne → <b>Konsola</b>.",
        "<b>Two LG / Samsung TVs</b>: one phone is enough." to
            "<b>Dwa telewizory LG / Samsung</b>: wystarczy jeden telefon.",
        "<b>Two Android TVs</b>: CyraNix on each." to "<b>Dwa Android TV</b>: CyraNix na każdy."
    )
}
