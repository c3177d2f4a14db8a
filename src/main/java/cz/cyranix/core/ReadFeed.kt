/*
 * Keeps a bounded in-memory feed of reading-mode entries and mirrors each accepted entry to a
 * tab-separated file on one background thread. add filters the segments, then either replaces the
 * last entry under its old id or appends a new one, trims to MAX, bumps version and queues save.
 * load merges disk entries in front of the memory ones, and older pages back through the file by
 * id. encode and decode define the line format, with US separating fields and RS separating
 * segments or colour pairs.
 */
package cz.cyranix.core

import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** Zdroj pro čtecí režim: položky s id a časem, v paměti omezené na MAX a ukládané do souboru.
 *  Podobný text krátce po posledním zápisu nahradí jeho blok místo přidání nové položky. */
object ReadFeed {
    /**
     * A replacement keeps the old id, so the file can hold several lines with one id; readAll
     * keeps the latest of them at the position of the first.
     */
    class Entry(
        val id: Long,
        val time: Long,
        val segments: List<Segment>,
        /** Barvy mluvčích podle jména. */
        val colors: Map<String, Int>,
        /** Původní text, z něhož položka vznikla. */
        val original: String,
    )

    /** Časový práh, do kterého podobný text nahrazuje poslední položku. */
    const val REPLACE_MS = 15_000L

    /** Počet položek držených v paměti. */
    const val MAX = 150

    /** Počet řádků ponechaných v souboru po jeho zkrácení. */
    const val FILE_MAX = 3_000
    const val FILE = "titulky-cteni.tsv"

    /**
     * esc strips both separators from text so that decode's splits cannot be broken by content.
     */
    private const val US = '\u001F'
    private const val RS = '\u001E'

    /**
     * Oldest entries at the front, newest at the back.
     */
    private val items = ArrayDeque<Entry>()
    /**
     * Line count of the file as seen by load, compaction and appends; it decides when save
     * compacts.
     */
    private var fileLines = 0
    /** Monotónní id nových položek. */
    private var nextId = System.currentTimeMillis()

    /**
     * Incremented on every visible change, so readers can detect an update by comparing values.
     */
    @Volatile var version = 0L
        private set

    @Synchronized
    fun add(original: String, segments: List<Segment>, colors: Map<String, Int>, time: Long = System.currentTimeMillis()) {
        // Prompt segments and blank bodies are dropped; if nothing remains, nothing is stored and
        // version stays the same.
        val clean = segments.filter { !it.prompt && it.body.isNotBlank() }
        if (clean.isEmpty()) return

        val lastEntry = items.lastOrNull()
        val entry = when {
            // Example: last entry at 1000 ms, new text at 15 999 ms gives 14 999 < 15 000 and
            // replaces; at 16 000 ms a new entry is appended.
            lastEntry != null
                && time - lastEntry.time < REPLACE_MS
                && original.isNotEmpty()
                && TextLogic.similar(lastEntry.original, original) -> {
                // podobný text krátce po posledním zápisu nahradí jeho blok; beze změny se nic neukládá
                if (lastEntry.segments == clean) return
                items.removeLast()
                // The new time is stored, so the next replacement window is measured from this
                // write.
                Entry(lastEntry.id, time, clean, colors, original)
            }
            else -> Entry(nextId++, time, clean, colors, original)
        }
        items.addLast(entry)
        // Only memory is trimmed; the dropped entries stay in the file for older.
        while (items.size > MAX) items.removeFirst()
        version++
        save(entry)
    }

    private fun save(e: Entry) {
        // A null file means the feed lives only in memory.
        val f = file ?: return
        val line = encode(e)
        io.execute {
            try {
                f.appendText(line + "\n")
                // Compaction starts above 4 500 lines (3 000 × 1.5); the file is reread,
                // deduplicated by id and cut to its last 3 000 entries.
                if (++fileLines > (FILE_MAX * 1.5).toInt()) {
                    val kept = readAll(f).takeLast(FILE_MAX)
                    val tmp = File(f.path + ".part")
                    tmp.writeText(kept.joinToString("") { encode(it) + "\n" })
                    // If the rename over the existing file fails, the target is deleted and the
                    // rename retried.
                    if (!tmp.renameTo(f)) {
                        f.delete()
                        tmp.renameTo(f)
                    }
                    fileLines = kept.size
                }
            } catch (_: Exception) {}
        }
    }

