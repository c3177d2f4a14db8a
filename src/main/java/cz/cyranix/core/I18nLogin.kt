package cz.cyranix.core

/** Login texts in Czech and Slovak, a (Czech, Slovak) pair per key. */
val LOGIN_S: Map<String, Pair<String, String>> = mapOf(
    "pa_1_text" to (
        "PlayStation potřebuje vědět, ke kterému účtu se televize připojuje. " +
        "Zjistí se to přihlášením k účtu PlayStation. Dělá se to v telefonu, jen jednou, a trvá to asi dvě minuty.\n\n" +
        "V telefonu otevřít fotoaparát, namířit ho na čtvereček vlevo a klepnout na odkaz, který se objeví. " +
        "Otevře se stránka CyraNix z této televize, proto musí být telefon na stejné Wi-Fi. Pak tady zvolit Pokračovat." to
        "PlayStation potrebuje vedieť, ku ktorému účtu sa televízor pripája. " +
        "Zistí sa to prihlásením k účtu PlayStation. Robí sa to v telefóne, len raz, a trvá to asi dve minúty.\n\n" +
        "V telefóne otvoriť fotoaparát, namieriť ho na štvorček vľavo a ťuknúť na odkaz, ktorý sa objaví. " +
        "Otvorí sa stránka CyraNix z tohto televízora, preto musí byť telefón na rovnakej Wi-Fi. Potom tu zvoliť Pokračovať."),
    "pa_2_text" to (
        "1. V telefonu se přihlásit 🔵 účtem pro CyraNix (DRUHÝM účtem PlayStation), ne 🟢 herním účtem.\n" +
        "2. Když se stránka zeptá na „passkey“, zvolit Remind Me Later.\n" +
        "3. Zkopírovat adresu prázdné stránky „redirect“ a vložit ji na stránce CyraNix. Televize pak pokračuje sama." to
        "1. V telefóne sa prihlásiť 🔵 účtom pre CyraNix (DRUHÝM účtom PlayStation), nie 🟢 herným účtom.\n" +
        "2. Keď sa stránka opýta na „passkey“, zvoliť Remind Me Later.\n" +
        "3. Skopírovať adresu prázdnej stránky „redirect“ a vložiť ju na stránke CyraNix. Televízor potom pokračuje sám."),
    "pa_3_title" to ("Nejde to? Opsat kód ručně" to "Nejde to? Opísať kód ručne"),
    "pa_3_text" to (
        "Záloha, když se stránka z předchozího čtverečku v telefonu neotevře. Tenhle čtvereček vede rovnou na přihlášení Sony. " +
        "Po přihlášení zůstane prázdná stránka „redirect“. Klepnout nahoře na její adresu a najít v ní „code=“. " +
        "Sem se opíše to, co je hned za ním, až po znak & – přesně, i s tečkou a velkými písmeny. Kód platí jen pár minut." to
        "Záloha, keď sa stránka z predchádzajúceho štvorčeka v telefóne neotvorí. Tento štvorček vedie priamo na prihlásenie Sony. " +
        "Po prihlásení zostane prázdna stránka „redirect“. Ťuknúť hore na jej adresu a nájsť v nej „code=“. " +
        "Sem sa opíše to, čo je hneď za ním, až po znak & – presne, aj s bodkou a veľkými písmenami. Kód platí len pár minút."),
    "pa_stuck" to ("Stránka se neotevřela" to "Stránka sa neotvorila"),
    "pa_pc" to ("Nebo v počítači ve stejné síti otevřít v prohlížeči: " to "Alebo v počítači v rovnakej sieti otvoriť v prehliadači: "),
    "pa_nolan" to (
        "Stránku pro telefon se teď nepodařilo vystavit, čtvereček proto vede rovnou na přihlášení Sony. Po přihlášení se kód opíše ručně v dalším kroku." to
        "Stránku pre telefón sa teraz nepodarilo vystaviť, štvorček preto vedie priamo na prihlásenie Sony. Po prihlásení sa kód opíše ručne v ďalšom kroku."),
    "wp_web_h" to ("Přihlášení v prohlížeči" to "Prihlásenie v prehliadači"),
    "wp_1" to ("1. Klepnout na tlačítko. Přihlášení Sony se otevře na nové kartě." to "1. Ťuknúť na tlačidlo. Prihlásenie Sony sa otvorí na novej karte."),
    "wp_login_btn" to ("Přihlásit se u PlayStation" to "Prihlásiť sa u PlayStation"),
    "wp_2" to (
        "2. Přihlásit se 🔵 DRUHÝM účtem. Když se stránka zeptá na „passkey“, zvolit Remind Me Later. Nakonec zůstane skoro prázdná stránka se slovem „redirect“. " +
        "Klepnout nahoře na její adresu a zvolit Kopírovat. Pak se v prohlížeči vrátit na tuto kartu CyraNix (není to aplikace) a adresu vložit níže. " +
        "Když Sony heslo nechce a hned ukáže „redirect“, je v prohlížeči přihlášený jiný (třeba 🟢 herní) účet – adresu této stránky otevřít v anonymním okně a začít znovu." to
        "2. Prihlásiť sa 🔵 DRUHÝM účtom. Keď sa stránka opýta na „passkey“, zvoliť Remind Me Later. Nakoniec zostane takmer prázdna stránka so slovom „redirect“. " +
        "Ťuknúť hore na jej adresu a zvoliť Kopírovať. Potom sa v prehliadači vrátiť na túto kartu CyraNix (nie je to aplikácia) a adresu vložiť nižšie. " +
        "Keď Sony heslo nechce a hneď ukáže „redirect“, je v prehliadači prihlásený iný (napríklad 🟢 herný) účet – adresu tejto stránky otvoriť v anonymnom okne a začať znova."),
    "wp_3" to ("3. Zkopírovanou adresu vložit sem:" to "3. Skopírovanú adresu vložiť sem:"),
    "wp_send" to ("Odeslat do TV" to "Odoslať do TV"),
    "wp_ok" to ("Hotovo ✔ Účet je ověřený, pokračuje se na televizi." to "Hotovo ✔ Účet je overený, pokračuje sa na televízore."),
    "wp_bad" to ("Adresa neplatí nebo už vypršela (platí jen pár minut). Je potřeba se přihlásit znovu a vložit novou." to
        "Adresa neplatí alebo už vypršala (platí len pár minút). Treba sa prihlásiť znova a vložiť novú."),
    "wp_gone" to ("Televize už na tomto odkazu nečeká. Na ní je potřeba znovu otevřít krok se čtverečkem a naskenovat ho." to
        "Televízor už na tomto odkaze nečaká. Na ňom treba znova otvoriť krok so štvorčekom a naskenovať ho."),
    "wp_easy_h" to ("Nejjednodušší: CyraNix v telefonu (bez kopírování)" to "Najjednoduchšie: CyraNix v telefóne (bez kopírovania)"),
    "wp_app_inst" to ("Když aplikace v telefonu ještě není, tlačítko ji stáhne. Po instalaci se vrátit na tuto stránku a klepnout na tlačítko znovu." to
        "Keď aplikácia v telefóne ešte nie je, tlačidlo ju stiahne. Po inštalácii sa vrátiť na túto stránku a ťuknúť na tlačidlo znova."),
    "wp_app_text" to (
        "Aplikace v telefonu (jen Android) se přihlásí sama, nic se nekopíruje a účet si zapamatuje pro příště." to
        "Aplikácia v telefóne (len Android) sa prihlási sama, nič sa nekopíruje a účet si zapamätá nabudúce."),
    "wp_app_btn" to ("Otevřít v aplikaci CyraNix" to "Otvoriť v aplikácii CyraNix"),
    "wp_app_get" to ("Stáhnout CyraNix do telefonu" to "Stiahnuť CyraNix do telefónu"),
    "hp_title" to ("Přihlášení pro TV" to "Prihlásenie pre TV"),
    "hp_intro" to (
        "Tady se přihlašuje účtem PlayStation a telefon ho pošle do televize. Účet si zapamatuje, takže příště stačí jedno klepnutí. " +
        "Heslo se zadává přímo na stránce Sony; aplikace si ukládá jen číslo účtu." to
        "Tu sa prihlasuje účtom PlayStation a telefón ho pošle do televízora. Účet si zapamätá, takže nabudúce stačí jedno ťuknutie. " +
        "Heslo sa zadáva priamo na stránke Sony; aplikácia si ukladá len číslo účtu."),
    "hp_scan" to (
        "Na televizi otevřít v ReCaptionu krok se čtverečkem, naskenovat ho fotoaparátem telefonu a na stránce zvolit „Otevřít v aplikaci CyraNix“." to
        "Na televízore otvoriť v ReCaptione krok so štvorčekom, naskenovať ho fotoaparátom telefónu a na stránke zvoliť „Otvoriť v aplikácii CyraNix“."),
    "hp_tv_ready" to ("TV čeká na účet ✔" to "TV čaká na účet ✔"),
    "hp_login_top" to (
        "Přihlásit se 🔵 DRUHÝM účtem PlayStation (ne 🟢 tím, na kterém se hraje). Když se stránka zeptá na „passkey“, zvolit Remind Me Later." to
        "Prihlásiť sa 🔵 DRUHÝM účtom PlayStation (nie 🟢 tým, na ktorom sa hrá). Keď sa stránka opýta na „passkey“, zvoliť Remind Me Later."),
    "hp_saved" to ("Uložené účty" to "Uložené účty"),
    "hp_forget" to ("Zapomenout" to "Zabudnúť"),
    "hp_sent" to ("Hotovo ✔ Účet je v televizi, pokračuje se tam." to "Hotovo ✔ Účet je v televízore, pokračuje sa tam."),
    "hp_send_fail" to (
        "Televize neodpovídá. Telefon musí být na stejné Wi-Fi jako televize a na televizi musí být otevřený krok se čtverečkem. Čtvereček je potřeba naskenovat znovu." to
        "Televízor neodpovedá. Telefón musí byť na rovnakej Wi-Fi ako televízor a na televízore musí byť otvorený krok so štvorčekom. Štvorček treba naskenovať znova."),
    "hp_browser" to ("Nejde to? Přihlásit se v prohlížeči" to "Nejde to? Prihlásiť sa v prehliadači"),
    "hp_browser_text" to (
        "Přihlásit se v prohlížeči. Na skoro prázdné stránce se slovem „redirect“ zvolit Sdílet a vybrat CyraNix." to
        "Prihlásiť sa v prehliadači. Na takmer prázdnej stránke so slovom „redirect“ zvoliť Zdieľať a vybrať CyraNix."),
    "hp_is_tv" to ("Tohle je TV nebo box" to "Toto je TV alebo box"),
    "hp_read_btn" to ("Číst pro TV" to "Čítať pre TV"),
    "hp_back" to ("Pomocník pro přihlášení" to "Pomocník na prihlásenie"),
    "hp_back_app" to ("Zpět do aplikace" to "Späť do aplikácie"),
    "hp_acc" to ("Účet PlayStation" to "Účet PlayStation"),
)

