/*
 * Turns a GameCatalog into JSON text built by string concatenation, and reads such text back
 * through MiniJson into a GameCatalog. Writing walks the catalog, its dictionaries and each
 * GameProfile, and emits optional fields only when they are non-empty. Reading checks the header
 * in a fixed order (size, JSON, format, verze, minAppVerze, hry) and reports the first failure as
 * a short problem code in Result. Below that level each item is validated on its own and dropped
 * when bad. Both sides share the key names and the rule that "velikost": true means a
 * case-sensitive pattern.
 */
package cz.cyranix.core

import java.util.Locale

/**
 * Seznam her ve formátu JSON: zápis katalogu a tolerantní načtení.
 *
 * Při načtení se akceptuje všechno validní, zbytek se TICHE přeskočí
 * (chybný regex, neznámý jazyk, vadná hodnota), jedna vadná položka nezahodí celý seznam.
 */
object GameListJson {
    /**
     * Only documents with exactly this format number are read; parse reports any other number as
     * "format N".
     */
    const val FORMAT = 1
    private const val MAX_ITEMS = 5000 // strop jazykové mapy a seznamů
    private const val MAX_GAMES = 300  // strop her v celém seznamu
    private const val MAX_REGEXES = 20     // strop pravidel přeskočení na jednu hru
    const val MAX_SIZE = 2_000_000 // strop délky textu seznamu
    private const val MAX_WORD = 400       // strop jedné položky slovníku
    private const val MAX_REGEX = 200      // strop délky vzoru pravidla
    private const val MAX_TEXT = 120       // strop běžného textu (jméno postavy, název hry)
    /**
     * Game and hint ids are 1 to 32 lowercase ASCII letters, digits or underscores.
     */
    private val ID = Regex("^[a-z0-9_]{1,32}$")
    /**
     * A '#' followed by exactly eight hex digits, the same shape the colour writer produces.
     */
    private val COLOR = Regex("^#[0-9A-Fa-f]{8}$")
    /**
     * Language codes accepted as keys of every language map; other keys are dropped on reading.
     */
    private val LANGS = Lang.values().map { it.code }.toSet()

    /**
     * Games are separated by ",\n", and the dictionary block is left out when empty; parse then
     * falls back to GameDictionaries.EMPTY.
     */
    fun write(c: GameCatalog, minApp: Int = GameProfiles.MIN_APP): String = buildString {
        append("{\"format\":").append(FORMAT).append(",\"verze\":").append(c.version)
            .append(",\"minAppVerze\":").append(minApp).append(",\n")
        append("\"bezneSlova\":").append(arr(c.extraAmbiguous)).append(",\n")
        if (!c.dict.isEmpty()) append("\"slovniky\":").append(dict(c.dict)).append(",\n")
        append("\"hry\":[\n")
        c.games.forEachIndexed { i, h ->
            if (i > 0) append(",\n")
            append(game(h))
        }
        append("\n]}\n")
    }

