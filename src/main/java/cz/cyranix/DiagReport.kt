/*
 * Builds a support report and saves it to a file. It first gathers every sensitive value from
 * settings and the PS5 and Xbox accounts. It then collects app, device, connection, crash, event,
 * TV-log, subtitle and screen-read text. Each piece is passed through Redact.clean together with
 * that secret list before it leaves build. The result is short on-screen sections plus a longer
 * list of named parts, joined by LogShare into one shareable text that save writes out.
 */
package cz.cyranix

import android.content.Context
import android.os.Build
import android.provider.Settings
import cz.cyranix.core.DiagLog
import cz.cyranix.core.LinkStatus
import cz.cyranix.core.LogShare
import cz.cyranix.core.NameColor
import cz.cyranix.core.Ps5
import cz.cyranix.core.Redact
import cz.cyranix.core.ScreenReads
import cz.cyranix.core.SubtitleHistory
import cz.cyranix.core.TvLog
import cz.cyranix.core.TvSender
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Hlášení pro podporu: [build] sestaví [Report] s vyčištěnými texty, [save] ho uloží do souboru.
 **/
object DiagReport {

    /**
     * One on-screen block of the report; mono is set only when text holds real log content rather
     * than a placeholder message.
     */
    class Section(val title: String, val text: String, val mono: Boolean = false)

    /** Výsledek – [full] je celé hlášení k odeslání, [sections] jeho dílky, [parts] pojmenované části. */
    class Report(val sections: List<Section>, val full: String, val parts: List<Pair<String, String>>)

    /** Všechno citlivé, co v hlášení nesmí být. */
    fun secrets(c: Context): List<String> {
        /**
         * Starts from the PSN id, login PIN and phone account ids, which are always added even
         * when empty; blank entries are removed only at the end.
         */
        val out = mutableListOf<String>()
        out += Prefs.psnId(c)
        out += Prefs.ps5LoginPin(c)
        out += Prefs.phoneAccounts(c).map { it.id }
        DeeplKey.get(c)?.let { out += it }
        Prefs.ps5Host(c)?.let { h ->
            out += Ps5.hex(h.registKey)
            out += Ps5.hex(h.morning)
            // textová podoba klíče až po první nulový bajt
            val bytes = h.registKey
            // If no zero byte exists, indexOf gives -1 and the whole array is decoded. If the
            // third byte is zero, z is 2 and only the first two bytes are decoded.
            val z = bytes.indexOf(0.toByte()).let { if (it < 0) bytes.size else it }
            out += String(bytes, 0, z, Charsets.UTF_8)
            // číslo odvozené z klíče
            Ps5.wakeCredential(h.registKey)?.let { out += it.toString() }
        }
        /**
         * Wrapped in runCatching so that a failing token read drops only this value instead of
         * aborting the whole report.
         */
        runCatching { XboxAccount.refreshToken(c) }.getOrNull()?.let { out += it }
        out += XboxAccount.memorySecrets()
        /**
         * Blank strings are dropped so they never reach Redact.clean as search terms.
         */
        return out.filter { it.isNotBlank() }
    }

    private fun onoff(b: Boolean) = if (b) "ano" else "ne"

    /** Řádek s nastavenými volbami pro hlášení. */
    fun optionsLine(c: Context): String {
        // Only 1 and 2 have labels; every other stored value, including unexpected ones, is shown
        // as off.
        val header = when (Prefs.cornerMenu(c)) { 1 -> "nad"; 2 -> "přes"; else -> "vypnuto" }
        return "Volby: pokyny=${onoff(Prefs.gamePrompts(c))}, úkol=${onoff(Prefs.objectiveOn(c))}, " +
            "menu hry=${onoff(Prefs.gameMenu(c))}, vpravo dole=${header}, " +
            "u předmětů=${onoff(Prefs.worldPrompts(c))}, tipy=${onoff(Prefs.gameTips(c))}, " +
            "jen nové=${onoff(Prefs.onlyNewLines(c))}, rychlejší čtení=${onoff(Prefs.fastRead(c))}, " +
            "nezhasínat displej=${onoff(Prefs.screenDim(c))}, nejkratší doba=${Prefs.minShowMs(c)} ms"
    }