/** Login texts in the other languages, one map of keys per language. */
val LOGIN_X: Map<Lang, Map<String, String>> = mapOf(
    Lang.EN to mapOf(
        "hp_back_app" to "Back to the app",
        "pa_1_text" to (
            "The PlayStation needs to know which account the TV connects with. This is found out by signing in to the " +
            "PlayStation account. It is done on a phone, only once, and takes about two minutes.\n\nOpen the camera on " +
            "your phone, point it at the square on the left and tap the link that appears. A CyraNix page from this TV " +
            "opens, so the phone must be on the same Wi-Fi. Then choose Continue here."),
        "pa_2_text" to (
            "1. On the phone, sign in with the 🔵 account for CyraNix (the SECOND PlayStation account), not the 🟢 gaming account.\n" +
            "2. When the page asks about a “passkey”, choose Remind Me Later.\n" +
            "3. Copy the address of the empty “redirect” page and paste it on the CyraNix page. The TV then continues by itself."),
        "pa_3_title" to "Not working? Type the code by hand",
        "pa_3_text" to (
            "A fallback for when the page from the previous square does not open on the phone. This square leads straight " +
            "to the Sony sign-in. After signing in, an empty “redirect” page remains. Tap its address at the top and find " +
            "“code=” in it. Type here what follows right after it, up to the & sign – exactly, with the dot and capital " +
            "letters. The code is valid only for a few minutes."),
        "pa_stuck" to "The page did not open",
        "pa_pc" to "Or on a computer on the same network, open in a browser: ",
        "pa_nolan" to (
            "The page for the phone could not be served right now, so the square leads straight to the Sony sign-in. After " +
            "signing in, type the code by hand in the next step."),
        "wp_web_h" to "Sign in using the browser",
        "wp_1" to "1. Tap the button. The Sony sign-in opens in a new tab.",
        "wp_login_btn" to "Sign in to PlayStation",
        "wp_2" to (
            "2. Sign in with the 🔵 SECOND account. When the page asks about a “passkey”, choose Remind Me Later. In the " +
            "end an almost empty page with the word “redirect” remains. Tap its address at the top and choose Copy. Then " +
            "return in the browser to this CyraNix tab (it is not an app) and paste the address below. If Sony doesn’t " +
            "ask for a password and shows “redirect” right away, the browser is already signed in to another account " +
            "(e.g. the 🟢 gaming one) – open this page’s address in a private window and start again."),
        "wp_3" to "3. Paste the copied address here:",
        "wp_send" to "Send to TV",
        "wp_ok" to "Done ✔ The account is verified. Continue on the TV.",
        "wp_bad" to
            "The address is not valid or has expired (it is valid for only a few minutes). Sign in again and paste the new one.",
        "wp_gone" to
            "The TV is no longer waiting on this link. Open the step with the square on it again and scan it once more.",
        "wp_easy_h" to "Easiest: CyraNix on the phone (no copying)",
        "wp_app_inst" to (
            "If the app is not on the phone yet, the button downloads it. After installing, come back to this page and tap " +
            "the button again."),
        "wp_app_text" to (
            "The app on the phone (Android only) signs in by itself, nothing is copied, and it remembers the account for " +
            "next time."),
        "wp_app_btn" to "Open in the CyraNix app",
        "wp_app_get" to "Download CyraNix to the phone",
        "hp_title" to "Sign-in for the TV",
        "hp_intro" to (
            "Here you sign in with a PlayStation account and the phone sends it to the TV. It remembers the account, " +
            "so next time one tap is enough. You enter the password directly on the Sony page; the app stores only the " +
            "account number."),
        "hp_scan" to (
            "On the TV, open the step with the square in CyraNix, scan it with the phone’s camera and choose “Open in " +
            "the CyraNix app” on the page."),
        "hp_tv_ready" to "The TV is waiting for the account ✔",
        "hp_login_top" to (
            "Sign in with the 🔵 SECOND PlayStation account (not the 🟢 one you play on). When the page asks about a " +
            "“passkey”, choose Remind Me Later."),
        "hp_saved" to "Saved accounts",
        "hp_forget" to "Forget",
        "hp_sent" to "Done ✔ The account is on the TV. Continue there.",
        "hp_send_fail" to (
            "The TV is not responding. The phone must be on the same Wi-Fi as the TV and the step with the square must be " +
            "open on the TV. Scan the square again."),
        "hp_browser" to "Not working? Sign in using the browser",
        "hp_browser_text" to
            "Sign in using the browser. On the almost empty page with the word “redirect” choose Share and pick CyraNix.",
        "hp_is_tv" to "This is a TV or a TV box",
        "hp_read_btn" to "Read for the TV",
        "hp_back" to "Sign-in helper",
        "hp_acc" to "PlayStation account",
    ),
    Lang.PL to mapOf(
        "hp_back_app" to "Powrót do aplikacji",
        "pa_1_text" to (
            "PlayStation musi wiedzieć, z którym kontem łączy się telewizor. Ustala się to przez zalogowanie na konto " +
            "PlayStation. Robi się to w telefonie, tylko raz, i trwa około dwóch minut.\n\nOtworzyć w telefonie aparat, " +
            "skierować go na kwadrat po lewej i stuknąć link, który się pojawi. Otworzy się strona ReCaptionu z tego " +
            "telewizora, dlatego telefon musi być w tej samej sieci Wi-Fi. Potem wybrać tutaj Dalej."),
        "pa_2_text" to (
            "1. Zalogować się w telefonie 🔵 kontem dla ReCaptionu (DRUGIM kontem PlayStation), nie 🟢 kontem do gry.\n" +
            "2. Gdy strona zapyta o „passkey”, wybrać Remind Me Later.\n" +
            "3. Skopiować adres pustej strony „redirect” i wkleić go na stronie ReCaptionu. Telewizor przejdzie dalej sam."),
        "pa_3_title" to "Nie działa? Przepisać kod ręcznie",
        "pa_3_text" to (
            "Zapas na wypadek, gdy strona z poprzedniego kwadratu nie otworzy się w telefonie. Ten kwadrat prowadzi prosto " +
            "do logowania Sony. Po zalogowaniu zostanie pusta strona „redirect”. Stuknąć jej adres u góry i znaleźć w nim " +
            "„code=”. Przepisać tutaj to, co następuje zaraz po nim, aż do znaku & – dokładnie, z kropką i wielkimi " +
            "literami. Kod jest ważny tylko kilka minut."),
        "pa_stuck" to "Strona się nie otworzyła",
        "pa_pc" to "Albo na komputerze w tej samej sieci otworzyć w przeglądarce: ",
        "pa_nolan" to (
            "Nie udało się teraz udostępnić strony dla telefonu, dlatego kwadrat prowadzi prosto do logowania Sony. Po " +
            "zalogowaniu kod przepisuje się ręcznie w następnym kroku."),
        "wp_web_h" to "Logowanie w przeglądarce",
        "wp_1" to "1. Stuknąć przycisk. Logowanie Sony otworzy się na nowej karcie.",
        "wp_login_btn" to "Zalogować się w PlayStation",
        "wp_2" to (
            "2. Zalogować się 🔵 DRUGIM kontem. Gdy strona zapyta o „passkey”, wybrać Remind Me Later. Na końcu zostanie " +
            "prawie pusta strona ze słowem „redirect”. Stuknąć jej adres u góry i wybrać Kopiuj. Potem wrócić w przeglądarce " +
            "na tę kartę ReCaptionu (to nie jest aplikacja) i wkleić adres poniżej. Jeśli Sony nie pyta o hasło i od razu " +
            "pokazuje „redirect”, w przeglądarce jest zalogowane inne konto (np. 🟢 do gry) – otworzyć adres tej strony w oknie " +
            "prywatnym i zacząć od nowa."),
        "wp_3" to "3. Wkleić tutaj skopiowany adres:",
        "wp_send" to "Wysłać do telewizora",
        "wp_ok" to "Gotowe ✔ Konto zweryfikowane, dalej na telewizorze.",
        "wp_bad" to
            "Adres jest nieprawidłowy albo wygasł (jest ważny tylko kilka minut). Trzeba zalogować się ponownie i wkleić nowy.",
        "wp_gone" to (
            "Telewizor nie czeka już pod tym linkiem. Trzeba ponownie otworzyć na nim krok z kwadratem i zeskanować go " +
            "jeszcze raz."),
        "wp_easy_h" to "Najprościej: CyraNix w telefonie (bez kopiowania)",
        "wp_app_inst" to (
            "Jeśli aplikacji nie ma jeszcze w telefonie, przycisk ją pobierze. Po instalacji wrócić na tę stronę i " +
            "ponownie stuknąć przycisk."),
        "wp_app_text" to (
            "Aplikacja w telefonie (tylko Android) zaloguje się sama, niczego się nie kopiuje, a konto zapamięta na " +
            "następny raz."),
        "wp_app_btn" to "Otworzyć w aplikacji CyraNix",
        "wp_app_get" to "Pobrać CyraNix na telefon",
        "hp_title" to "Logowanie dla telewizora",
        "hp_intro" to (
            "Tutaj logowanie odbywa się kontem PlayStation, a telefon wyśle je do telewizora. Konto zostanie zapamiętane, " +
            "więc następnym razem wystarczy jedno stuknięcie. Hasło wpisuje się bezpośrednio na stronie Sony; aplikacja " +
            "zapisuje tylko numer konta."),
        "hp_scan" to (
            "Na telewizorze otworzyć w ReCaptionie krok z kwadratem, zeskanować go aparatem telefonu i wybrać na stronie " +
            "„Otworzyć w aplikacji CyraNix”."),
        "hp_tv_ready" to "Telewizor czeka na konto ✔",
        "hp_login_top" to (
            "Zalogować się 🔵 DRUGIM kontem PlayStation (nie 🟢 tym, na którym się gra). Gdy strona zapyta o „passkey”, wybrać " +
            "Remind Me Later."),
        "hp_saved" to "Zapisane konta",
        "hp_forget" to "Zapomnieć",
        "hp_sent" to "Gotowe ✔ Konto jest w telewizorze, dalej tam.",
        "hp_send_fail" to (
            "Telewizor nie odpowiada. Telefon musi być w tej samej sieci Wi-Fi co telewizor, a na telewizorze musi być " +
            "otwarty krok z kwadratem. Trzeba ponownie zeskanować kwadrat."),
        "hp_browser" to "Nie działa? Zalogować się w przeglądarce",
        "hp_browser_text" to
            "Zalogować się w przeglądarce. Na prawie pustej stronie ze słowem „redirect” wybrać Udostępnij i wskazać CyraNix.",
        "hp_is_tv" to "To jest telewizor albo przystawka",
        "hp_read_btn" to "Czytać dla telewizora",
        "hp_back" to "Pomocnik logowania",
        "hp_acc" to "Konto PlayStation",
    ),
    Lang.DE to mapOf(
        "hp_back_app" to "Zurück zur App",
        "pa_1_text" to (
            "Die PlayStation muss wissen, mit welchem Konto sich der Fernseher verbindet. Das klärt sich durch die " +
            "Anmeldung beim PlayStation-Konto. Das geschieht am Handy, nur einmal, und dauert etwa zwei Minuten.\n\nAm " +
            "Handy die Kamera öffnen, auf das Quadrat links richten und auf den Link tippen, der erscheint. Es öffnet " +
            "sich die CyraNix-Seite dieses Fernsehers, deshalb muss das Handy im selben WLAN sein. Danach hier Weiter wählen."),
        "pa_2_text" to (
            "1. Am Handy mit dem 🔵 Konto für CyraNix anmelden (dem ZWEITEN PlayStation-Konto), nicht mit dem 🟢 Spielkonto.\n" +
            "2. Wenn die Seite nach einem „Passkey“ fragt, Remind Me Later wählen.\n" +
            "3. Die Adresse der leeren Seite „redirect“ kopieren und auf der CyraNix-Seite einfügen. Der Fernseher macht dann von selbst weiter."),
        "pa_3_title" to "Klappt es nicht? Code von Hand eingeben",
        "pa_3_text" to (
            "Reserve, falls sich die Seite vom vorigen Quadrat am Handy nicht öffnet. Dieses Quadrat führt direkt zur " +
            "Sony-Anmeldung. Nach der Anmeldung bleibt eine leere Seite „redirect“. Oben auf ihre Adresse tippen und " +
            "darin „code=“ suchen. Hier eingeben, was direkt danach folgt, bis zum Zeichen & – genau, mit Punkt und " +
            "Großbuchstaben. Der Code gilt nur wenige Minuten."),
        "pa_stuck" to "Seite öffnet sich nicht",
        "pa_pc" to "Oder am Computer im selben Netzwerk im Browser öffnen: ",
        "pa_nolan" to (
            "Die Seite fürs Handy konnte gerade nicht bereitgestellt werden, das Quadrat führt deshalb direkt zur " +
            "Sony-Anmeldung. Den Code nach der Anmeldung im nächsten Schritt von Hand eingeben."),
        "wp_web_h" to "Anmeldung im Browser",
        "wp_1" to "1. Auf die Schaltfläche tippen. Die Sony-Anmeldung öffnet sich in einem neuen Tab.",
        "wp_login_btn" to "Bei PlayStation anmelden",
        "wp_2" to (
            "2. Mit dem 🔵 ZWEITEN Konto anmelden. Wenn die Seite nach einem „Passkey“ fragt, Remind Me Later wählen. Am " +
            "Ende bleibt eine fast leere Seite mit dem Wort „redirect“. Oben auf ihre Adresse tippen und Kopieren wählen. " +
            "Dann im Browser zu diesem CyraNix-Tab zurückgehen (es ist keine App) und die Adresse unten einfügen. Fragt " +
            "Sony nicht nach dem Passwort und zeigt sofort „redirect“, ist im Browser schon ein anderes Konto angemeldet (z. B. das 🟢 Spielkonto) – die Adresse dieser Seite in einem privaten Fenster öffnen und neu beginnen."),
        "wp_3" to "3. Die kopierte Adresse hier einfügen:",
        "wp_send" to "An den Fernseher senden",
        "wp_ok" to "Fertig ✔ Das Konto ist bestätigt. Weiter am Fernseher.",
        "wp_bad" to
            "Die Adresse ist ungültig oder abgelaufen (sie gilt nur wenige Minuten). Erneut anmelden und die neue einfügen.",
        "wp_gone" to
            "Der Fernseher wartet unter diesem Link nicht mehr. Dort den Schritt mit dem Quadrat erneut öffnen und es noch einmal scannen.",
        "wp_easy_h" to "Am einfachsten: CyraNix auf dem Handy (ohne Kopieren)",
        "wp_app_inst" to (
            "Ist die App noch nicht auf dem Handy, lädt der Button sie herunter. Nach der Installation zu dieser Seite " +
            "zurückkehren und erneut tippen."),
        "wp_app_text" to (
            "Die App auf dem Handy (nur Android) meldet sich selbst an, es wird nichts kopiert, und sie merkt sich das " +
            "Konto fürs nächste Mal."),
        "wp_app_btn" to "In der CyraNix-App öffnen",
        "wp_app_get" to "CyraNix aufs Handy laden",
        "hp_title" to "Anmeldung für den Fernseher",
        "hp_intro" to (
            "Hier erfolgt die Anmeldung mit dem PlayStation-Konto, und das Handy schickt es an den Fernseher. Das Konto " +
            "wird gemerkt, beim nächsten Mal genügt ein Tippen. Das Passwort wird direkt auf der Sony-Seite eingegeben; " +
            "die App speichert nur die Kontonummer."),
        "hp_scan" to (
            "Am Fernseher in CyraNix den Schritt mit dem Quadrat öffnen, es mit der Handykamera scannen und auf der " +
            "Seite „In der CyraNix-App öffnen“ wählen."),
        "hp_tv_ready" to "Der Fernseher wartet auf das Konto ✔",
        "hp_login_top" to (
            "Mit dem 🔵 ZWEITEN PlayStation-Konto anmelden (nicht mit dem 🟢 Konto, auf dem gespielt wird). Wenn die Seite " +
            "nach einem „Passkey“ fragt, Remind Me Later wählen."),
        "hp_saved" to "Gespeicherte Konten",
        "hp_forget" to "Vergessen",
        "hp_sent" to "Fertig ✔ Das Konto ist auf dem Fernseher. Dort geht es weiter.",
        "hp_send_fail" to (
            "Der Fernseher antwortet nicht. Das Handy muss im selben WLAN sein wie der Fernseher, und am Fernseher muss " +
            "der Schritt mit dem Quadrat geöffnet sein. Das Quadrat noch einmal scannen."),
        "hp_browser" to "Klappt es nicht? Im Browser anmelden",
        "hp_browser_text" to
            "Im Browser anmelden. Auf der fast leeren Seite mit dem Wort „redirect“ Teilen und dann CyraNix wählen.",
        "hp_is_tv" to "Das ist ein Fernseher oder eine TV-Box",
        "hp_read_btn" to "Für den Fernseher lesen",
        "hp_back" to "Anmeldehilfe",
        "hp_acc" to "PlayStation-Konto",
    ),
    Lang.HU to mapOf(
        "hp_back_app" to "Vissza az alkalmazásba",
        "pa_1_text" to (
            "A PlayStationnek tudnia kell, melyik fiókkal csatlakozik a tévé. Ez a PlayStation-fiókba való bejelentkezéssel " +
            "derül ki. Telefonon kell megtenni, csak egyszer, és körülbelül két percig tart.\n\nA telefonon meg kell " +
            "nyitni a kamerát, a bal oldali négyzetre irányítani, és a megjelenő hivatkozásra koppintani. A tévé CyraNix-oldala " +
            "nyílik meg, ezért a telefonnak ugyanazon a Wi-Fi-hálózaton kell lennie. Utána itt a Tovább gomb következik."),
        "pa_2_text" to (
            "1. A telefonon a 🔵 ReCaptionhoz való fiókkal (a MÁSODIK PlayStation-fiókkal) kell bejelentkezni, nem a 🟢 " +
            "játékfiókkal.\n2. Ha az oldal „passkey” létrehozását kéri: Remind Me Later.\n3. Az üres „redirect” oldal " +
            "címét ki kell másolni, és beilleszteni a CyraNix-oldalon. A tévé ezután magától továbblép."),
        "pa_3_title" to "Nem megy? A kód beírása kézzel",
        "pa_3_text" to (
            "Tartalék arra az esetre, ha az előző négyzet oldala nem nyílik meg a telefonon. Ez a négyzet közvetlenül a " +
            "Sony bejelentkezéséhez vezet. Bejelentkezés után egy üres „redirect” oldal marad. Fent a címére kell " +
            "koppintani, és megkeresni benne a „code=” részt. Ide az kerül, ami közvetlenül utána áll, az & jelig – " +
            "pontosan, ponttal és nagybetűkkel együtt. A kód csak néhány percig érvényes."),
        "pa_stuck" to "Az oldal nem nyílt meg",
        "pa_pc" to "Vagy egy ugyanazon a hálózaton lévő számítógépen, böngészőben: ",
        "pa_nolan" to ("A telefonnak szánt oldalt most nem sikerült elérhetővé tenni, ezért a négyzet közvetlenül a Sony " +
            "bejelentkezéséhez vezet. Bejelentkezés után a kódot a következő lépésben kell kézzel beírni."),
        "wp_web_h" to "Bejelentkezés a böngészőben",
        "wp_1" to "1. Koppintás a gombra. A Sony bejelentkezése új lapon nyílik meg.",
        "wp_login_btn" to "Bejelentkezés a PlayStationbe",
        "wp_2" to (
            "2. Bejelentkezés a 🔵 MÁSODIK fiókkal. Ha az oldal „passkey” létrehozását kéri: Remind Me Later. A végén " +
            "egy szinte üres oldal marad a „redirect” szóval. Fent a címére kell koppintani, és a Másolás lehetőséget " +
            "választani. Ezután a böngészőben vissza kell térni erre a CyraNix-lapra (ez nem alkalmazás), és lent " +
            "beilleszteni a címet. Ha a Sony nem kér jelszót, és rögtön a „redirect” oldal jön, a böngészőben már " +
            "másik (pl. a 🟢 játék-) fiók van bejelentkezve – ennek az oldalnak a címét privát ablakban kell megnyitni, és újrakezdeni."),
        "wp_3" to "3. A kimásolt cím helye:",
        "wp_send" to "Küldés a tévére",
        "wp_ok" to "Kész ✔ A fiók ellenőrizve. Folytatás a tévén.",
        "wp_bad" to
            "A cím érvénytelen vagy lejárt (csak néhány percig érvényes). Újra be kell jelentkezni, és beilleszteni az újat.",
        "wp_gone" to
            "A tévé ezen a hivatkozáson már nem vár. Rajta újra meg kell nyitni a négyzetes lépést, és újra beolvasni.",
        "wp_easy_h" to "A legegyszerűbb: CyraNix a telefonon (másolás nélkül)",
        "wp_app_inst" to ("Ha az alkalmazás még nincs a telefonon, a gomb letölti. Telepítés után vissza kell térni erre az " +
            "oldalra, és újra a gombra koppintani."),
        "wp_app_text" to ("A telefonos alkalmazás (csak Android) magától bejelentkezik, semmit sem kell másolni, és a " +
            "fiókot megjegyzi legközelebbre."),
        "wp_app_btn" to "Megnyitás a CyraNix alkalmazásban",
        "wp_app_get" to "CyraNix letöltése a telefonra",
        "hp_title" to "Bejelentkezés a tévéhez",
        "hp_intro" to (
            "Itt lehet bejelentkezni a PlayStation-fiókkal, a telefon pedig elküldi a tévének. A fiókot megjegyzi, így " +
            "legközelebb egyetlen koppintás elég. A jelszót közvetlenül a Sony oldalán kell megadni; az alkalmazás csak " +
            "a fiók számát tárolja."),
        "hp_scan" to (
            "A tévén a ReCaptionban meg kell nyitni a négyzetes lépést, beolvasni a telefon kamerájával, és az oldalon a " +
            "„Megnyitás a CyraNix alkalmazásban” gombot választani."),
        "hp_tv_ready" to "A tévé várja a fiókot ✔",
        "hp_login_top" to (
            "Bejelentkezés a 🔵 MÁSODIK PlayStation-fiókkal (nem 🟢 azzal, amelyiken a játék folyik). Ha az oldal " +
            "„passkey” létrehozását kéri: Remind Me Later."),
        "hp_saved" to "Mentett fiókok",
        "hp_forget" to "Elfelejtés",
        "hp_sent" to "Kész ✔ A fiók a tévén van. Folytatás ott.",
        "hp_send_fail" to ("A tévé nem válaszol. A telefonnak ugyanazon a Wi-Fi-hálózaton kell lennie, mint a tévének, és " +
            "a tévén a négyzetes lépésnek kell nyitva lennie. A négyzetet újra be kell olvasni."),
        "hp_browser" to "Nem megy? Bejelentkezés a böngészőben",
        "hp_browser_text" to
            "Bejelentkezés a böngészőben. A szinte üres, „redirect” szót tartalmazó oldalon a Megosztás, majd a CyraNix választása.",
        "hp_is_tv" to "Ez tévé vagy tévébox",
        "hp_read_btn" to "Olvasás a tévéhez",
        "hp_back" to "Bejelentkezési segéd",
        "hp_acc" to "PlayStation-fiók",
    ),
    Lang.UK to mapOf(
        "hp_back_app" to "Назад до застосунку",
        "pa_1_text" to (
            "PlayStation має знати, з яким обліковим записом підключається телевізор. Це з'ясовується входом в обліковий " +
            "запис PlayStation. Робиться це на телефоні, лише один раз, і займає близько двох хвилин.\n\nВідкрити на " +
            "телефоні камеру, навести її на квадрат ліворуч і торкнутися посилання, яке з'явиться. Відкриється сторінка " +
            "CyraNix з цього телевізора, тому телефон має бути в тій самій мережі Wi-Fi. Потім вибрати тут «Далі»."),
        "pa_2_text" to (
            "1. Увійти на телефоні 🔵 записом для CyraNix (ДРУГИМ обліковим записом PlayStation), а не 🟢 ігровим.\n" +
            "2. Якщо сторінка запропонує «passkey», вибрати Remind Me Later.\n" +
            "3. Скопіювати адресу порожньої сторінки «redirect» і вставити її на сторінці CyraNix. Далі телевізор продовжить сам."),
        "pa_3_title" to "Не виходить? Ввести код вручну",
        "pa_3_text" to (
            "Запасний варіант, якщо сторінка з попереднього квадрата не відкривається на телефоні. Цей квадрат веде одразу " +
            "на вхід Sony. Після входу залишиться порожня сторінка «redirect». Торкнутися її адреси вгорі та знайти в ній «code=». " +
            "Ввести сюди те, що йде одразу після нього, до знака & – точно, з крапкою й великими літерами. Код дійсний лише кілька хвилин."),
        "pa_stuck" to "Сторінка не відкрилася",
        "pa_pc" to "Або на комп’ютері в тій самій мережі відкрити у браузері: ",
        "pa_nolan" to "Сторінку для телефона зараз не вдалося відкрити, тому квадрат веде одразу на вхід Sony. Після входу код вводять вручну на наступному кроці.",
        "wp_web_h" to "Вхід у браузері",
        "wp_1" to "1. Торкнутися кнопки. Вхід Sony відкриється в новій вкладці.",
        "wp_login_btn" to "Увійти в PlayStation",
        "wp_2" to (
            "2. Увійти 🔵 ДРУГИМ обліковим записом. Якщо сторінка запропонує «passkey», вибрати Remind Me Later. Наприкінці " +
            "залишиться майже порожня сторінка зі словом «redirect». Торкнутися її адреси вгорі й вибрати «Копіювати». Потім " +
            "повернутися в браузері на цю вкладку CyraNix (це не застосунок) і вставити адресу нижче. Якщо Sony не питає " +
            "пароль і одразу показує «redirect», у браузері вже ввійшов інший запис (напр. 🟢 ігровий) – відкрити адресу цієї " +
            "сторінки в приватному вікні й почати знову."),
        "wp_3" to "3. Вставити скопійовану адресу сюди:",
        "wp_send" to "Надіслати на телевізор",
        "wp_ok" to "Готово ✔ Обліковий запис перевірено. Далі – на телевізорі.",
        "wp_bad" to "Адреса недійсна або вже застаріла (діє лише кілька хвилин). Слід увійти знову і вставити нову.",
        "wp_gone" to "Телевізор уже не чекає за цим посиланням. Слід знову відкрити на ньому крок із квадратом і відсканувати його ще раз.",
        "wp_easy_h" to "Найпростіше: CyraNix в телефоні (без копіювання)",
        "wp_app_inst" to "Якщо застосунку ще немає в телефоні, кнопка його завантажить. Після встановлення повернутися на цю сторінку й натиснути кнопку ще раз.",
        "wp_app_text" to "Застосунок у телефоні (лише Android) увійде сам, нічого не треба копіювати, а обліковий запис він запам'ятає на наступний раз.",
        "wp_app_btn" to "Відкрити в застосунку CyraNix",
        "wp_app_get" to "Завантажити CyraNix на телефон",
        "hp_title" to "Вхід для телевізора",
        "hp_intro" to "Тут виконується вхід обліковим записом PlayStation, а телефон надсилає його на телевізор. Обліковий запис запам'ятовується, тож наступного разу вистачить одного дотику. Пароль вводиться прямо на сторінці Sony; застосунок зберігає лише номер облікового запису.",
        "hp_scan" to "На телевізорі відкрити в CyraNix крок із квадратом, відсканувати його камерою телефона й вибрати на сторінці «Відкрити в застосунку CyraNix».",
        "hp_tv_ready" to "Телевізор чекає на обліковий запис ✔",
        "hp_login_top" to "Увійти 🔵 ДРУГИМ обліковим записом PlayStation (не 🟢 тим, на якому грають). Якщо сторінка запропонує «passkey», вибрати Remind Me Later.",
        "hp_saved" to "Збережені облікові записи",
        "hp_forget" to "Забути",
        "hp_sent" to "Готово ✔ Обліковий запис уже на телевізорі. Далі – там.",
        "hp_send_fail" to "Телевізор не відповідає. Телефон має бути в тій самій мережі Wi-Fi, що й телевізор, а на телевізорі має бути відкритий крок із квадратом. Слід відсканувати квадрат ще раз.",
        "hp_browser" to "Не виходить? Увійти в браузері",
        "hp_browser_text" to "Увійти в браузері. На майже порожній сторінці зі словом «redirect» вибрати «Поділитися» та CyraNix.",
        "hp_is_tv" to "Це телевізор або приставка",
        "hp_read_btn" to "Читати для телевізора",
        "hp_back" to "Помічник входу",
        "hp_acc" to "Обліковий запис PlayStation",
    ),
    Lang.ES to mapOf(
        "hp_back_app" to "Volver a la app",
        "pa_1_text" to (
            "La PlayStation necesita saber con qué cuenta se conecta el televisor. Se averigua iniciando sesión en la " +
            "cuenta de PlayStation. Se hace en el móvil, una sola vez, y lleva unos dos minutos.\n\nAbrir la cámara del " +
            "móvil, apuntar al cuadrado de la izquierda y tocar el enlace que aparezca. Se abrirá la página de CyraNix " +
            "de este televisor, por eso el móvil tiene que estar en la misma Wi-Fi. Después elegir aquí Continuar."),
        "pa_2_text" to (
            "1. Iniciar sesión en el móvil con la 🔵 cuenta para CyraNix (la SEGUNDA cuenta de PlayStation), no con la " +
            "🟢 cuenta de juego.\n2. Si la página propone una «passkey», elegir Remind Me Later.\n3. Copiar la dirección " +
            "de la página vacía «redirect» y pegarla en la página de CyraNix. El televisor sigue solo."),
        "pa_3_title" to "¿No funciona? Escribir el código a mano",
        "pa_3_text" to (
            "Plan B por si la página del cuadrado anterior no se abre en el móvil. Este cuadrado lleva directamente al " +
            "inicio de sesión de Sony. Después de iniciar sesión quedará una página vacía «redirect». Tocar su dirección " +
            "arriba y buscar en ella «code=». Escribir aquí lo que va justo después, hasta el signo &, tal cual, con el " +
            "punto y las mayúsculas. El código solo vale unos minutos."),
        "pa_stuck" to "La página no se abre",
        "pa_pc" to "O en un ordenador de la misma red, abrir en el navegador: ",
        "pa_nolan" to "Ahora no se ha podido ofrecer la página para el móvil, así que el cuadrado lleva directamente al inicio de sesión de Sony. Después de iniciar sesión, el código se escribe a mano en el paso siguiente.",
        "wp_web_h" to "Inicio de sesión en el navegador",
        "wp_1" to "1. Tocar el botón. El inicio de sesión de Sony se abre en una pestaña nueva.",
        "wp_login_btn" to "Iniciar sesión en PlayStation",
        "wp_2" to (
            "2. Iniciar sesión con la 🔵 SEGUNDA cuenta. Si la página propone una «passkey», elegir Remind Me Later. Al " +
            "final quedará una página casi vacía con la palabra «redirect». Tocar su dirección arriba y elegir Copiar. " +
            "Después volver en el navegador a esta pestaña de CyraNix (no es una app) y pegar la dirección abajo. Si " +
            "Sony no pide la contraseña y muestra «redirect» enseguida, el navegador ya tiene iniciada otra cuenta (p. ej. la 🟢 de juego): abrir la dirección de esta página en una ventana privada y empezar de nuevo."),
        "wp_3" to "3. Pegar aquí la dirección copiada:",
        "wp_send" to "Enviar al televisor",
        "wp_ok" to "Listo ✔ La cuenta está verificada. Se continúa en el televisor.",
        "wp_bad" to "La dirección no es válida o ha caducado (solo vale unos minutos). Hay que iniciar sesión de nuevo y pegar la nueva.",
        "wp_gone" to "El televisor ya no espera en este enlace. Hay que abrir de nuevo en él el paso del cuadrado y volver a escanearlo.",
        "wp_easy_h" to "Lo más fácil: CyraNix en el móvil (sin copiar)",
        "wp_app_inst" to "Si la app aún no está en el móvil, el botón la descarga. Tras instalarla, volver a esta página y tocar el botón otra vez.",
        "wp_app_text" to "La app del móvil (solo Android) inicia sesión sola, no hay que copiar nada y recuerda la cuenta para la próxima vez.",
        "wp_app_btn" to "Abrir en la app CyraNix",
        "wp_app_get" to "Descargar CyraNix en el móvil",
        "hp_title" to "Inicio de sesión para el televisor",
        "hp_intro" to "Aquí se inicia sesión con la cuenta de PlayStation y el móvil la envía al televisor. La cuenta se recuerda, así que la próxima vez basta un toque. La contraseña se escribe directamente en la página de Sony; la app solo guarda el número de cuenta.",
        "hp_scan" to "En el televisor, abrir en CyraNix el paso del cuadrado, escanearlo con la cámara del móvil y elegir en la página «Abrir en la app CyraNix».",
        "hp_tv_ready" to "El televisor espera la cuenta ✔",
        "hp_login_top" to "Iniciar sesión con la 🔵 SEGUNDA cuenta de PlayStation (no la 🟢 que se usa para jugar). Si la página propone una «passkey», elegir Remind Me Later.",
        "hp_saved" to "Cuentas guardadas",
        "hp_forget" to "Olvidar",
        "hp_sent" to "Listo ✔ La cuenta ya está en el televisor. Se continúa allí.",
        "hp_send_fail" to "El televisor no responde. El móvil tiene que estar en la misma Wi-Fi que el televisor y en el televisor debe estar abierto el paso del cuadrado. Hay que volver a escanear el cuadrado.",
        "hp_browser" to "¿No funciona? Iniciar sesión en el navegador",
        "hp_browser_text" to "Iniciar sesión en el navegador. En la página casi vacía con la palabra «redirect», elegir Compartir y seleccionar CyraNix.",
        "hp_is_tv" to "Esto es un televisor o un TV box",
        "hp_read_btn" to "Leer para el televisor",
        "hp_back" to "Ayudante de inicio de sesión",
        "hp_acc" to "Cuenta de PlayStation",
    ),
    Lang.FR to mapOf(
        "hp_back_app" to "Retour à l’app",
        "pa_1_text" to (
            "La PlayStation doit savoir avec quel compte le téléviseur se connecte. On le détermine en se connectant au " +
            "compte PlayStation. Cela se fait sur le téléphone, une seule fois, et prend environ deux minutes.\n\nOuvrir " +
            "l'appareil photo du téléphone, viser le carré à gauche et toucher le lien qui apparaît. La page CyraNix de " +
            "ce téléviseur s'ouvre ; le téléphone doit donc être sur le même Wi-Fi. Choisir ensuite ici Continuer."),
        "pa_2_text" to (
            "1. Se connecter sur le téléphone avec le 🔵 compte pour CyraNix (le DEUXIÈME compte PlayStation), pas avec " +
            "le 🟢 compte de jeu.\n2. Si la page propose une « passkey », choisir Remind Me Later.\n3. Copier l'adresse " +
            "de la page vide « redirect » et la coller sur la page CyraNix. Le téléviseur continue ensuite tout seul."),
        "pa_3_title" to "Ça ne marche pas ? Saisir le code à la main",
        "pa_3_text" to (
            "Secours si la page du carré précédent ne s'ouvre pas sur le téléphone. Ce carré mène directement à la " +
            "connexion Sony. Après la connexion, il reste une page vide « redirect ». Toucher son adresse en haut et y " +
            "chercher « code= ». Saisir ici ce qui suit juste après, jusqu'au signe &, exactement, avec le point et les " +
            "majuscules. Le code n'est valable que quelques minutes."),
        "pa_stuck" to "La page ne s'ouvre pas",
        "pa_pc" to "Ou, sur un ordinateur du même réseau, ouvrir dans le navigateur : ",
        "pa_nolan" to "La page pour le téléphone n'a pas pu être proposée pour l'instant ; le carré mène donc directement à la connexion Sony. Après la connexion, saisir le code à la main à l'étape suivante.",
        "wp_web_h" to "Connexion dans le navigateur",
        "wp_1" to "1. Toucher le bouton. La connexion Sony s'ouvre dans un nouvel onglet.",
        "wp_login_btn" to "Se connecter à PlayStation",
        "wp_2" to (
            "2. Se connecter avec le 🔵 DEUXIÈME compte. Si la page propose une « passkey », choisir Remind Me Later. À " +
            "la fin, il reste une page presque vide avec le mot « redirect ». Toucher son adresse en haut et choisir " +
            "Copier. Revenir ensuite dans le navigateur sur cet onglet CyraNix (ce n'est pas une appli) et coller " +
            "l'adresse ci-dessous. Si Sony ne demande pas le mot de passe et affiche tout de suite « redirect », le navigateur est déjà connecté à un autre compte (p. ex. le 🟢 compte de jeu) : ouvrir l’adresse de cette page dans une fenêtre privée et recommencer."),
        "wp_3" to "3. Coller ici l'adresse copiée :",
        "wp_send" to "Envoyer au téléviseur",
        "wp_ok" to "C'est fait ✔ Le compte est vérifié. La suite se passe sur le téléviseur.",
        "wp_bad" to
            "L'adresse n'est pas valide ou a expiré (elle n'est valable que quelques minutes). Se reconnecter et coller la nouvelle.",
        "wp_gone" to
            "Le téléviseur n'attend plus sur ce lien. Rouvrir l'étape avec le carré et le scanner de nouveau.",
        "wp_easy_h" to "Le plus simple : CyraNix sur le téléphone (sans copier)",
        "wp_app_inst" to
            "Si l’application n’est pas encore sur le téléphone, le bouton la télécharge. Après l’installation, revenir sur cette page et toucher à nouveau le bouton.",
        "wp_app_text" to "L'appli sur le téléphone (Android uniquement) se connecte toute seule, rien à copier, et elle retient le compte pour la prochaine fois.",
        "wp_app_btn" to "Ouvrir dans l'appli CyraNix",
        "wp_app_get" to "Télécharger CyraNix sur le téléphone",
        "hp_title" to "Connexion pour le téléviseur",
        "hp_intro" to "Ici, la connexion se fait avec le compte PlayStation et le téléphone l'envoie au téléviseur. Le compte est retenu : la prochaine fois, un seul appui suffit. Le mot de passe se saisit directement sur la page Sony ; l'appli n'enregistre que le numéro de compte.",
        "hp_scan" to "Sur le téléviseur, ouvrir dans CyraNix l'étape avec le carré, le scanner avec l'appareil photo du téléphone et choisir sur la page « Ouvrir dans l'appli CyraNix ».",
        "hp_tv_ready" to "Le téléviseur attend le compte ✔",
        "hp_login_top" to "Se connecter avec le 🔵 DEUXIÈME compte PlayStation (pas 🟢 celui qui sert à jouer). Si la page propose une « passkey », choisir Remind Me Later.",
        "hp_saved" to "Comptes enregistrés",
        "hp_forget" to "Oublier",
        "hp_sent" to "C'est fait ✔ Le compte est sur le téléviseur. La suite se passe là-bas.",
        "hp_send_fail" to "Le téléviseur ne répond pas. Le téléphone doit être sur le même Wi-Fi que le téléviseur, et l'étape avec le carré doit être ouverte sur le téléviseur. Scanner le carré de nouveau.",
        "hp_browser" to "Ça ne marche pas ? Se connecter dans le navigateur",
        "hp_browser_text" to "Se connecter dans le navigateur. Sur la page presque vide avec le mot « redirect », choisir Partager puis CyraNix.",
        "hp_is_tv" to "Ceci est un téléviseur ou un boîtier TV",
        "hp_read_btn" to "Lire pour le téléviseur",
        "hp_back" to "Assistant de connexion",
        "hp_acc" to "Compte PlayStation",
    ),
    Lang.IT to mapOf(
        "hp_back_app" to "Tornare all’app",
        "pa_1_text" to (
            "La PlayStation deve sapere con quale account si collega il televisore. Lo si stabilisce accedendo all'account " +
            "PlayStation. Si fa sul telefono, una sola volta, e richiede circa due minuti.\n\nAprire la fotocamera del " +
            "telefono, inquadrare il quadrato a sinistra e toccare il link che compare. Si apre la pagina CyraNix di " +
            "questo televisore, quindi il telefono deve essere sulla stessa rete Wi-Fi. Poi scegliere qui Continua."),
        "pa_2_text" to (
            "1. Accedere sul telefono con l’account 🔵 per CyraNix (il SECONDO account PlayStation), non con l’account 🟢 di gioco.\n" +
            "2. Se la pagina propone una «passkey», scegliere Remind Me Later.\n" +
            "3. Copiare l'indirizzo della pagina vuota «redirect» e incollarlo nella pagina CyraNix. Il televisore poi prosegue da solo." ),
        "pa_3_title" to "Non funziona? Scrivere il codice a mano",
        "pa_3_text" to (
            "Riserva per quando la pagina del quadrato precedente non si apre sul telefono. Questo quadrato porta " +
            "direttamente all'accesso Sony. Dopo l'accesso resta una pagina vuota «redirect». Toccare in alto il suo " +
            "indirizzo e cercare al suo interno «code=». Scrivere qui ciò che segue subito dopo, fino al segno &, " +
            "esattamente, con il punto e le maiuscole. Il codice vale solo pochi minuti."),
        "pa_stuck" to "La pagina non si apre",
        "pa_pc" to "Oppure, su un computer della stessa rete, aprire nel browser: ",
        "pa_nolan" to "Al momento non è stato possibile offrire la pagina per il telefono, quindi il quadrato porta direttamente all'accesso Sony. Dopo l'accesso, scrivere il codice a mano nel passaggio successivo.",
        "wp_web_h" to "Accesso nel browser",
        "wp_1" to "1. Toccare il pulsante. L'accesso Sony si apre in una nuova scheda.",
        "wp_login_btn" to "Accedere a PlayStation",
        "wp_2" to (
            "2. Accedere con il 🔵 SECONDO account. Se la pagina propone una «passkey», scegliere Remind Me Later. Alla " +
            "fine resta una pagina quasi vuota con la parola «redirect». Toccare il suo indirizzo in alto e scegliere " +
            "Copia. Poi tornare nel browser a questa scheda CyraNix (non è un'app) e incollare l'indirizzo qui sotto. " +
            "Se Sony non chiede la password e mostra subito «redirect», nel browser è già connesso un altro account (ad es. l’🟢 account di gioco): aprire l’indirizzo di questa pagina in una finestra privata e ricominciare."
        ),
        "wp_3" to "3. Incollare qui l'indirizzo copiato:",
        "wp_send" to "Inviare al televisore",
        "wp_ok" to "Fatto ✔ L'account è verificato. Si continua sul televisore.",
        "wp_bad" to "L'indirizzo non è valido o è scaduto (vale solo pochi minuti). Accedere di nuovo e incollare quello nuovo.",
        "wp_gone" to "Il televisore non è più in attesa su questo link. Riaprire il passaggio con il quadrato e inquadrarlo di nuovo.",
        "wp_easy_h" to "Il modo più semplice: CyraNix sul telefono (senza copiare)",
        "wp_app_inst" to "Se l’app non è ancora sul telefono, il pulsante la scarica. Dopo l’installazione tornare su questa pagina e toccare di nuovo il pulsante.",
        "wp_app_text" to "L'app sul telefono (solo Android) accede da sola, non si copia nulla e ricorda l'account per la prossima volta.",
        "wp_app_btn" to "Aprire nell'app CyraNix",
        "wp_app_get" to "Scaricare CyraNix sul telefono",
        "hp_title" to "Accesso per il televisore",
        "hp_intro" to "Qui si accede con l'account PlayStation e il telefono lo invia al televisore. L'account viene ricordato, quindi la prossima volta basta un tocco. La password si inserisce direttamente nella pagina Sony; l'app salva solo il numero dell'account.",
        "hp_scan" to "Sul televisore aprire in CyraNix il passaggio con il quadrato, inquadrarlo con la fotocamera del telefono e scegliere nella pagina «Aprire nell'app CyraNix».",
        "hp_tv_ready" to "Il televisore attende l'account ✔",
        "hp_login_top" to "Accedere con il 🔵 SECONDO account PlayStation (non 🟢 quello con cui si gioca). Se la pagina propone una «passkey», scegliere Remind Me Later.",
        "hp_saved" to "Account salvati",
        "hp_forget" to "Dimenticare",
        "hp_sent" to "Fatto ✔ L'account è sul televisore. Si continua lì.",
        "hp_send_fail" to "Il televisore non risponde. Il telefono deve essere sulla stessa rete Wi-Fi del televisore e sul televisore deve essere aperto il passaggio con il quadrato. Inquadrare di nuovo il quadrato.",
        "hp_browser" to "Non funziona? Accedere nel browser",
        "hp_browser_text" to "Accedere nel browser. Nella pagina quasi vuota con la parola «redirect» scegliere Condividi e poi CyraNix.",
        "hp_is_tv" to "Questo è un televisore o un TV box",
        "hp_read_btn" to "Leggere per il televisore",
        "hp_back" to "Assistente di accesso",
        "hp_acc" to "Account PlayStation",
    ),
)