    /**
     * Collects only the present fields as "key:value" strings and wraps them in braces, so no
     * stray comma can appear between or after them.
     */
    private fun game(g: GameProfile): String = buildList {
        add("\"id\":" + str(g.id))
        add("\"nazev\":" + str(g.title))
        add("\"jmena\":" + arr(g.names))
        if (g.common.isNotEmpty()) add("\"bezne\":" + arr(g.common))
        if (g.characters.isNotEmpty()) add("\"postavy\":[" + g.characters.joinToString(",")
        { "{\"jmeno\":" + str(it.name) + ",\"rod\":" + str(if (it.gender == Gender.F) "f" else "m") +
            (if (it.aliases.isNotEmpty()) ",\"prezdivky\":" + arr(it.aliases) else "") + "}" } + "]")
        if (g.terms.isNotEmpty()) add("\"pojmy\":" + langMap(g.terms))
        if (g.hud.isNotEmpty()) add("\"napisy\":" + arr(g.hud))
        if (g.menu.isNotEmpty()) add("\"menu\":" + arr(g.menu))
        // velikost is written true when the pattern lacks IGNORE_CASE. This matches parse, which
        // compiles true as case-sensitive and anything else as ignore-case.
        if (g.skip.isNotEmpty()) add("\"preskocit\":[" + g.skip.joinToString(",")
        { "{\"vzor\":" + str(it.pattern) + ",\"velikost\":" + (RegexOption.IGNORE_CASE !in it.options) + "}" } + "]")
        if (g.prompts) add("\"pokyny\":true")
        // Colours are stored as Int and printed as unsigned hex: -1 gives "#FFFFFFFF", and parse
        // turns that back into -1 via toLong(16).toInt().
        if (g.colors.isNotEmpty()) add("\"barvy\":{" + g.colors.entries.joinToString(",")
        { str(it.key) + ":" + str("#" + "%08X".format(Locale.ROOT, it.value)) } + "}")
        g.menuSpec?.let { s -> add("\"menuHry\":{\"polozky\":" + arr(s.pause) + ",\"zalozky\":" + arr(s.tabs) +
            (if (s.sub.isNotEmpty()) ",\"podmenu\":" + arr(s.sub) else "") +
            (if (s.photoHeads.isNotEmpty()) ",\"foto\":" + arr(s.photoHeads) else "") +
            (if (s.photoButtons.isNotEmpty()) ",\"fotoTlacitka\":" + arr(s.photoButtons) else "") +
            (if (s.layout.isEmpty) "" else ",\"rozlozeni\":" + layout(s.layout)) +
            (if (s.words.isNotEmpty()) ",\"preklady\":" + langMap(s.words) else "") + "}") }
            g.cornerSpec?.let { c -> add("\"roh\":{\"polozky\":" + arr(c.items) +
                (if (c.keep.isNotEmpty()) ",\"jmena\":" + arr(c.keep) else "") +
                (if (c.words.isNotEmpty()) ",\"preklady\":" + langMap(c.words) else "") + "}") }
        // Tilt is omitted at zero, which is the value parse assumes when sklon is absent.
        if (g.phoneSpots.isNotEmpty()) add("\"telefon\":{\"polohy\":[" + g.phoneSpots.joinToString(",")
        { s -> "{\"nazev\":" + str(s.name) + ",\"misto\":[" + s.box.joinToString(",") { num(it) } + "]" +
            (if (s.tilt == 0f) "" else ",\"sklon\":" + num(s.tilt)) + "}" } + "]}")
        if (g.hint != null) add("\"rada\":" + str(g.hint))
    }.joinToString(",\n ").let { "{$it}" }

    /**
     * Vypisují se jen kladné hodnoty rozložení, nula znamená výchozí a vynechává se.
     */
    private fun layout(l: MenuLayout): String = listOf("radek" to l.pauseLine, "radekPodmenu" to l.subLine,
        "radekFoto" to l.photoLine, "patickaVpravo" to l.footerRight).filter { (_, v) -> v > 0f }
        .joinToString(",", "{", "}") { (k, v) -> "\"$k\":" + "%.4f".format(Locale.ROOT, v) }

    /**
     * Locale.ROOT keeps a dot as the decimal separator whatever the device locale; with four
     * decimals, 0.5 becomes "0.5000".
     */
    private fun num(v: Float) = "%.4f".format(Locale.ROOT, v)

    /**
     * Parsuje polohy telefonu: jedna vadná poloha se přeskočí, ne celý seznam.
     */
    private fun spots(v: Any?): List<PhoneSpot> =
        ((v as? Map<*, *>)?.get("polohy") as? List<*>).orEmpty().take(8).mapNotNull { o ->
            val m = o as? Map<*, *> ?: return@mapNotNull null
            // The return inside map leaves the outer mapNotNull lambda, so a single non-numeric
            // coordinate drops the whole spot. At most 8 spots are read.
            val box = (m["misto"] as? List<*>)?.takeIf { it.size == 4 }
                ?.map { (it as? Number)?.toFloat() ?: return@mapNotNull null } ?: return@mapNotNull null
            // Every coordinate must lie in 0..1, and the first two must be strictly below the
            // third and fourth. For example, [0.2, 0.1, 0.2, 0.5] fails because 0.2 >= 0.2.
            if (box.any { it < 0f || it > 1f } || box[0] >= box[2] || box[1] >= box[3]) return@mapNotNull null
            val tilt = (m["sklon"] as? Number)?.toFloat() ?: 0f
            if (tilt < -0.4f || tilt > 0.4f) return@mapNotNull null
            // A missing or invalid name, including one over 30 characters, becomes an empty string
            // rather than dropping the spot.
            PhoneSpot(text(m["nazev"], 30).orEmpty(), box.toFloatArray(), tilt)
        }

