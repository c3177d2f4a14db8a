/*
 * A Ukrainian lookup table for the setup guide text, held in a single Kotlin object with one
 * read-only map. Each key is the English text of a guide element and each value is its Ukrainian
 * wording. Keys cover whole sentences, HTML fragments with tags and links, short labels, and
 * pieces such as "Step " and " of " that carry their own spaces. A lookup succeeds only on an
 * exact key match. Map.get returns null for any English text that has no entry, so a caller has to
 * decide what to show in that case. Nothing in the object changes after initialisation, so any
 * thread can read it.
 */
package cz.cyranix.core

/**
 * Ukrajinské překlady textů průvodce – klíčem je anglický text, hodnotou jeho ukrajinské znění.
 */
object PruvodcePrekladyUk {

    val MAPA: Map<String, String> = mapOf(
        // Metadata + horní lišta
        "Setup guide · CyraNix" to "Майстер налаштування · CyraNix",
        "Step-by-step setup guide for CyraNix – Android TV, LG, Samsung, PlayStation 5, Xbox." to "Покроковий майстер налаштування CyraNix – Android TV, LG, Samsung, PlayStation 5, Xbox.",
        "How it works" to "Як це працює",
        "Setup guide" to "Майстер",
        " Support" to " Підтримати",
        "Download" to "Завантажити",
        // Účel
        "Steps as in the app" to "Кроки як у застосунку",
        "This app is not a product of Sony Interactive Entertainment or Microsoft." to "Застосунок не є продуктом Sony Interactive Entertainment чи Microsoft.",
        "scan with the phone" to "відсканувати телефоном",
        "The same steps as the guide in the app. Each step shows where it's done: 📱 phone, 📺 TV, 🎮 console." to "Ті самі кроки, що й у майстрі в застосунку. Біля кожного кроку видно, де він виконується: 📱 телефон, 📺 ТВ, 🎮 консоль.",
        // Hlavička kroku
        "Step " to "Крок ",
        " of " to " з ",
        "sub-step " to "підкрок ",
        // Tlačítka kroku
        "Done" to "Готово",
        "← Back" to "← Назад",
        "Finish ✓" to "Завершити ✓",
        "Done →" to "Готово →",
        "Continue →" to "Далі →",
        // ── Co potřebujete ──
        "What you need" to "Що потрібно",
        "Before you start" to "Перед початком",
        "What to get ready – by TV type." to "Що підготувати – залежно від ТВ.",
        "optional" to "необов’язково",
        "Start →" to "Почати →",
        "LG TV" to "ТВ LG",
        "Samsung TV" to "ТВ Samsung",
        "LG / Samsung TV" to "ТВ LG / Samsung",
        "TV" to "Телевізор",
        "The <b>CyraNix</b> app on the TV – reads the subtitles and shows the translation over the game" to "Застосунок <b>CyraNix</b> на ТВ – читає субтитри й показує переклад поверх гри",
        "allow the bar once in Accessibility" to "один раз дозволити смугу в Спеціальних можливостях",
        "The <b>CyraNix</b> app on the TV – shows the translation over the game" to "Застосунок <b>CyraNix</b> на ТВ – показує переклад поверх гри",
        "<b>LG</b>: Developer Mode + an LG developer account (free)" to "<b>LG</b>: режим розробника + обліковий запис розробника LG (безкоштовно)",
        "<b>Samsung</b>: developer mode + Apps2Samsung on the phone" to "<b>Samsung</b>: режим розробника + Apps2Samsung на телефоні",
        // Konzole
        "Console" to "Консоль",
        "<b>PlayStation 5</b>: 🟢 gaming account – you play on it as before" to "<b>PlayStation 5</b>: 🟢 ігровий обліковий запис – гра на ньому як і раніше",
        "+ 🔵 a second account just for CyraNix (free) with Remote Play enabled" to "+ 🔵 другий обліковий запис лише для CyraNix (безкоштовно) з увімкненим Remote Play",
        "<b>Xbox</b>: the Microsoft account you play with (remote features on)" to "<b>Xbox</b>: обліковий запис Microsoft, з яким ведеться гра (віддалені функції ввімкнено)",
        // Telefon
        "Android phone" to "Телефон з Android",
        "a setup helper – installs CyraNix on the TV, the camera reads the PS5 number; the remote or the web works too" to "помічник під час налаштування – встановлює CyraNix на ТВ, номер із PS5 зчитує камерою; можна й лише пультом або через веб",
        "The <b>CyraNix</b> app on the phone – reads the game picture, translates and sends the subtitles to the TV" to "Застосунок <b>CyraNix</b> на телефоні – читає зображення гри, перекладає й надсилає субтитри на ТВ",
        "on the charger while playing, Android 8 or newer" to "під час гри на зарядці, Android 8 або новіший",
        // Home network
        "Home network" to "Домашня мережа",
        "the console and the TV on the same network (same Wi‑Fi or a cable to the same router)" to "консоль і ТВ в одній мережі (та сама Wi‑Fi або кабель до того самого роутера)",
        "the console, the TV and the phone on the same network (same Wi‑Fi or a cable to the same router)" to "консоль, ТВ і телефон в одній мережі (та сама Wi‑Fi або кабель до того самого роутера)",
        // ── Lepší překlad (DeepL) ──
        "Better translation" to "Кращий переклад",
        "a DeepL key (free) – a more natural online translation; without it, translation is offline" to "ключ DeepL (безкоштовно) – природніший онлайн-переклад; без нього переклад офлайн",

        // ── Postup ──
        "Getting started" to "Початок",
        "TV, setup and console" to "ТВ, налаштування і консоль",
        "Which TV?" to "Який ТВ?",
        "also needs an Android phone" to "потрібен і телефон з Android",
        "What to set up with?" to "Чим налаштовувати?",
        "📱 Helper on an Android phone" to "📱 Помічник у телефоні з Android",
        "📱 Android phone" to "📱 Телефон з Android",
        "recommended – nothing to type, the camera reads the PS5 number" to "рекомендовано – нічого не переписувати, номер із PS5 зчитає камера",
        "the phone reads the subtitles for the TV and guides the setup" to "телефон читає субтитри для ТВ і проводить через налаштування",
        "📺 TV remote only" to "📺 Лише пульт ТВ",
        "no phone – only the PS5 sign-in once via a QR code" to "без телефона – лише вхід для PS5 один раз через QR-код",
        "🌐 Web in a browser" to "🌐 Веб у браузері",
        "a phone, iPhone or computer – nothing to install" to "телефон, iPhone або комп’ютер – нічого не встановлюється",
        "Without an Android phone, a computer works too (experimental): <a href=\"https://cyranix.pages.dev/stahnout/pc\">CyraNix for Windows</a>." to "Без телефона з Android можна спробувати комп’ютер: <a href=\"https://app-download.example/stahnout/pc\">CyraNix для Windows</a>.",
        // Konzole
        "Which console?" to "Яка консоль?",
        "needs a second PlayStation account (free)" to "потрібен другий обліковий запис PlayStation (безкоштовно)",
        "the account you play with is enough" to "достатньо облікового запису, з яким ведеться гра",
        "More consoles or TVs are added at the end." to "Інші консолі чи ТВ додаються напрікінці.",

        // ── Aplikace do telefonu ──
        "CyraNix on the phone" to "CyraNix на телефон",
        "📱 phone" to "📱 телефон",
        "<a class=\"stahnout\" href=\"https://cyranix.pages.dev/stahnout\">⬇ CyraNix.apk</a> – open on the phone and download." to "<a class=\"stahnout\" href=\"https://app-download.example/stahnout\">⬇ CyraNix.apk</a> – відкрити на телефоні й завантажити.",
        "Tap the downloaded file (in the notification, or Files → Downloads)." to "Торкнутися завантаженого файлу (у сповіщенні або Файли → Завантаження).",
        "If the phone asks: <b>Settings</b> → turn on <b>Allow from this source</b> → Back." to "Якщо телефон запитає: <b>Налаштування</b> → увімкнути <b>Дозволити з цього джерела</b> → Назад.",
        "<b>Install</b> → <b>Open</b>." to "<b>Встановити</b> → <b>Відкрити</b>.",
        "The phone shows <b>Sign-in for the TV</b> – that's right." to "На телефоні з’явиться <b>Вхід для телевізора</b> – так і має бути.",

        // ── Instalace na TV ──
        "How to install on the TV?" to "Як встановити на ТВ?",
        "Only once – later versions install by themselves." to "Лише один раз – наступні версії встановляться самі.",
        "📱 From the phone" to "📱 З телефона",
        "the phone installs it over Wi‑Fi" to "телефон встановить його через Wi‑Fi",
        "needs an Android phone – just for installing" to "потрібен телефон з Android – лише для встановлення",
        "just the TV remote" to "лише пультом ТВ",
        "💾 USB flash drive" to "💾 USB-флешка",
        "a file from a computer on a flash drive" to "файл із комп’ютера на флешці",

        // ── A) Z telefonu ──
        "CyraNix on the TV from the phone" to "CyraNix на ТВ з телефона",
        "📱 phone + 📺 TV" to "📱 телефон + 📺 ТВ",
        "On the TV: Settings → System → About → press <b>Build</b> 7 times (older TVs: Device Preferences → About)." to "На ТВ: Налаштування → Система → Про пристрій → 7 разів натиснути <b>Збірка</b> (старіші ТВ: Налаштування пристрою → Про пристрій).",
        "Back → <b>Developer options</b> → turn on <b>USB debugging</b> (Fire TV: My Fire TV → Developer Options → <b>ADB debugging</b>)." to "Назад → <b>Параметри розробника</b> → увімкнути <b>Налагодження USB</b> (Fire TV: My Fire TV → Developer Options → <b>ADB debugging</b>).",
        "On the phone, at the bottom, press <b>Install CyraNix on Android TV</b> → <b>Install on TV</b>." to "На телефоні внизу натиснути <b>Встановити CyraNix на Android TV</b> → <b>Встановити на телевізор</b>.",
        "On the TV, at <b>Allow debugging?</b>, tick <b>Always allow</b> → <b>OK</b>." to "На ТВ у вікні <b>Дозволити налагодження?</b> позначити <b>Завжди дозволяти</b> → <b>OK</b>.",
        "CyraNix starts on the TV and the phone continues with the setup by itself." to "CyraNix запуститься на телевізорі, а телефон сам продовжить налаштування.",
        "From here, follow the guide on the phone." to "Далі – за майстром у телефоні.",
        "The phone is already connected to the TV – <b>📱 Helper on an Android phone</b> is preselected on the TV." to "Телефон уже з’єднаний із телевізором – на телевізорі вже вибрано <b>📱 Помічник у телефоні з Android</b>.",
        "The steps follow on the phone and the TV – continue on either one." to "Кроки йдуть і в телефоні, і на телевізорі – продовжувати можна на будь-якому з них.",
        "Prefer the remote? On the TV choose <b>📺 TV remote only</b> – the phone stays connected and shows the same step." to "Краще пультом? На телевізорі вибрати <b>📺 Лише пульт ТВ</b> – телефон залишиться підключеним і показуватиме той самий крок.",
        "The phone says “This TV asks for a pairing code”? Choose <b>Downloader</b> in 0.1." to "Телефон пише «Цей ТВ просить код пари»? У 0.1 вибрати <b>Downloader</b>.",
        "From here, follow the guide on the TV." to "Далі за майстром на ТВ.",

        // ── B) Downloader ──
        "Downloader on the TV" to "Downloader на ТВ",
        "Press <b>Home</b> → <b>Google Play</b> (Google TV: Apps → Search)." to "На пульті <b>Додому</b> → <b>Google Play</b> (Google TV: Додатки → Пошук).",
        "Find <b>Downloader</b> by AFTVnews (orange icon) → <b>Install</b> → <b>Open</b>." to "Знайти <b>Downloader</b> від AFTVnews (помаранчева іконка) → <b>Встановити</b> → <b>Відкрити</b>.",
        "Access to files → <b>Allow</b>, close the news with <b>OK</b>." to "Доступ до файлів → <b>Дозволити</b>, новини закрити кнопкою <b>OK</b>.",
        "Download CyraNix" to "Завантажити CyraNix",
        "In Downloader select the address field." to "У Downloader вибрати рядок з адресою.",
        "Type <span class=\"kod\">8438934</span> → <b>Go</b>." to "Ввести <span class=\"kod\">8438934</span> → <b>Go</b>.",
        "Wait for the download. A page appears? Select the yellow <b>CyraNix.apk</b>." to "Дочекатися завантаження. З’явилася сторінка? Вибрати жовте <b>CyraNix.apk</b>.",
        "Code not working? Type <b>cyranix.pages.dev/tv</b>." to "Код не працює? Ввести <b>app-download.example/tv</b>.",
        "Allow installing" to "Дозволити встановлення",
        "The TV asks → <b>Settings</b> → set <b>Downloader</b> to <b>Allowed</b> → Back." to "ТВ запитає → <b>Налаштування</b> → <b>Downloader</b> на <b>Дозволено</b> → Назад.",
        "Older TVs: Settings → Device Preferences → Security & restrictions → <b>Unknown sources</b> → turn on Downloader." to "Старіші ТВ: Налаштування → Налаштування пристрою → Безпека й обмеження → <b>Невідомі джерела</b> → увімкнути Downloader.",
        "Option missing? Settings → System → About → press <b>Build</b> 7 times, then try again." to "Пункту немає? Налаштування → Система → Про пристрій → 7 разів натиснути <b>Збірка</b>, потім знову.",
        "Install and start" to "Встановити й запустити",
        "<b>Install</b> (doesn't appear? Download again in Downloader)." to "<b>Встановити</b> (не з’являється? Завантажити в Downloader ще раз).",
        "If <b>Play Protect</b> appears: <b>More details</b> → <b>Install anyway</b>." to "Якщо з’явиться <b>Play Protect</b>: <b>Докладніше</b> → <b>Усе одно встановити</b>.",
        "<b>Open</b>." to "<b>Відкрити</b>.",

        // ── C) USB flash drive ──
        "Copy CyraNix to a flash drive" to "Записати CyraNix на флешку",
        "💻 computer / 📱 phone" to "💻 комп’ютер / 📱 телефон",
        "<a class=\"stahnout\" href=\"https://cyranix.pages.dev/stahnout\">⬇ CyraNix.apk</a> – download it on a computer." to "<a class=\"stahnout\" href=\"https://app-download.example/stahnout\">⬇ CyraNix.apk</a> – завантажити на комп’ютері.",
        "Copy the <b>CyraNix.apk</b> file to a flash drive." to "Скопіювати файл <b>CyraNix.apk</b> на флешку.",
        "Plug the flash drive into the TV." to "Вставити флешку в ТВ.",
        "Open the file on the TV" to "Відкрити файл на ТВ",
        "On the TV open <b>File manager</b> / <b>Files</b> (missing? Install <b>File Commander</b> from Google Play)." to "На ТВ відкрити <b>Файловий менеджер</b> / <b>Files</b> (немає? Встановити з Google Play <b>File Commander</b>).",
        "Open the flash drive → <b>CyraNix.apk</b>." to "Відкрити флешку → <b>CyraNix.apk</b>.",
        "The TV asks → <b>Settings</b> → set the file manager to <b>Allowed</b> → Back." to "ТВ запитає → <b>Налаштування</b> → файловий менеджер на <b>Дозволено</b> → Назад.",
        "Older TVs: Settings → Device Preferences → Security & restrictions → <b>Unknown sources</b> → turn on the file manager." to "Старіші ТВ: Налаштування → Налаштування пристрою → Безпека й обмеження → <b>Невідомі джерела</b> → увімкнути файловий менеджер.",
        "<b>Install</b>." to "<b>Встановити</b>.",
        "<b>Open</b>. The flash drive can be removed." to "<b>Відкрити</b>. Флешку можна вийняти.",

        // ── D) Telefon pro TV ──
        "Phone for the {tv}" to "Телефон для {tv}",
        "On the phone, in <b>Sign-in for the TV</b>, press <b>Read for the TV</b>." to "На телефоні у <b>Вхід для телевізора</b> натиснути <b>Читати для телевізора</b>.",
        "The guide opens – follow it from here." to "Відкриється майстер – далі за ним.",

        // ── Jazyky ──
        "Languages" to "Мови",
        "<b>App language</b> – CyraNix's menus." to "<b>Мова застосунку</b> – меню CyraNix.",
        "<b>Translate from</b> – the game's subtitle language (usually English)." to "<b>Перекладати з</b> – мова субтитрів у грі (зазвичай англійська).",
        "<b>Translation language</b> – what to translate into." to "<b>Мова перекладу</b> – на яку мову перекладати.",

        // ── Jak na to ──
        "How to set up" to "Як налаштувати",
        "📺 TV + 🌐 browser" to "📺 ТВ + 🌐 браузер",
        "Keep <b>📺 TV remote only</b> → <b>Continue</b>." to "Залишити <b>📺 Лише пульт ТВ</b> → <b>Далі</b>.",
        "Choose <b>📱 Helper on an Android phone</b>." to "Вибрати <b>📱 Помічник у телефоні з Android</b>.",
        "Choose <b>🌐 Web in a browser</b>." to "Вибрати <b>🌐 Веб у браузері</b>.",
        "Scan the QR code on the TV with the phone." to "QR-код на ТВ відсканувати телефоном.",
        "Choose <b>In the CyraNix app (Android)</b>." to "Вибрати <b>У застосунку CyraNix (Android)</b>.",
        "Set up the account, PS5 and DeepL on the phone." to "Обліковий запис, PS5 і DeepL налаштувати на телефоні.",
        "On the TV press <b>Continue on the TV</b>." to "На ТВ натиснути <b>Продовжити на ТВ</b>.",
        "Scan the QR code on the TV with a phone or iPhone – on a computer type the address below it." to "QR-код на ТВ відсканувати телефоном або iPhone – на комп’ютері ввести адресу під ним.",
        "Choose <b>Continue in the browser</b>." to "Вибрати <b>Продовжити в браузері</b>.",
        "Set up the account, PS5 and DeepL on the page." to "Обліковий запис, PS5 і DeepL налаштувати на сторінці.",

        // ── Zařízení a TV ──
        "Device and TV" to "Пристрій і ТВ",
        "Device" to "Пристрій",
        "Choose <b>Phone or tablet</b> → <b>Continue</b>." to "Вибрати <b>Телефон або планшет</b> → <b>Далі</b>.",
        "Choose <b>Android TV or box</b> → <b>Continue</b>." to "Вибрати <b>Android TV або приставка з Android</b> → <b>Далі</b>.",

        // ── Účet vývojáře LG ──
        "LG developer account" to "Обліковий запис розробника LG",
        "📱 phone / 💻 computer" to "📱 телефон / 💻 комп’ютер",
        "Open <a href=\"https://webostv.developer.lge.com/\" target=\"_blank\" rel=\"noopener\">webostv.developer.lge.com</a> → <b>Sign In</b> → <b>Create Account</b>." to "Відкрити <a href=\"https://webostv.developer.lge.com/\" target=\"_blank\" rel=\"noopener\">webostv.developer.lge.com</a> → <b>Sign In</b> → <b>Create Account</b>.",
        "Enter an e-mail and password (free) – note them down." to "Ввести e-mail і пароль (безкоштовно) – записати їх.",
        "One LG account = Developer Mode on one TV." to "Один обліковий запис LG = режим розробника на одному ТВ.",

        // ── Vývojářský režim na TV LG ──
        "Developer Mode on the TV" to "Режим розробника на ТВ",
        "On the TV: <b>Home</b> → <b>LG Content Store</b> (newer TVs: <b>Apps</b>)." to "На ТВ: <b>Home</b> → <b>LG Content Store</b> (новіші ТВ: <b>Apps</b>).",
        "Find <b>Developer Mode</b> → <b>Install</b> → <b>Open</b>." to "Знайти <b>Developer Mode</b> → <b>Встановити</b> → <b>Відкрити</b>.",
        "Sign in with the LG account." to "Увійти обліковим записом LG.",
        "Turn on <b>Dev Mode Status</b> → confirm the restart." to "Увімкнути <b>Dev Mode Status</b> → підтвердити перезапуск.",
        "After the restart open <b>Developer Mode</b> again." to "Після перезапуску знову відкрити <b>Developer Mode</b>.",
        "Turn on <b>Key Server</b>." to "Увімкнути <b>Key Server</b>.",
        "Keep the screen open (it shows the <b>IP</b> and <b>Passphrase</b>)." to "Залишити екран відкритим (на ньому <b>IP</b> і <b>Passphrase</b>).",
        "The mode expires after a while – press <b>Extend</b> in Developer Mode." to "Режим з часом спливає – у Developer Mode натиснути <b>Extend</b>.",

        // ── Instalace CyraNix na LG ──
        "Install CyraNix on the LG TV" to "Встановити CyraNix на ТВ LG",
        "On the phone, in the TV step, choose <b>LG</b> → <b>Install CyraNix on LG TV</b>." to "На телефоні в кроці Телевізор вибрати <b>LG</b> → <b>Встановити CyraNix на телевізор LG</b>.",
        "Read the IP and Passphrase with the camera (📷) or type them in." to "IP і Passphrase зчитати камерою (📷) або переписати.",
        "<b>Install on TV</b>." to "<b>Встановити на телевізор</b>.",

        // ── Developer mode na Samsungu ──
        "Developer mode on the TV" to "Режим розробника на ТВ",
        "On the TV: <b>Home</b> → <b>Apps</b> → enter <b>1 2 3 4 5</b> on the remote." to "На ТВ: <b>Home</b> → <b>Apps</b> → на пульті ввести <b>1 2 3 4 5</b>.",
        "In <b>Host PC IP</b> enter the phone's address (CyraNix on the phone shows it in the <b>Host PC IP</b> row) → <b>OK</b>." to "У <b>Host PC IP</b> ввести адресу телефона (CyraNix на телефоні показує її в рядку <b>Host PC IP</b>) → <b>OK</b>.",
        "Restart the TV: hold the power button until the TV turns off and back on." to "Перезапустити ТВ: утримувати кнопку живлення, доки ТВ не вимкнеться й знову не ввімкнеться.",

        // ── Apps2Samsung na telefonu ──
        "Apps2Samsung on the phone" to "Apps2Samsung на телефон",
        "<a class=\"stahnout\" href=\"https://github.com/Apps2Samsung/Apps2Samsung/releases/latest\" target=\"_blank\" rel=\"noopener\">⬇ Apps2Samsung</a> – download the <code>…-android.apk</code> file." to "<a class=\"stahnout\" href=\"https://github.com/Apps2Samsung/Apps2Samsung/releases/latest\" target=\"_blank\" rel=\"noopener\">⬇ Apps2Samsung</a> – завантажити файл <code>…-android.apk</code>.",
        "Install it the same way as CyraNix." to "Встановити так само, як CyraNix.",

        // ── Instalace CyraNix na Samsung ──
        "Install CyraNix on the Samsung TV" to "Встановити CyraNix на ТВ Samsung",
        "On the phone, in the TV step, choose <b>Samsung</b> → <b>Install CyraNix on Samsung TV</b>." to "На телефоні в кроці Телевізор вибрати <b>Samsung</b> → <b>Встановити CyraNix на телевізор Samsung</b>.",
        "Press <b>Add CyraNix to Apps2Samsung</b> → confirm in Apps2Samsung." to "Натиснути <b>Додати CyraNix в Apps2Samsung</b> → підтвердити в Apps2Samsung.",
        "Install in Apps2Samsung" to "Встановити в Apps2Samsung",
        "In Apps2Samsung pick the TV → <b>Install</b> next to CyraNix." to "В Apps2Samsung вибрати ТВ → біля CyraNix <b>Install</b>.",
        "The first time, sign in with a Samsung account (free)." to "Першого разу увійти обліковим записом Samsung (безкоштовно).",
        "Start CyraNix on the TV." to "Запустити CyraNix на ТВ.",
        "New version: <b>Update</b> in Apps2Samsung." to "Нова версія: в Apps2Samsung <b>Update</b>.",

        // ── Volba Xbox ──
        "Choose <b>Xbox</b> → <b>Continue</b>." to "Вибрати <b>Xbox</b> → <b>Далі</b>.",

        // ── Volba PlayStation ──
        "Choose <b>PlayStation 5</b> → <b>Continue</b>." to "Вибрати <b>PlayStation 5</b> → <b>Далі</b>.",
        "🔵 Account for CyraNix" to "🔵 Обліковий запис для CyraNix",
        "CyraNix needs its own 🔵 account. You keep playing on your 🟢 account." to "CyraNix потрібен власний 🔵 обліковий запис. Гра далі йде на своєму 🟢 обліковому записі.",
        "<a class=\"stahnout\" href=\"https://www.playstation.com/en-gb/support/account/create-account-for-psn/\" target=\"_blank\" rel=\"noopener\">Create a PlayStation account</a>" to "<a class=\"stahnout\" href=\"https://www.playstation.com/en-gb/support/account/create-account-for-psn/\" target=\"_blank\" rel=\"noopener\">Створити обліковий запис PlayStation</a>",
        "A different e-mail than the 🟢 gaming account → confirm it in the e-mail." to "Інший e-mail, ніж в 🟢 ігрового облікового запису → підтвердити в листі.",
        "An adult's date of birth." to "Дата народження дорослого.",
        "No PlayStation Plus needed." to "PlayStation Plus не потрібен.",
        "🔵 User on the PS5" to "🔵 Користувач на PS5",
        "On the PS5, the <b>profile icon</b> at the top right → <b>Switch User</b>." to "На PS5 угорі праворуч <b>значок профілю</b> → <b>Switch User</b>.",
        "<b>Add User</b> → <b>Add User to This PS5</b> → <b>Get Started</b>." to "<b>Add User</b> → <b>Add User to This PS5</b> → <b>Get Started</b>.",
        "Sign in with the 🔵 account (QR code or e-mail)." to "Увійти 🔵 обліковим записом (QR-кодом або e-mail).",
        "Remember the 🔵 user's name." to "Запам’ятати ім’я 🔵 користувача.",
        "Remote Play on the PS5" to "Remote Play на PS5",
        "On the PS5 switch to the <b>🔵 user</b>." to "На PS5 перейти на <b>🔵 користувача</b>.",
        "Settings → System → Remote Play → turn on <b>Enable Remote Play</b>." to "Settings → System → Remote Play → увімкнути <b>Enable Remote Play</b>.",
        "In the same place turn on <b>Hide Remote Play Connection Status Pop-Up</b> – for both the 🔵 and the 🟢 user." to "Там само увімкнути <b>Hide Remote Play Connection Status Pop-Up</b> – і для 🔵, і для 🟢 користувача.",
        "Don't use <b>Pair Device</b> yet – that's in the Connecting step." to "<b>Pair Device</b> поки не використовувати – це в кроці Під’єднання.",

        // ── Xbox účet ──
        "Xbox and Microsoft account" to "Xbox і обліковий запис Microsoft",
        "🎮 Xbox + 📱 phone" to "🎮 Xbox + 📱 телефон",
        "On the Xbox: Settings → Devices & connections → Remote features → turn on <b>Enable remote features</b>." to "На Xbox: Settings → Devices & connections → Remote features → увімкнути <b>Enable remote features</b>.",
        "Settings → General → Power mode → <b>Sleep</b>." to "Settings → General → Power mode → <b>Sleep</b>.",
        "In CyraNix press <b>Sign in with a Microsoft account</b> – a code appears." to "У CyraNix натиснути <b>Увійти з обліковим записом Microsoft</b> – з’явиться код.",
        "On a phone or computer open <a href=\"https://www.microsoft.com/link\" target=\"_blank\" rel=\"noopener\">microsoft.com/link</a> → enter the code → sign in with the account you play with." to "На телефоні чи комп’ютері відкрити <a href=\"https://www.microsoft.com/link\" target=\"_blank\" rel=\"noopener\">microsoft.com/link</a> → ввести код → увійти обліковим записом, з яким ведеться гра.",
        "Pick your Xbox." to "Вибрати свій Xbox.",

        // ── Překlad ──
        "Translation" to "Переклад",
        "Press <b>Download</b> (the language pack, only once)." to "Натиснути <b>Завантажити</b> (мовний пакет, лише один раз).",
        "<b>DeepL</b> – a more accurate online translation, free with your own key:" to "<b>DeepL</b> – точніший онлайн-переклад, безкоштовно з власним ключем:",
        "Offline translation is enough" to "Достатньо офлайн-перекладу",
        "press <b>Skip – stay with offline translation</b>" to "натиснути <b>Пропустити – лишити офлайн-переклад</b>",
        "I want DeepL too" to "Потрібен і DeepL",
        "account and key in the next sub-steps" to "обліковий запис і ключ у наступних підкроках",
        "DeepL – account" to "DeepL – обліковий запис",
        "<a class=\"stahnout\" href=\"https://www.deepl.com/pro#api\" target=\"_blank\" rel=\"noopener\">DeepL – API tab</a> → on <b>Developer</b> press <b>Sign up for free</b>." to "<a class=\"stahnout\" href=\"https://www.deepl.com/pro#api\" target=\"_blank\" rel=\"noopener\">DeepL – вкладка API</a> → біля <b>Developer</b> натиснути <b>Sign up for free</b>.",
        "Enter an e-mail and password, keep the <b>Developer</b> plan → confirm the e-mail." to "Ввести e-mail і пароль, план залишити <b>Developer</b> → підтвердити e-mail.",
        "Already have a DeepL account? Sign in and press the same button." to "Обліковий запис DeepL уже є? Увійти й натиснути ту саму кнопку.",
        "Free for 1,000,000 characters. Stuck on “Security check”? Turn off VPN or ad blocking." to "Безкоштовно 1 000 000 символів. Зависає на «Security check»? Вимкнути VPN або блокування реклами.",
        "DeepL – key" to "DeepL – ключ",
        "Scan the QR code on the TV with a phone." to "QR-код на ТВ відсканувати телефоном.",
        "Open <a href=\"https://www.deepl.com/your-account/keys\" target=\"_blank\" rel=\"noopener\">the keys page</a>." to "Відкрити <a href=\"https://www.deepl.com/your-account/keys\" target=\"_blank\" rel=\"noopener\">сторінку з ключами</a>.",
        "Press the <b>copy icon</b> next to the key (none there? <b>Create key</b>)." to "Біля ключа натиснути <b>значок копіювання</b> (ключа немає? <b>Create key</b>).",
        "In CyraNix long-press the field → <b>Paste</b>." to "У CyraNix утримати палець у полі → <b>Вставити</b>.",
        "On the CyraNix page long-press the field → <b>Paste</b> → <b>Send to TV</b>." to "На сторінці CyraNix утримати палець у полі → <b>Вставити</b> → <b>Надіслати на телевізор</b>.",
        "Done when <b>✔ DeepL is set up</b> shows." to "Готово, коли світиться <b>✔ DeepL налаштовано</b>.",

        // ── Zobrazení titulků ──
        "Showing subtitles" to "Показ субтитрів",
        "Just press <b>Continue</b>." to "Просто натиснути <b>Далі</b>.",
        "Allow in Accessibility" to "Дозволити в Спеціальних можливостях",
        "Press <b>Open TV settings</b>." to "Натиснути <b>Відкрити налаштування телевізора</b>.",
        "At the bottom choose <b>CyraNix</b> → turn on → <b>OK</b>." to "Унизу вибрати <b>CyraNix</b> → увімкнути → <b>OK</b>.",
        "Press <b>Back</b> – the guide continues by itself." to "Натиснути <b>Назад</b> – майстер продовжить сам.",
        "Subtitles not showing after an update? Turn CyraNix off and on in Accessibility." to "Субтитри не з’являються після оновлення? У Спеціальних можливостях вимкнути й увімкнути CyraNix.",

        // ── Připojení konzole ──
        "Connecting" to "Під’єднання",
        "Xbox connected" to "Xbox під’єднано",
        "Nothing to pair – press <b>Continue</b>." to "Нічого не треба поєднувати – натиснути <b>Далі</b>.",
        "Find the PlayStation" to "Знайти PlayStation",
        "Turn on the PS5 – same Wi‑Fi or a cable to the same router." to "Увімкнути PS5 – та сама Wi‑Fi або кабель до того самого роутера.",
        "The PS5 is found by itself. Not found? On the PS5: Settings → Network → Connection Status → <b>IPv4 Address</b> → type it in or read it with the camera 📷." to "PS5 знайдеться сама. Не знаходиться? На PS5: Settings → Network → Connection Status → <b>IPv4 Address</b> → переписати або зчитати камерою 📷.",
        "The PS5 is found by itself. Not found? On the PS5: Settings → Network → Connection Status → <b>IPv4 Address</b> → type it in." to "PS5 знайдеться сама. Не знаходиться? На PS5: Settings → Network → Connection Status → <b>IPv4 Address</b> → переписати.",
        "The video shows the whole connection." to "Відео показує все під’єднання.",

        // ── Účet PS ──
        "📺 TV / 💻 TV page" to "📺 ТВ / 💻 сторінка ТВ",
        "Press <b>Use account 🔵 NAME</b>, or <b>Sign in with the account</b> – always the 🔵 account, not the gaming one." to "Натиснути <b>Використати запис 🔵 ІМ’Я</b> або <b>Увійти обліковим записом</b> – завжди 🔵 обліковим записом, не ігровим.",
        "Sign-in" to "Вхід",
        "Enter the 🔵 account's e-mail and password." to "Ввести e-mail і пароль 🔵 облікового запису.",
        "Done when <b>Verified account: 🔵 NAME</b> shows." to "Готово, коли світиться <b>Перевірений запис: 🔵 ІМ’Я</b>.",
        "Scan the QR code on the TV with a phone (or open the address on a computer) → <b>Sign in to PlayStation</b>." to "QR-код на ТВ відсканувати телефоном (або відкрити адресу на комп’ютері) → <b>Увійти в PlayStation</b>.",
        "On the white “redirect” page tap the address at the top → <b>Copy</b>." to "На білій сторінці «redirect» торкнутися адреси вгорі → <b>Копіювати</b>.",
        "Back to the CyraNix tab → <b>Paste</b>." to "Повернутися на вкладку CyraNix → <b>Вставити</b>.",
        "Shows the 🟢 gaming account's name? <b>Sign in another account</b> and open the page in a private window." to "Світиться ім’я 🟢 ігрового облікового запису? <b>Увійти іншим записом</b> і відкрити сторінку в анонімному вікні.",
        "Check that <b>Enable Remote Play</b> is on." to "Перевірити, що <b>Enable Remote Play</b> увімкнено.",

        // ── Párování konzole ──
        "Number from the PS5" to "Номер із PS5",
        "🎮 PS5 → 📱 phone" to "🎮 PS5 → 📱 телефон",
        "🎮 PS5 → 📺 TV / 💻 TV page" to "🎮 PS5 → 📺 ТВ / 💻 сторінка ТВ",
        "On the PS5 under 🔵: Settings → System → Remote Play → <b>Pair Device</b>." to "На PS5 під 🔵: Settings → System → Remote Play → <b>Pair Device</b>.",
        "Type in the eight-digit number or read it with the camera 📷." to "Восьмизначний номер переписати або зчитати камерою 📷.",
        "Type in the eight-digit number." to "Восьмизначний номер переписати.",
        "Done when <b>Paired</b> shows." to "Готово, коли світиться <b>У парі</b>.",
        "Error <b>CE‑110032‑7</b>? Switch the PS5 to the user CyraNix shows and get a new number." to "Помилка <b>CE‑110032‑7</b>? На PS5 перейти на користувача, якого показує CyraNix, і отримати новий номер.",

        // ── Hraní ──
        "Play" to "Грати",
        "🎮 Xbox + 📱 phone + 📺 TV" to "🎮 Xbox + 📱 телефон + 📺 ТВ",
        "🎮 PS5 + 📱 phone + 📺 TV" to "🎮 PS5 + 📱 телефон + 📺 ТВ",
        "On the PS5 switch back to the 🟢 <b>gaming account</b>." to "На PS5 повернутися на 🟢 <b>ігровий обліковий запис</b>.",
        "On the TV start <b>CyraNix</b> → pick the HDMI input with the console." to "На ТВ запустити <b>CyraNix</b> → вибрати HDMI з консоллю.",
        "On the phone press <b>▶</b> (Start)." to "На телефоні натиснути <b>▶</b> (Запустити).",
        "In CyraNix press <b>▶</b> (Start) → <b>Back to game</b>." to "У CyraNix натиснути <b>▶</b> (Запустити) → <b>Назад до гри</b>.",
        "Turn on <b>English subtitles</b> in the game (GTA VI also the background: Settings → UI → Subtitles &amp; Captions → Background)." to "У грі ввімкнути <b>англійські субтитри</b> (GTA VI також фон: Settings → UI → Subtitles &amp; Captions → Background).",
        "Subtitle look while playing: <b>OK</b> on the TV remote." to "Вигляд субтитрів під час гри: <b>OK</b> на пульті ТВ.",
        "Subtitle look: the <b>Subtitles</b> page in CyraNix." to "Вигляд субтитрів: сторінка <b>Субтитри</b> в CyraNix.",
        "Something not working? ⚙ Settings → General → <b>Send to developer</b>." to "Щось не працює? ⚙ Налаштування → Загальні → <b>Надіслати розробнику</b>.",

        // ── Provoz ──
        "The phone while playing" to "Телефон під час гри",
        "Phone on the charger, same Wi‑Fi as the PS5 and TV." to "Телефон на зарядці, та сама Wi‑Fi, що й у PS5 і ТВ.",
        "Turn on ⚙ Settings → General → <b>Keep phone screen on</b> (with it off, reading is slow)." to "Увімкнути ⚙ Налаштування → Загальні → <b>Не вимикати екран телефона</b> (з вимкненим читає повільно).",
        "When asked about background use → <b>Allow</b>." to "Коли запитає про роботу у фоні → <b>Дозволити</b>.",

        // ── Další zařízení ──
        "More TVs or consoles" to "Більше ТВ або консолей",
        "<b>Another PS5</b>: Console → <b>Pair another PS5</b>." to "<b>Ще одна PS5</b>: Консоль → <b>Під’єднати ще одну PS5</b>.",
        "<b>PS5 and Xbox</b>: ⚙ Settings → General → <b>Console</b>." to "<b>PS5 і Xbox</b>: ⚙ Налаштування → Загальні → <b>Консоль</b>.",
        "<b>Two LG / Samsung TVs</b>: one phone is enough." to "<b>Два ТВ LG / Samsung</b>: достатньо одного телефона.",
        "<b>Two Android TVs</b>: CyraNix on each." to "<b>Два Android TV</b>: CyraNix на кожен."
    )
}