    /**
     * Builds each text block raw, then cleans it in two places: once for the on-screen sections
     * and once per named part before they are joined.
     */
    fun build(c: Context): Report {
        val secrets = secrets(c)
        val appInfo = StringBuilder().apply {
            append("CyraNix verze 1.0.00 (285) · ")
            append(SimpleDateFormat("d. M. yyyy HH:mm:ss", Locale.US).format(Date()))
            append("\nZařízení: ${Build.MANUFACTURER} ${Build.MODEL} · Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
            val m = c.resources.displayMetrics
            append("\nObrazovka: ${m.widthPixels}×${m.heightPixels}, televize: ${Prefs.isTv(c)}, procesor: ${Build.SUPPORTED_ABIS.joinToString("/")}")
            append("\nSíť: ${NetInfo.kind(c)}")
            append("\nJazyk: ${Prefs.lang(c).code}, aplikace: ${Prefs.uiLang(c).code}, hra: ${Prefs.gameId(c)}")
            // canDrawOverlays is wrapped so that an exception shows "?" instead of failing the
            // report.
            append("\nUsnadnění: ${TitulkyAccessibility.instance != null}, překryv: ${runCatching { Settings.canDrawOverlays(c) }.getOrDefault("?")}, model: ${OfflineTranslator.isReady(Prefs.lang(c))}")
            append("\nAutomatika: ${Prefs.autoZone(c)}, oblast: ${Prefs.layout(c).serialize()}")
            append("\n${optionsLine(c)}")
            append("\nLicence: ${Prefs.license(c).kind}, televize: ${Prefs.tvType(c).key}")
            val seen = TvSender.lastSeen
            // Appends nothing unless a TV has been seen and it sent an announcement; a missing
            // platform or version prints "?".
            append(seen?.announce?.let { a -> " (ohlásila se: ${a.platform ?: "?"} ${a.version ?: "?"})" }.orEmpty())
            append("\n").append(DeeplTranslator.diagLine(c))
        }.toString()

        val linkText = StringBuilder().apply {
            val status = TranslatorService.linkStatus()
            LinkStatus.details(Prefs.uiLang(c), status, Prefs.console(c)).forEach { append(it).append('\n') }
            append("\nKonzole: ${Prefs.console(c).code}${if (TranslatorService.xbox) " (čte se z Xboxu)" else ""}")
            append("\nXbox: ${if (XboxAccount.signedIn(c)) "přihlášeno" else "nepřihlášeno"}" +
                (if (XboxAccount.consoleId(c) != null) ", vybraný ${XboxAccount.consoleName(c)}" else "") +
                ", spojení: ${XboxLink.state}${XboxLink.reason?.let { " ($it)" } ?: ""}")
            val host = Prefs.ps5Host(c)
            append("\nPlayStation: ${host?.let { "spárováno (${it.name}, ${it.ip})" } ?: "nespárováno"}")
            append("\nSpojení: ${Ps5Link.state}${Ps5Link.reason?.let { " ($it)" } ?: ""}, stav: ${status.stage}, ukázka: ${TranslatorService.demo}")
            append("\nSnímků: ${TranslatorService.framesDecoded}, obraz: ${TranslatorService.videoSize.ifEmpty { "–" }}, čtení: ${TranslatorService.readMs} ms")
            append("\nKnihovna: ").append(Ps5Link.selfTest())
            // poslední důvody, proč PlayStation ukončil spojení
            val endings = Ps5Link.recentEndings()
            if (endings.isNotEmpty()) {
                append("\nPlayStation ukončil spojení:\n  ").append(endings.joinToString("\n  "))
            }
            if (TranslatorService.startError != null) append("\nChyba spuštění: ").append(TranslatorService.startError)
        }.toString()

        val crash = CrashLog.last(c)

        // Z diagnostického záznamu jen řádky o spojení, přihlášení a chybách.
        val timeline = DiagLog.dump().split('\n')
            .filter { line ->
                listOf("PSN|", "PAIR|", "LOGIN|", "XBOX|", "ERROR").any { line.contains(it) }
            }
            .takeLast(20)
        // Older persisted events come first, followed by the filtered in-memory lines, so the
        // newest entries end up at the bottom; blank lines from either source are dropped.
        val persistedEvents = (EventFile.tail(50).lines() + timeline)
            .filter { it.isNotBlank() }
            .joinToString("\n")

        val tvLog = TvLog.read()
        val tvTail25 = TvLog.tail(tvLog, 25)

        // Each section falls back to a translated placeholder when there is nothing to show, and
        // mono follows the same test.
        val sections = listOf(
            Section(tx(c, "dg_app"), clean(secrets, appInfo)),
            Section(tx(c, "dg_conn"), clean(secrets, linkText)),
            Section(
                tx(c, "dg_crash"),
                crash?.let { clean(secrets, it) } ?: tx(c, "dg_nocrash"),
                mono = crash != null
            ),
            Section(
                tx(c, "dg_events"),
                if (persistedEvents.isBlank()) tx(c, "dg_noevents") else clean(secrets, persistedEvents),
                mono = persistedEvents.isNotBlank()
            ),
            Section(
                tx(c, "zz_tv"),
                if (tvTail25.isBlank()) tx(c, "zz_notv") else clean(secrets, tvTail25),
                mono = tvTail25.isNotBlank()
            )
        )

        // These bodies are still raw at this point; cleanedParts redacts them. Unlike the
        // sections, the parts use the full DiagLog dump and a 200-line event tail.
        val parts = mutableListOf(
            "aplikace a zařízení" to appInfo,
            "spojení" to linkText,
            "pády" to (CrashLog.all(c) ?: "žádné"),
            "záznam (i z minulých spuštění)" to EventFile.tail(200),
            "poslední události" to DiagLog.dump()
        )

        // Záznam spojení s PlayStationem bez častých a čistě binárních řádků.
        try {
            val psnLog = Ps5Link.logFile(c)
            if (psnLog.exists()) {
                // The last 200,000 characters are taken before splitting, so the first line may be
                // cut off midway.
                val filtered = psnLog.readText().takeLast(200_000).lines().filterNot {
                    // Drops heartbeat and control-receive lines, offset lines, and hex-dump lines:
                    // a bracketed capital letter, whitespace, a hex number, then groups of
                    // two-digit hex bytes.
                    it.contains("Heartbeat") || it.contains("CTRL RECEIVED") ||
                        it.startsWith("[I] offset") ||
                        Regex("^\\[[A-Z]]\\s+[0-9a-f]+ ( [0-9a-f]{2})+").containsMatchIn(it)
                }.joinToString("\n")
                // Only the last 6000 characters of the filtered log are kept; any exception above
                // silently leaves this part out.
                parts += "spojení s PlayStationem" to filtered.takeLast(6000)
            }
        } catch (_: Exception) {}

        // The TV log is read once and used twice: 25 lines for the on-screen section and 400 lines
        // for the shared text.
        val tvTail400 = TvLog.tail(tvLog, 400)
        parts += "televize (záznam z aplikace v televizi)" to tvTail400.ifBlank { "nic nepřišlo" }

        // titulky ze hry, nejnovější poslední
        val tf = SimpleDateFormat("HH:mm:ss", Locale.US)
        // Newlines inside each subtitle are replaced by spaces, so every entry takes exactly two
        // lines: time and original, then the translation.
        val seenLines = SubtitleHistory.all().reversed().joinToString("\n") { h ->
            "${tf.format(Date(h.time))}  ${h.original.replace('\n', ' ')}\n" +
                "          → ${h.translated.replace('\n', ' ')}"
        }
        parts += "titulky ze hry (hra: ${Prefs.gameId(c)}, odhad: ${Prefs.gameGuess(c) ?: "–"})" to
            seenLines.ifBlank { "zatím nic" }

        // barvy jmen postav ze hry
        parts += "barvy jmen ze hry (pro profil hry)" to NameColor.report()

        // co se přečetlo v oblasti titulků, i s verdiktem
        val reads = ScreenReads.all().joinToString("\n") { r ->
            "${tf.format(Date(r.time))}${if (r.count > 1) " ×${r.count}" else ""}  [${r.verdict}]  ${r.raw}"
        }
        // A read repeated more than once carries a count marker, for example ×3 when count is 3.
        parts += "co aplikace četla v oblasti titulků" to reads.ifBlank { "zatím nic" }

        // Every part, including the TV log, subtitles and name colours, is cleaned here. The
        // secret list is also passed to LogShare.text.
        val cleanedParts = parts.map { (t, body) -> t to clean(secrets, body) }
        val full = LogShare.text(cleanedParts, secrets)
        return Report(sections, full, cleanedParts)
    }

    /** Odstraní z textu všechna tajemství. */
    private fun clean(secrets: List<String>, log: String): String = Redact.clean(log, secrets)

    /** Hlášení uloží do souboru a vrátí jeho cestu, při chybě „?“. */
    fun save(c: Context, r: Report): String {
        return try {
            // Uses app-specific external storage when available, otherwise internal storage. The
            // fixed file name means each save overwrites the previous report.
            val dir = c.getExternalFilesDir(null) ?: c.filesDir
            val f = File(dir, "CyraNix-hlaseni.txt")
            f.writeText(r.full, Charsets.UTF_8)
            f.absolutePath
        } catch (_: Exception) {
            "?"
        }
    }
}