    /**
     * Anything outside the open range (0, 1) collapses to 0, which the layout writer omits as the
     * default.
     */
    private fun frac(v: Any?): Float = (v as? Number)?.toFloat()?.takeIf { it > 0f && it < 1f } ?: 0f

    /**
     * Empty sections become null and are filtered out, so the block holds only the present
     * sections.
     */
    private fun dict(d: GameDictionaries): String = listOf(
        d.idioms.takeIf { it.isNotEmpty() }?.joinToString(",\n  ", "\"obraty\":[\n  ", "]") { (r, r2) ->
            "{\"vzor\":" + str(r.pattern) + ",\"nahrada\":" + str(r2) +
                ",\"velikost\":" + (RegexOption.IGNORE_CASE !in r.options) + "}" },
        d.phrases.takeIf { it.isNotEmpty() }?.let { "\"hlasky\":" + langMap(it) },
        d.quick.takeIf { it.isNotEmpty() }?.let { "\"kratka\":" + langMap(it) },
        d.captions.takeIf { it.isNotEmpty() }?.let { "\"zvuky\":" + langMap(it) },
        d.menuTerms.takeIf { it.isNotEmpty() }?.let { m -> "\"menuSlova\":{" + m.entries.joinToString(",")
        { (lang, terms) -> str(lang) + ":[" + terms.joinToString(",")
        { (a, b) -> "[" + str(a) + "," + str(b) + "]" } + "]" } + "}" },
        d.footer.takeIf { it.isNotEmpty() }?.let { "\"paticka\":" + langMap(it) },
        d.names.takeIf { it.isNotEmpty() }?.let { "\"jmena\":" + arr(it) },
    ).filterNotNull().joinToString(",\n ").let { "{$it}" }

    // -------- pomocné zápisy --------
    private fun langMap(m: Map<String, Map<String, String>>): String =
        m.entries.joinToString(",", "{", "}")
        { (lang, e) -> str(lang) + ":{" + e.entries.joinToString(",")
        { str(it.key) + ":" + str(it.value) } + "}" }

    private fun arr(l: Collection<String>) = l.joinToString(",", "[", "]") { str(it) }

    /**
     * Escapes quotes, backslashes and control characters below 0x20; all other characters,
     * including non-ASCII, are copied unchanged.
     */
    private fun str(s: String): String {
        val b = StringBuilder("\"")
        for (ch in s) when (ch) {
            '"' -> b.append("\\\"")
            '\\' -> b.append("\\\\")
            '\n' -> b.append("\\n")
            '\t' -> b.append("\\t")
            '\r' -> b.append("\\r")
            else -> if (ch.code < 0x20) b.append("\\u%04x".format(ch.code)) else b.append(ch)
        }
        return b.append('"').toString()
    }

    // -------- načtení --------
    /** Kladná verze o nejvýš 9 znacích, jinak null. */
    fun versionOf(text: String): Int? = text.trim()
        .let { if (it.length > 9) null else it.toIntOrNull()?.takeIf { n -> n > 0 } }

    /**
     * In parse, catalog and problem are never both set. version stays 0 until verze has been read,
     * so a caller can tell which version was refused.
     */
    class Result(val catalog: GameCatalog?, val problem: String?, val version: Int = 0)

