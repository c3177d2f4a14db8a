package cz.cyranix.core

/** Texty pro záznamový režim: hlášení do mobilu (+ přepínač sdílení
 *  v domácí síti). Dvojice čeština / slovenština. */
val ZAZNAM_S = mapOf(
    // ---- Hlášení do mobilu (QR) ----
    "zz_qr_btn" to ("Do telefonu" to "Do telefónu"),
    "zz_qr_title" to ("Hlášení do telefonu" to "Hlásenie do telefónu"),
    "zz_qr_text" to (
        "Čtvereček naskenovat telefonem, který je na stejné Wi-Fi. " +
        "Otevře se stránka s tlačítkem Stáhnout hlášení – soubor pak " +
        "poslat autorovi aplikace (Messenger, WhatsApp, e-mail). Hesla, " +
        "klíče ani číslo účtu v něm nejsou. Za 2 hodiny se to samo vypne." to
        "Štvorček naskenovať telefónom, ktorý je na rovnakej Wi-Fi. " +
        "Otvorí sa stránka s tlačidlom Stiahnuť hlásenie – súbor potom " +
        "poslať autorovi aplikácie (Messenger, WhatsApp, e-mail). Heslá, " +
        "kľúče ani číslo účtu v ňom nie sú. O 2 hodiny sa to samo vypne."
    ),
    "zz_toggle" to ("Zpřístupnit záznam v domácí síti" to "Sprístupniť záznam v domácej sieti"),
    "zz_desc" to (
        "Pro vývojáře: hlášení o stavu (bez klíčů a čísel účtu) půjde na " +
        "2 hodiny stáhnout z počítače ve stejné síti. Pak se to samo " +
        "vypne." to
        "Pre vývojárov: hlásenie o stave (bez kľúčov a čísel účtu) pôjde " +
        "na 2 hodiny stiahnuť z počítača v tej istej sieti. Potom sa to " +
        "samo vypne."
    ),
    "zz_url" to ("Adresa pro vývojáře: %s" to "Adresa pre vývojárov: %s"),
    "zz_left" to ("Samo se vypne za %s min." to "Samo sa vypne o %s min."),
    "zz_nonet" to ("Zařízení není v domácí síti (Wi-Fi nebo kabel)." to "Zariadenie nie je v domácej sieti (Wi-Fi alebo kábel)."),
    "zz_fail" to ("Záznam se v síti nepodařilo zpřístupnit." to "Záznam sa v sieti nepodarilo sprístupniť."),
    "zz_tv" to ("Televize" to "Televízor"),
    "zz_notv" to ("Z aplikace v televizi zatím nic nepřišlo." to "Z aplikácie v televízore zatiaľ nič neprišlo."),
    "zz_copy" to ("Kopírovat" to "Kopírovať"),
    "zz_share" to ("Sdílet" to "Zdieľať"),
    "zz_copied" to ("Hlášení je ve schránce." to "Hlásenie je v schránke."),
    "zz_noshare" to (
        "Tady to nejde – hlášení je uložené v souboru (cesta je dole v hlášení)." to
        "Tu to nejde – hlásenie je uložené v súbore (cesta je dole v hlásení)."
    ),
    "zz_ip" to ("IP" to "IP"),
    "zz_port" to ("Port" to "Port"),
    "zz_code" to ("Kód" to "Kód"),
    // ---- Sběr snímků ----
    "sn_row" to ("Záznam snímků" to "Záznam snímok"),
    "sn_on" to ("Nahrává · dávka %n · %c snímků" to "Nahráva · dávka %n · %c snímok"),
    "sn_saved" to ("Uloženo · dávky: %b · snímky: %c · %m MB" to "Uložené · dávky: %b · snímky: %c · %m MB"),
    "sn_need_run" to ("Jen při běžícím překladu" to "Len pri bežiacom preklade"),
    // Štítek tlačítka ukazuje stav: ● = nahrává se, ■ = zastavit.
    "sn_n_start" to ("● Snímky" to "● Snímky"),
    "sn_n_stop" to ("■ Snímky" to "■ Snímky"),
)

