package cz.cyranix.core

/**
 * Banka replik ke crowd sběru — čistě datová třída bez Android závislostí.
 * Zachycené řádky deduplikuje, čísluje konverzace a eviduje, co už bylo
 * nahráno.
 */
class LineBank(
    private val maxLines: Int = MAX_LINES,
    private val maxOther: Int = MAX_OTHER,
) {
    data class Entry(
        val game: String,
        val source: String,
        var speaker: String?,
        var text: String,
        var count: Int,
        var sent: Int,
        val conv: Int,
        val order: Int,
        val kind: String = REPLIKA,
    ) {
        val pending: Int get() = count - sent
    }

    private val byKey = LinkedHashMap<String, Entry>()

    /** Další číslo konverzace. */
    var nextConv = 1
        private set

    /** Změna od posledního uložení — host ví, kdy psát na disk. */
    var dirty = false

    private var conv = 0
    private var order = 0

    // Polovina minima, aby rozdíl now - lastAt nepřetekl.
    private var lastAt = Long.MIN_VALUE / 2
    private var lastGame = ""

    val size: Int get() = byKey.size

    /** Součet dosud nenahraných výskytů. */
    val pendingCount: Int get() = byKey.values.sumOf { it.pending.coerceAtLeast(0) }

    /** Počet záznamů, které mají něco k nahrání. */
    val pendingLines: Int get() = byKey.values.count { it.pending > 0 }

    val entries: Collection<Entry> get() = byKey.values

    /**
     * Zapíše repliku. Vrací, zda byl záznam nový/posílen (false = odmítnut —
     * šum, neznámý druh nebo plná banka). Pauza větší než [CONV_GAP_MS] nebo
     * změna hry = nová konverzace.
     */
    fun add(game: String, source: String, speaker: String?, body: String, now: Long, kind: String = REPLIKA): Boolean {
        val isReplika = kind == REPLIKA
        if (!isReplika && kind !in KINDS) return false
        val b = clean(body, if (isReplika) MAX_TEXT else MAX_TEXT_OTHER) ?: return false
        val sp = speaker?.let { clean(it) }?.takeIf { it.length <= MAX_SPEAKER }
        if (isReplika) {
            if (now - lastAt > CONV_GAP_MS || game != lastGame) {
                conv = nextConv++
                order = 0
            }
            lastAt = now
            lastGame = game
        }
        val k = key(game, source, b, kind)
        val e = byKey[k]
        if (e != null) {
            e.count += 1
            // Varianta s méně šumem vyhrává reprezentaci.
            if (StableLines.noise(b) < StableLines.noise(e.text)) e.text = b
            if (e.speaker == null && sp != null) e.speaker = sp
        } else {
            // Repliky a ostatní druhy mají oddělené stropy; uvolnit místo
            // smí jen záznam, který už byl celý nahrán.
            if (groupSize(isReplika) >= (if (isReplika) maxLines else maxOther) && !evict(isReplika)) return false
            byKey[k] = if (kind == REPLIKA) {
                Entry(game, source, sp, b, 1, 0, conv, order++)
            } else {
                Entry(game, source, sp, b, 1, 0, 0, 0, kind = kind)
            }
        }
        dirty = true
        return true
    }

    private fun groupSize(replika: Boolean) = byKey.count { it.value.kind == REPLIKA == replika }

    /** Zahodí nejstarší už nahraný záznam dané skupiny; nenahrané záznamy nemaže. */
    private fun evict(replika: Boolean): Boolean {
        val iterator = byKey.entries.iterator()
        while (iterator.hasNext()) {
            val value = iterator.next().value
            val sameGroup = value.kind == REPLIKA == replika
            if (sameGroup && value.pending <= 0) {
                iterator.remove()
                return true
            }
        }
        return false
    }

    /** Co ještě nebylo nahráno — repliky před ostatními druhy. */
    fun pendingEntries(max: Int = MAX_UPLOAD): List<Entry> =
        byKey.values.filter { it.pending > 0 }.sortedBy { if (it.kind == REPLIKA) 0 else 1 }.take(max)

    /** Po úspěšném nahrání označí odeslané počty výskytů. */
    fun markSent(list: List<Entry>, counts: List<Int>) {
        list.forEachIndexed { index, entry -> entry.sent = maxOf(entry.sent, counts[index]) }
        dirty = true
    }

    /** Vyprázdní banku. nextConv zůstává, aby se čísla konverzací neopakovala. */
    fun clear() {
        byKey.clear()
        dirty = true
    }

    /** TSV: hlavička s nextConv, pak jeden záznam na řádek. */
    fun save(): String {
        val sb = StringBuilder("$HEADER\t$nextConv\n")
        for (entry in byKey.values) {
            sb.append(tsv(entry.game)).append('\t').append(tsv(entry.source)).append('\t')
                .append(entry.count).append('\t').append(entry.sent).append('\t').append(entry.conv)
                .append('\t').append(entry.order).append('\t').append(tsv(entry.speaker ?: "")).append('\t')
                .append(tsv(entry.text)).append('\t').append(entry.kind).append('\n')
        }
        return sb.toString()
    }

    /** Vadný záznam se přeskočí; bez platné hlavičky zůstane banka prázdná. */
    fun load(text: String?) {
        byKey.clear()
        nextConv = 1
        if (text == null) return
        val lines = text.split('\n')
        val head = lines.firstOrNull()?.split('\t') ?: return
        if (head.firstOrNull() != HEADER) return
        nextConv = head.getOrNull(1)?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        for (line in lines.drop(1)) {
            val f = line.split('\t')
            if (f.size != 8 && f.size != 9) continue
            val kind = if (f.size == 9) untsv(f[8]).takeIf { it in KINDS } ?: continue else REPLIKA
            val replika = kind == REPLIKA
            val count = f[2].toIntOrNull()?.takeIf { it > 0 } ?: continue
            val sent = f[3].toIntOrNull()?.coerceIn(0, count) ?: continue
            val conv = f[4].toIntOrNull() ?: continue
            val order = f[5].toIntOrNull() ?: continue
            val loadedText = clean(untsv(f[7]), if (replika) MAX_TEXT else MAX_TEXT_OTHER) ?: continue
            val entry =
                Entry(
                    game = untsv(f[0]),
                    source = untsv(f[1]),
                    speaker = untsv(f[6]).ifEmpty { null },
                    text = loadedText,
                    count = count,
                    sent = sent,
                    conv = conv,
                    order = order,
                    kind = kind,
                )
            if (groupSize(replika) < (if (replika) maxLines else maxOther)) {
                byKey[key(entry.game, entry.source, entry.text, kind)] = entry
            }
        }
        dirty = false
    }

    companion object {
        /** Hlavička uloženého souboru. */
        const val HEADER = "cyranix-repliky-1"

        /** Druh záznamu: replika z rozhovoru. */
        const val REPLIKA = "replika"

        /** Druh záznamu: pokyn. */
        const val POKYN = "pokyn"

        /** Druh záznamu: úkol/mise. */
        const val UKOL = "ukol"

        /** Druh záznamu: hlavní menu. */
        const val MENU = "menu"

        /** Druh záznamu: telefon. */
        const val TELEFON = "telefon"

        const val TIP = "tip"

        /** Druh záznamu: předmět. */
        const val PREDMET = "predmet"

        const val ROH = "roh"

        /** Přijímané druhy záznamů. */
        val KINDS = setOf(REPLIKA, POKYN, UKOL, MENU, TELEFON, TIP, PREDMET, ROH)

        const val UPLOAD_HEADER = ""

        /** Mezera větší než 8 s = jiný rozhovor. */
        const val CONV_GAP_MS = 8_000L

        /** Strop replik v paměti. */
        const val MAX_LINES = 30_000

        /** Strop ostatních druhů v paměti. */
        const val MAX_OTHER = 10_000

        /** Kolik řádků nahrání vezme najednou. */
        const val MAX_UPLOAD = 5_000
        const val MAX_TEXT = 300
        const val MAX_TEXT_OTHER = 600
        const val MAX_SPEAKER = 40

        /** Nahrát, až je pending aspoň tohle. */
        const val MIN_BATCH = 150

        /** Minimální odstup mezi pokusy o nahrání. */
        const val RETRY_MS = 30 * 60 * 1000L

        /** …nebo když od posledního nahrání uběhlo aspoň 24 h. */
        const val DAY_MS = 24 * 60 * 60 * 1000L

        /** Klíč sjednocuje text přes [TextLogic.simplify] — varianty OCR jedné
         *  repliky tak vedou na jeden záznam. Jiné druhy než replika nesou
         *  druh v klíči. */
        fun key(game: String, source: String, text: String, kind: String = REPLIKA) =
            game + "|" + source + "|" + TextLogic.simplify(text).split(' ').filter { it.isNotEmpty() }.joinToString(" ") +
                (if (kind == REPLIKA) "" else "|$kind")

        /** Tělo nahrání: jeden TSV řádek na záznam, bez hlavičky. */
        fun upload(list: List<Entry>) =
            list.joinToString("") { entry ->
                tsv(entry.game) + '\t' +
                    tsv(entry.source) + '\t' +
                    entry.pending + '\t' +
                    tsv(entry.speaker ?: "") + '\t' +
                    tsv(entry.text) + '\t' +
                    entry.conv + '\t' +
                    entry.order + '\t' +
                    entry.kind + '\n'
            }

        fun due(pending: Int, lastSent: Long, lastTry: Long, now: Long, minGap: Long = 0L) =
            pending > 0 && now - lastTry >= RETRY_MS && now - lastSent >= minGap && (pending >= MIN_BATCH || now - lastSent >= DAY_MS)

        /** Očistí kandidáta z obrazovky (tabulátory, konce řádků, vícenásobné
         *  mezery). Odmítne texty delší než [max] a texty s méně než dvěma
         *  písmeny. */
        fun clean(s: String, max: Int = MAX_TEXT): String? {
            val t = s.replace('\t', ' ').replace('\n', ' ').replace("  +".toRegex(), " ").trim()
            if (t.length > max || t.count { it.isLetter() } < 2) return null
            return t
        }

        private fun tsv(s: String) = s.replace('\t', ' ').replace('\n', ' ')

        private fun untsv(s: String) = s.trim()
    }
}