    /**
     * hasText checks the translation keys for hints; passing null accepts any hint id that matches
     * ID.
     */
    fun parse(text: String, appVersion: Int, hasText: ((String) -> Boolean)? = { I18n.has(it) }): Result {
        if (text.length > MAX_SIZE) return Result(null, "size")
        // Both a parse exception and a root that is not an object end as "json".
        val root = runCatching { MiniJson.parse(text) as? Map<*, *> }.getOrNull() ?: return Result(null, "json")
        // Only a Long value is accepted, so a missing or non-integer format yields "format".
        val format = (root["format"] as? Long)?.toInt() ?: return Result(null, "format")
        if (format != FORMAT)
            return Result(null, "format $format")
        // The range 1..999_999_999 keeps the value inside Int before toInt().
        val version = (root["verze"] as? Long)?.takeIf { it in 1..999_999_999 }?.toInt()
            ?: return Result(null, "verze")
        // A missing minAppVerze counts as 0, so any app version passes.
        val minApp = (root["minAppVerze"] as? Long)?.toInt() ?: 0
        if (minApp > appVersion) return Result(null, "app $minApp", version)
        val games = root["hry"] as? List<*> ?: return Result(null, "hry", version)
        val out = ArrayList<GameProfile>()
        val seen = HashSet<String>()
        // Only the first MAX_GAMES items are examined. An exception inside one game is caught and
        // skips just that game, and for duplicate ids the first one wins.
        for (item in games.take(MAX_GAMES)) runCatching { game(item as? Map<*, *> ?: return@runCatching null, hasText) }
            .getOrNull()?.let { if (seen.add(it.id)) out.add(it) } // vadná hra se přeskočí, duplicitní id se zahodí
        if (out.isEmpty()) return Result(null, "prazdny", version)
        val extra = texts(root["bezneSlova"])
        // vadný slovník neshodí celý seznam, použije se prázdný
        val dict = runCatching { dict(root["slovniky"] as? Map<*, *>) }.getOrDefault(GameDictionaries.EMPTY)
        // GameCatalog's constructor may throw; that case is reported as "katalog" instead of
        // escaping.
        return try { Result(GameCatalog(out, extra, version, true, dict), null, version) }
        catch (_: Throwable) { Result(null, "katalog", version) }
    }

    private fun game(o: Map<*, *>, hasText: ((String) -> Boolean)?): GameProfile? {
        // The id "all" is refused even though it matches ID.
        val id = (o["id"] as? String)?.takeIf { it.matches(ID) && it != "all" } ?: return null
        val title = text(o["nazev"]) ?: return null
        val names = texts(o["jmena"])
        val characters = (o["postavy"] as? List<*> ?: emptyList<Any?>()).take(MAX_ITEMS).mapNotNull { item ->
            val m = item as? Map<*, *> ?: return@mapNotNull null
            val name = text(m["jmeno"]) ?: return@mapNotNull null
            // Only the exact strings "m" and "f" are accepted; any other rod drops the character.
            val gender = when (m["rod"]) { "m" -> Gender.M; "f" -> Gender.F; else -> return@mapNotNull null }
            GameCharacter(name, gender, texts(m["prezdivky"]).take(30))
        }
        val skip = (o["preskocit"] as? List<*> ?: emptyList<Any?>()).take(MAX_REGEXES).mapNotNull { item ->
            val m = item as? Map<*, *> ?: return@mapNotNull null
            val p = (m["vzor"] as? String)?.takeIf { it.length in 1..MAX_REGEX } ?: return@mapNotNull null
            runCatching {
                // This is the inverse of the writer: true compiles case-sensitive, while missing
                // or any other value compiles ignore-case. A pattern that fails to compile is
                // dropped.
                if (m["velikost"] == true) Regex(p) else Regex(p, RegexOption.IGNORE_CASE)
            }.getOrNull()
        }
        // barva jako "#" a 8 hex číslic
        val colors = (o["barvy"] as? Map<*, *>)?.entries?.take(100)?.mapNotNull {
            val k = text(it.key) ?: return@mapNotNull null
            val hex = (it.value as? String)?.takeIf { s -> s.matches(COLOR) }
                ?.substring(1)?.toLong(16)?.toInt() ?: return@mapNotNull null
            k to hex
        }.orEmpty().toMap()
        val menuMap = o["menuHry"] as? Map<*, *>
        val menuSpec = menuMap?.let { m ->
            val pause = texts(m["polozky"]).take(40)
            val tabs = texts(m["zalozky"]).take(40)
            // A menu block with neither polozky nor zalozky is discarded whole, and a missing
            // rozlozeni gives the default MenuLayout().
            if (pause.isEmpty() && tabs.isEmpty()) return@let null
            MenuSpec(
                pause, tabs, langMap(m["preklady"]),
                texts(m["podmenu"]).take(40), texts(m["foto"]).take(40), texts(m["fotoTlacitka"]).take(40),
                (m["rozlozeni"] as? Map<*, *>)?.let {
                    MenuLayout(frac(it["radek"]), frac(it["radekPodmenu"]), frac(it["radekFoto"]), frac(it["patickaVpravo"]))
                } ?: MenuLayout(),
            )
        }
        val cornerMap = o["roh"] as? Map<*, *>
        val cornerSpec = cornerMap?.let { m ->
            val items = texts(m["polozky"]).take(60)
            // The corner block needs at least one item, and its jmena may hold up to 200 texts.
            if (items.isEmpty()) null else CornerSpec(items, langMap(m["preklady"]), texts(m["jmena"]).take(200))
        }
        // rada platí jen tehdy, když existují všechny její texty
        val hint = (o["rada"] as? String)?.takeIf { it.matches(ID) && (hasText == null || (hasText(it) && hasText("${it}_val") && hasText("${it}_desc"))) }
        // bezne keeps only the entries also present in jmena, and a missing telefon gives an empty
        // spot list.
        return GameProfile(id, title, names, characters, langMap(o["pojmy"]), texts(o["napisy"]),
            texts(o["menu"]), skip, o["pokyny"] == true, colors, menuSpec, cornerSpec, hint,
            texts(o["bezne"]).filter { it in names }, spots(o["telefon"]))
    }