/** Překlady těchto textů do dalších jazyků. */
val ZAZNAM_X: Map<Lang, Map<String, String>> = mapOf(
    Lang.EN to mapOf(
        "zz_qr_btn" to "To phone",
        "zz_qr_title" to "Report to your phone",
        "zz_qr_text" to
            "Scan the code with a phone on the same Wi-Fi. A page opens " +
            "with a Download the report button – then send the file to " +
            "the app author (Messenger, WhatsApp, e-mail). It contains no " +
            "passwords, keys or account numbers. It turns itself off in 2 hours.",
        "zz_toggle" to "Share log on home network",
        "zz_desc" to
            "For developers: the status report (without keys or account " +
            "numbers) can be downloaded for 2 hours from a computer on the " +
            "same network. Then it turns off by itself.",
        "zz_url" to "Address for developers: %s",
        "zz_left" to "Turns off by itself in %s min.",
        "zz_nonet" to "The device is not on a home network (Wi-Fi or cable).",
        "zz_fail" to "Could not share the log on the network.",
        "zz_tv" to "TV",
        "zz_notv" to "Nothing has arrived from the TV app yet.",
        "zz_copy" to "Copy",
        "zz_share" to "Share",
        "zz_copied" to "The report is in the clipboard.",
        "zz_noshare" to "Not possible here – the report is saved in a file (path at the bottom of the report).",
        "zz_ip" to "IP",
        "zz_port" to "Port",
        "zz_code" to "Code",
        "sn_row" to "Frame recording",
        "sn_on" to "Recording · batch %n · %c frames",
        "sn_saved" to "Saved · batches: %b · frames: %c · %m MB",
        "sn_need_run" to "Only while translation is running",
        "sn_n_start" to "● Frames",
        "sn_n_stop" to "■ Frames",
    ),
    Lang.PL to mapOf(
        "zz_qr_btn" to "Do telefonu",
        "zz_qr_title" to "Raport do telefonu",
        "zz_qr_text" to
            "Zeskanować kod telefonem w tej samej sieci Wi-Fi. Otworzy się " +
            "strona z przyciskiem pobrania raportu – plik wysłać autorowi " +
            "aplikacji (Messenger, WhatsApp, e-mail). Nie ma w nim haseł, " +
            "kluczy ani numeru konta. Samo wyłączy się po 2 godzinach.",
        "zz_toggle" to "Udostępnić dziennik w sieci domowej",
        "zz_desc" to
            "Dla programistów: raport o stanie (bez kluczy i numerów kont) " +
            "będzie można przez 2 godziny pobrać z komputera w tej samej " +
            "sieci. Potem wyłączy się samo.",
        "zz_url" to "Adres dla programistów: %s",
        "zz_left" to "Wyłączy się samo za %s min.",
        "zz_nonet" to "Urządzenie nie jest w sieci domowej (Wi-Fi lub kabel).",
        "zz_fail" to "Nie udało się udostępnić dziennika w sieci.",
        "zz_tv" to "Telewizor",
        "zz_notv" to "Z aplikacji w telewizorze nic jeszcze nie przyszło.",
        "zz_copy" to "Kopiuj",
        "zz_share" to "Udostępnij",
        "zz_copied" to "Raport jest w schowku.",
        "zz_noshare" to "Tu się nie da – raport jest zapisany w pliku (ścieżka na dole raportu).",
        "zz_ip" to "IP",
        "zz_port" to "Port",
        "zz_code" to "Kod",
        "sn_row" to "Nagrywanie klatek",
        "sn_on" to "Nagrywa · partia %n · klatki: %c",
        "sn_saved" to "Zapisano · partie: %b · klatki: %c · %m MB",
        "sn_need_run" to "Tylko podczas tłumaczenia",
        "sn_n_start" to "● Klatki",
        "sn_n_stop" to "■ Klatki",
    ),
    Lang.DE to mapOf(
        "zz_qr_btn" to "Aufs Handy",
        "zz_qr_title" to "Bericht aufs Handy",
        "zz_qr_text" to
            "Den Code mit einem Handy im selben WLAN scannen. Es öffnet " +
            "sich eine Seite mit dem Knopf zum Herunterladen – die Datei " +
            "dann dem App-Autor schicken (Messenger, WhatsApp, E-Mail). " +
            "Sie enthält keine Passwörter, Schlüssel oder Kontonummern. " +
            "Schaltet sich nach 2 Stunden selbst ab.",
        "zz_toggle" to "Protokoll im Heimnetz freigeben",
        "zz_desc" to
            "Für Entwickler: Der Statusbericht (ohne Schlüssel und " +
            "Kontonummern) kann 2 Stunden lang von einem Computer im selben " +
            "Netz abgerufen werden. Danach schaltet es sich selbst ab.",
        "zz_url" to "Adresse für Entwickler: %s",
        "zz_left" to "Schaltet sich in %s Min. selbst ab.",
        "zz_nonet" to "Das Gerät ist nicht im Heimnetz (WLAN oder Kabel).",
        "zz_fail" to "Das Protokoll konnte im Netz nicht freigegeben werden.",
        "zz_tv" to "Fernseher",
        "zz_notv" to "Von der App im Fernseher ist noch nichts angekommen.",
        "zz_copy" to "Kopieren",
        "zz_share" to "Teilen",
        "zz_copied" to "Der Bericht ist in der Zwischenablage.",
        "zz_noshare" to "Hier nicht möglich – der Bericht ist in einer Datei gespeichert (Pfad unten im Bericht).",
        "zz_ip" to "IP",
        "zz_port" to "Port",
        "zz_code" to "Code",
        "sn_row" to "Bildaufnahme",
        "sn_on" to "Nimmt auf · Serie %n · %c Bilder",
        "sn_saved" to "Gespeichert · Serien: %b · Bilder: %c · %m MB",
        "sn_need_run" to "Nur während die Übersetzung läuft",
        "sn_n_start" to "● Bilder",
        "sn_n_stop" to "■ Bilder",
    ),
    Lang.HU to mapOf(
        "zz_qr_btn" to "Telefonra",
        "zz_qr_title" to "Jelentés telefonra",
        "zz_qr_text" to
            "A kódot egy ugyanazon a Wi-Fi-n lévő telefonnal kell beolvasni. " +
            "Megnyílik egy oldal a letöltés gombbal – a fájlt el kell küldeni " +
            "az alkalmazás szerzőjének (Messenger, WhatsApp, e-mail). Nincs " +
            "benne jelszó, kulcs vagy fiókszám. 2 óra múlva magától kikapcsol.",
        "zz_toggle" to "Napló megosztása az otthoni hálózaton",
        "zz_desc" to
            "Fejlesztőknek: az állapotjelentés (kulcsok és fiókszámok nélkül) " +
            "2 órán át letölthető egy ugyanazon a hálózaton lévő számítógépről. " +
            "Utána magától kikapcsol.",
        "zz_url" to "Cím a fejlesztőknek: %s",
        "zz_left" to "%s perc múlva magától kikapcsol.",
        "zz_nonet" to "Az eszköz nincs otthoni hálózaton (Wi-Fi vagy kábel).",
        "zz_fail" to "A naplót nem sikerült megosztani a hálózaton.",
        "zz_tv" to "Tévé",
        "zz_notv" to "A tévés alkalmazásból még nem érkezett semmi.",
        "zz_copy" to "Másolás",
        "zz_share" to "Megosztás",
        "zz_copied" to "A jelentés a vágólapon van.",
        "zz_noshare" to "Itt nem lehet – a jelentés fájlba van mentve (az elérési út a jelentés alján).",
        "zz_ip" to "IP",
        "zz_port" to "Port",
        "zz_code" to "Kód",
        "sn_row" to "Képkocka-rögzítés",
        "sn_on" to "Rögzít · %n. csomag · %c kép",
        "sn_saved" to "Mentve · csomagok: %b · képek: %c · %m MB",
        "sn_need_run" to "Csak futó fordítás közben",
        "sn_n_start" to "● Képek",
        "sn_n_stop" to "■ Képek",
    ),
    Lang.UK to mapOf(
        "zz_qr_btn" to "На телефон",
        "zz_qr_title" to "Звіт на телефон",
        "zz_qr_text" to
            "Відсканувати код телефоном у тій самій мережі Wi-Fi. " +
            "Відкриється сторінка з кнопкою завантаження звіту – потім " +
            "надіслати файл авторові застосунку (Messenger, WhatsApp, e-mail). " +
            "У ньому немає паролів, ключів чи номера облікового запису. " +
            "Саме вимкнеться за 2 години.",
        "zz_toggle" to "Відкрити журнал у домашній мережі",
        "zz_desc" to
            "Для розробників: звіт про стан (без ключів і номерів облікових " +
            "записів) можна буде 2 години завантажувати з комп’ютера в тій " +
            "самій мережі. Потім це вимкнеться саме.",
        "zz_url" to "Адреса для розробників: %s",
        "zz_left" to "Вимкнеться саме за %s хв.",
        "zz_nonet" to "Пристрій не в домашній мережі (Wi-Fi або кабель).",
        "zz_fail" to "Не вдалося відкрити журнал у мережі.",
        "zz_tv" to "Телевізор",
        "zz_notv" to "З застосунку в телевізорі ще нічого не надійшло.",
        "zz_copy" to "Копіювати",
        "zz_share" to "Поділитися",
        "zz_copied" to "Звіт у буфері обміну.",
        "zz_noshare" to "Тут це неможливо – звіт збережено у файлі (шлях унизу звіту).",
        "zz_ip" to "IP",
        "zz_port" to "Порт",
        "zz_code" to "Код",
        "sn_row" to "Запис кадрів",
        "sn_on" to "Запис · пакет %n · кадрів: %c",
        "sn_saved" to "Збережено · пакети: %b · кадри: %c · %m МБ",
        "sn_need_run" to "Лише під час перекладу",
        "sn_n_start" to "● Кадри",
        "sn_n_stop" to "■ Кадри",
    ),
    Lang.ES to mapOf(
        "zz_qr_btn" to "Al teléfono",
        "zz_qr_title" to "Informe al teléfono",
        "zz_qr_text" to
            "Escanear el código con un teléfono en la misma Wi-Fi. Se abrirá " +
            "una página con el botón para descargar el informe; luego enviar " +
            "el archivo al autor de la app (Messenger, WhatsApp, correo). " +
            "No contiene contraseñas, claves ni número de cuenta. Se " +
            "desactiva solo en 2 horas.",
        "zz_toggle" to "Compartir registro en la red doméstica",
        "zz_desc" to
            "Para desarrolladores: el informe de estado (sin claves ni números de " +
            "cuenta) se podrá descargar durante 2 horas desde un ordenador de la " +
            "misma red. Después se apaga solo.",
        "zz_url" to "Dirección para desarrolladores: %s",
        "zz_left" to "Se apaga solo en %s min.",
        "zz_nonet" to "El dispositivo no está en una red doméstica (Wi-Fi o cable).",
        "zz_fail" to "No se pudo compartir el registro en la red.",
        "zz_tv" to "Televisor",
        "zz_notv" to "Todavía no ha llegado nada de la app del televisor.",
        "zz_copy" to "Copiar",
        "zz_share" to "Compartir",
        "zz_copied" to "El informe está en el portapapeles.",
        "zz_noshare" to "Aquí no es posible: el informe está guardado en un archivo (ruta al final del informe).",
        "zz_ip" to "IP",
        "zz_port" to "Puerto",
        "zz_code" to "Código",
        "sn_row" to "Grabación de capturas",
        "sn_on" to "Grabando · lote %n · %c capturas",
        "sn_saved" to "Guardado · lotes: %b · capturas: %c · %m MB",
        "sn_need_run" to "Solo con la traducción en marcha",
        "sn_n_start" to "● Capturas",
        "sn_n_stop" to "■ Capturas",
    ),
    Lang.FR to mapOf(
        "zz_qr_btn" to "Vers le téléphone",
        "zz_qr_title" to "Rapport vers le téléphone",
        "zz_qr_text" to
            "Scanner le code avec un téléphone sur le même Wi-Fi. Une page " +
            "s’ouvre avec un bouton pour télécharger le rapport – envoyer " +
            "ensuite le fichier à l’auteur de l’app (Messenger, WhatsApp, " +
            "e-mail). Il ne contient ni mot de passe, ni clé, ni numéro de " +
            "compte. Se désactive tout seul après 2 heures.",
        "zz_toggle" to "Partager le journal sur le réseau domestique",
        "zz_desc" to
            "Pour les développeurs : le rapport d’état (sans clés ni numéros de " +
            "compte) pourra être téléchargé pendant 2 heures depuis un ordinateur " +
            "du même réseau. Ensuite, cela s’arrête tout seul.",
        "zz_url" to "Adresse pour les développeurs : %s",
        "zz_left" to "S’arrête tout seul dans %s min.",
        "zz_nonet" to "L’appareil n’est pas sur un réseau domestique (Wi-Fi ou câble).",
        "zz_fail" to "Impossible de partager le journal sur le réseau.",
        "zz_tv" to "Téléviseur",
        "zz_notv" to "Rien n’est encore arrivé de l’application du téléviseur.",
        "zz_copy" to "Copier",
        "zz_share" to "Partager",
        "zz_copied" to "Le rapport est dans le presse-papiers.",
        "zz_noshare" to "Impossible ici – le rapport est enregistré dans un fichier (chemin en bas du rapport).",
        "zz_ip" to "IP",
        "zz_port" to "Port",
        "zz_code" to "Code",
        "sn_row" to "Enregistrement d’images",
        "sn_on" to "Enregistre · lot %n · %c images",
        "sn_saved" to "Enregistré · lots : %b · images : %c · %m Mo",
        "sn_need_run" to "Seulement pendant la traduction",
        "sn_n_start" to "● Images",
        "sn_n_stop" to "■ Images",
    ),
    Lang.IT to mapOf(
        "zz_qr_btn" to "Al telefono",
        "zz_qr_title" to "Rapporto al telefono",
        "zz_qr_text" to
            "Inquadrare il codice con un telefono sulla stessa Wi-Fi. Si " +
            "apre una pagina con il pulsante per scaricare il rapporto: " +
            "inviare poi il file all’autore dell’app (Messenger, WhatsApp, " +
            "e-mail). Non contiene password, chiavi né numero di account. " +
            "Si spegne da solo dopo 2 ore.",
        "zz_toggle" to "Condividere il registro nella rete domestica",
        "zz_desc" to
            "Per sviluppatori: il rapporto di stato (senza chiavi né numeri di " +
            "account) si potrà scaricare per 2 ore da un computer della stessa " +
            "rete. Poi si spegne da solo.",
        "zz_url" to "Indirizzo per sviluppatori: %s",
        "zz_left" to "Si spegne da solo tra %s min.",
        "zz_nonet" to "Il dispositivo non è in una rete domestica (Wi-Fi o cavo).",
        "zz_fail" to "Impossibile condividere il registro nella rete.",
        "zz_tv" to "TV",
        "zz_notv" to "Dall’app della TV non è ancora arrivato nulla.",
        "zz_copy" to "Copia",
        "zz_share" to "Condividi",
        "zz_copied" to "Il rapporto è negli appunti.",
        "zz_noshare" to "Qui non è possibile: il rapporto è salvato in un file (percorso in fondo al rapporto).",
        "zz_ip" to "IP",
        "zz_port" to "Porta",
        "zz_code" to "Codice",
        "sn_row" to "Registrazione fotogrammi",
        "sn_on" to "Registra · gruppo %n · %c fotogrammi",
        "sn_saved" to "Salvato · gruppi: %b · fotogrammi: %c · %m MB",
        "sn_need_run" to "Solo con la traduzione attiva",
        "sn_n_start" to "● Fotogrammi",
        "sn_n_stop" to "■ Fotogrammi",
    ),
)