    /**
     * The merge fills only the free room up to MAX. Example: 140 entries in memory and 20 unseen
     * on disk prepend the newest 10 of those 20.
     */
    fun load() {
        val f = file ?: return
        io.execute {
            try {
                if (!f.exists()) return@execute
                val disk = readAll(f)
                synchronized(this) {
                    fileLines = disk.size
                    val current = items.mapTo(HashSet()) { it.id }
                    val gains = disk
                        .filterNot { it.id in current }
                        .takeLast(MAX - minOf(items.size, MAX))
                    // Adding in reverse to the front keeps the disk order.
                    for (entry in gains.asReversed()) items.addFirst(entry)
                    // Moves nextId past every id on disk so new entries do not reuse one.
                    nextId = maxOf(nextId, (disk.maxOfOrNull { it.id } ?: 0L) + 1)
                    if (gains.isNotEmpty()) version++
                }
            } catch (_: Exception) {}
        }
    }

    /**
     * Reads the file on the caller's thread and returns up to count entries with a smaller id, in
     * file order.
     */
    fun older(beforeId: Long, count: Int = MAX): List<Entry> {
        val f = file ?: return emptyList()
        return try {
            readAll(f).filter { it.id < beforeId }.takeLast(count)
        } catch (_: Exception) {
            emptyList()
        }
    }

    private fun readAll(f: File): List<Entry> {
        val byId = linkedMapOf<Long, Entry>()
        f.forEachLine { line -> decode(line)?.let { byId[it.id] = it } }
        return byId.values.toList()
    }

    /**
     * The backslash is doubled first so the escapes added after it are not escaped again.
     */
    private fun esc(s: String) =
        s.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n")
            .replace(US.toString(), "").replace(RS.toString(), "")

    /**
     * A backslash before any other character yields that character; a trailing lone backslash is
     * kept.
     */
    private fun unesc(s: String): String {
        val sb = StringBuilder()
        var i = 0
        while (i < s.length) {
            if (s[i] == '\\' && i + 1 < s.length) {
                sb.append(when (s[i + 1]) { 'n' -> '\n'; 't' -> '\t'; else -> s[i + 1] })
                i += 2
            } else {
                sb.append(s[i]); i++
            }
        }
        return sb.toString()
    }

    /**
     * Columns are id, time, original, segments and colours; the flags c, k and p mark choice,
     * caption and prompt, and a null speaker is written empty.
     */
    fun encode(e: Entry): String {
        val segs = e.segments.joinToString(RS.toString()) { s ->
            val flags = (if (s.choice) "c" else "") + (if (s.caption) "k" else "") +
                (if (s.prompt) "p" else "")
            flags + US + esc(s.speaker ?: "") + US + esc(s.body)
        }
        val colors = e.colors.entries.joinToString(RS.toString()) { esc(it.key) + US + it.value }
        val cols = listOf(e.id.toString(), e.time.toString(), esc(e.original), segs, colors)
        return cols.joinToString("\t")
    }

    /**
     * A colour pair with the wrong field count is skipped, but a non-numeric colour, id or time
     * discards the whole line as null.
     */
    fun decode(line: String): Entry? {
        return try {
            val c = line.split('\t')
            if (c.size < 5) return null
            val segments = c[3].split(RS).mapNotNull { part ->
                val f = part.split(US)
                if (f.size != 3) return@mapNotNull null
                Segment(
                    speaker = unesc(f[1]).ifEmpty { null },
                    body = unesc(f[2]),
                    choice = f[0].contains('c'),
                    prompt = f[0].contains('p'),
                    caption = f[0].contains('k'),
                )
            }
            if (segments.isEmpty()) return null
            val colors = if (c[4].isEmpty()) emptyMap()
            else c[4].split(RS).mapNotNull { part ->
                val f = part.split(US)
                if (f.size != 2) null else unesc(f[0]) to f[1].toInt()
            }.toMap()
            Entry(c[0].toLong(), c[1].toLong(), segments, colors, unesc(c[2]))
        } catch (_: Exception) {
            null
        }
    }

    /** Soubor feedu. Null = feed jen v paměti. */
    @Volatile var file: File? = null
    /**
     * Daemon thread, so pending writes do not keep the JVM alive.
     */
    private val io = Executors.newSingleThreadExecutor { r -> Thread(r, "tp-readfeed").apply { isDaemon = true } }

    /**
     * Returns a copy, so callers can iterate while add runs.
     */
    @Synchronized fun all(): List<Entry> = items.toList()
    /**
     * Clears memory only; the file and nextId are left as they are.
     */
    @Synchronized fun clear() { items.clear(); version++ }
}