    /**
     * A null map gives GameDictionaries.EMPTY, and parse also falls back to it when this method
     * throws.
     */
    private fun dict(o: Map<*, *>?): GameDictionaries {
        if (o == null) return GameDictionaries.EMPTY
        val idioms = (o["obraty"] as? List<*> ?: emptyList<Any?>()).take(MAX_ITEMS).mapNotNull { item ->
            val m = item as? Map<*, *> ?: return@mapNotNull null
            // Dictionary patterns and replacements allow up to MAX_WORD characters. A replacement
            // may be empty but must contain no control characters.
            val p = (m["vzor"] as? String)?.takeIf { it.length in 1..MAX_WORD } ?: return@mapNotNull null
            val replacement = (m["nahrada"] as? String)
                ?.takeIf { it.length <= MAX_WORD && it.none { ch -> ch.code < 0x20 } } ?: return@mapNotNull null
            runCatching {
                (if (m["velikost"] == true) Regex(p) else Regex(p, RegexOption.IGNORE_CASE)) to replacement
            }.getOrNull()
        }
        val menuTerms = LinkedHashMap<String, List<Pair<String, String>>>()
        (o["menuSlova"] as? Map<*, *>)?.forEach { (k, v) ->
            if (k !in LANGS) return@forEach
            val terms = (v as? List<*> ?: emptyList<Any?>()).take(MAX_ITEMS).mapNotNull { item ->
                val pair = item as? List<*> ?: return@mapNotNull null
                // The source word must consist of letters only, so a term containing a space or
                // digit is dropped.
                val word = text(pair.getOrNull(0))?.takeIf { it.all { ch -> ch.isLetter() } } ?: return@mapNotNull null
                val translation = text(pair.getOrNull(1)) ?: return@mapNotNull null
                word to translation
            }
            if (terms.isNotEmpty()) menuTerms[k as String] = terms
        }
        return GameDictionaries(idioms, langMap(o["hlasky"]), langMap(o["kratka"]), langMap(o["zvuky"]),
            menuTerms, langMap(o["paticka"]), texts(o["jmena"]))
    }

    private fun langMap(v: Any?): Map<String, Map<String, String>> {
        val out = LinkedHashMap<String, Map<String, String>>()
        ((v as? Map<*, *>)?.entries.orEmpty()).forEach lang@{ (k, value) ->
            val lang = k as? String ?: return@lang
            if (lang !in LANGS) return@lang
            // At most MAX_ITEMS entries per language are read before invalid ones are dropped, and
            // later duplicate keys overwrite earlier ones in toMap.
            val words = ((value as? Map<*, *>)?.entries?.take(MAX_ITEMS).orEmpty()).mapNotNull { (a, b) ->
                Pair(text(a, MAX_WORD) ?: return@mapNotNull null, text(b, MAX_WORD) ?: return@mapNotNull null) }.toMap()
            if (words.isNotEmpty()) out[lang] = words
        }
        return out
    }

    /**
     * Valid text is a non-blank string of at most max characters without control characters;
     * anything else gives null.
     */
    private fun text(v: Any?, max: Int = MAX_TEXT) =
        (v as? String)?.takeIf { it.isNotBlank() && it.length <= max && it.none { ch -> ch.code < 0x20 } }

    /**
     * The MAX_ITEMS cut happens before filtering, so invalid items still use up slots; a value
     * that is not a list gives an empty list.
     */
    private fun texts(v: Any?): List<String> = (v as? List<*> ?: emptyList<Any?>())
        .take(MAX_ITEMS).mapNotNull { text(it) }
}
