package cz.cyranix

import android.content.Context
import android.os.SystemClock
import cz.cyranix.core.Deepl
import cz.cyranix.core.DeeplBackoff
import cz.cyranix.core.DeeplStats
import cz.cyranix.core.Glossary
import cz.cyranix.core.Lang
import cz.cyranix.core.Natural
import cz.cyranix.core.QuickWords
import cz.cyranix.core.Segment
import cz.cyranix.core.SourceLang
import cz.cyranix.core.TextLogic
import cz.cyranix.core.TranslationCache
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.net.HttpURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Translator that upgrades finished captions through DeepL.
 *
 * Everything here is best-effort: any failure (offline, quota, 4xx, 5xx) is
 * reported as a problem and the on-device text stays.
 */
object DeeplTranslator {

    /**
     * Volatile so a key change made on one thread is seen by fetch and tryStart on others.
     */
    @Volatile
    var backoff: DeeplBackoff = DeeplBackoff()
        private set

    val stats = DeeplStats()

    private val caches = ConcurrentHashMap<String, TranslationCache>()

    /** Requests currently in flight. */
    private val running = AtomicInteger(0)

    /** A new key starts with a clean backoff. */
    fun newKey() {
        backoff = DeeplBackoff()
    }

    fun active(c: Context): Boolean =
        DeeplKey.enabled(c) && Deepl.target(Prefs.lang(c)) != null && DeeplKey.has(c)

    fun activeKey(c: Context): String? =
        if (DeeplKey.enabled(c) && Deepl.target(Prefs.lang(c)) != null) DeeplKey.get(c) else null

    // key: source code ">" target lang code; each pair has its own cache
    private fun cache(s: SourceLang, l: Lang): TranslationCache =
        caches.getOrPut("${s.code}>${l.code}") { TranslationCache(1_500) }

    /**
     * Work out which parts of [text] are worth sending to the service.
     * Segments the word table (English sources only) or the glossary already
     * cover are left out.
     */
    fun plan(
        key: String,
        lang: Lang,
        text: String,
        glossary: Glossary?,
        source: SourceLang = SourceLang.EN,
    ): Job? {
        Deepl.target(lang) ?: return null
        val english = source.english
        val index = ArrayList<Int>()
        val bodies = ArrayList<String>()
        val sources = ArrayList<String>()
        for ((i, seg) in TextLogic.segments(text).withIndex()) {
            val normalized = TextLogic.normalizeCase(seg.body, english)
            if (english && QuickWords.lookup(lang.code, normalized) != null) continue
            val body = TextLogic.forTranslator(normalized)
            if (glossary?.sentence(body) != null) continue
            // Positions refer to the full segment list, so skipped segments leave gaps (e.g. index
            // [0, 2] when segment 1 was a known word).
            index += i
            // The normalized text is kept for merge, while the prepared text is what is sent and
            // cached.
            bodies += normalized
            sources += Deepl.source(body, glossary?.prepare(body, english))
        }
        // Nothing left to send, so no request is made.
        if (index.isEmpty()) return null
        return Job(key, lang, index, bodies, sources, glossary, source)
    }

    /**
     * Cached translations for every source of [job], or null as soon as one
     * is missing.
     */
    fun cached(job: Job): List<String>? {
        val store = cache(job.source, job.lang)
        // This return leaves cached() itself, not just the map lambda, so the result is all or
        // nothing.
        return job.sources.map { store.get(it) ?: return null }
    }

    /**
     * Replace each planned segment of [offline] with its entry in [texts],
     * one for one. Gender forms are re-derived through the glossary, using the
     * segment's own speaker or [speaker] when it has none.
     */
    fun merge(
        offline: List<Segment>,
        job: Job,
        texts: List<String>,
        speaker: String? = null,
    ): List<Segment> {
        val out = offline.toMutableList()
        for ((n, i) in job.index.withIndex()) {
            // Skips positions the offline caption no longer has. texts must hold at least one
            // entry per planned index.
            if (i !in out.indices) continue
            val body = job.bodies[n]
            // Natural.fix is only applied to English sources.
            var replaced = if (job.source.english) Natural.fix(job.lang, body, texts[n]) else texts[n]
            // Glossary gender forms replace the reply only when genders returns non-null.
            job.glossary?.genders(job.lang, body, replaced, out[i].speaker ?: speaker, job.source.english)
                ?.let { replaced = it }
            out[i] = out[i].copy(body = TextLogic.finishTranslation(body, replaced))
        }
        return out
    }

    /**
     * Claims one of the few request slots, unless the backoff forbids it.
     * A successful claim is released when [fetch] finishes.
     */
    fun tryStart(now: Long = SystemClock.uptimeMillis()): Boolean {
        if (!backoff.allowed(now)) return false
        // Increment first, then test, so two callers can't both slip past a read-then-write check.
        // At most 3 requests run at once. An over-limit claim is undone at once so the count stays
        // exact.
        if (running.incrementAndGet() > 3) {
            running.decrementAndGet()
            return false
        }
        return true
    }

    /** The network part; failures come back as a [Fetched] with a problem. */
    suspend fun fetch(job: Job): Fetched = withContext(Dispatchers.IO) {
        // The finally below releases the slot taken in tryStart on success, failure and
        // cancellation, so fetch should only follow a successful tryStart.
        val start = SystemClock.uptimeMillis()
        // Captured once so the outcome is reported to the backoff the request started under. If
        // newKey() swaps in a fresh backoff mid-request, a late failure can't pause the new key.
        val b = backoff
        try {
            val (code, reply) = http(
                "POST", Deepl.translateUrl(job.key), job.key,
                Deepl.requestJson(job.sources, Deepl.target(job.lang) ?: "CS", job.source.deepl),
                connectMs = 2_000, readMs = 3_500,
            )
            val ms = SystemClock.uptimeMillis() - start
            val problem = Deepl.problemFor(code)
            val texts = if (problem == null) Deepl.parseTranslations(reply, job.sources.size) else null
            if (texts == null) {
                val p = problem ?: Deepl.Problem.BAD_REPLY
                b.onProblem(p, SystemClock.uptimeMillis())
                // Failures bill nothing, so chars is 0.
                stats.failure(0)
                Fetched(null, p, ms, 0)
            } else {
                b.onSuccess()
                val store = cache(job.source, job.lang)
                // Keyed by the exact text sent, which is what cached() looks up.
                job.sources.forEachIndexed { n, s -> store.put(s, texts[n]) }
                Fetched(texts, null, ms, Deepl.billedChars(job.sources))
            }
        } catch (_: Exception) {
            b.onProblem(Deepl.Problem.NETWORK, SystemClock.uptimeMillis())
            stats.failure(0)
            Fetched(null, Deepl.Problem.NETWORK, SystemClock.uptimeMillis() - start, 0)
        } finally { running.decrementAndGet() }
    }

    /** On-demand key check; uses longer timeouts than [fetch]. */
    fun check(key: String): Check {
        // Runs on the caller's thread. Unlike fetch, it does not switch to the IO dispatcher.
        return try {
            val (code, reply) = http(
                "GET", Deepl.usageUrl(key), key, json = null,
                connectMs = 5_000, readMs = 8_000,
            )
            val problem = Deepl.problemFor(code)
            val usage = if (problem == null) Deepl.parseUsage(reply) else null
            // Exactly one of usage or problem is set.
            Check(usage, if (usage == null) problem ?: Deepl.Problem.BAD_REPLY else null)
        } catch (_: Exception) {
            Check(null, Deepl.Problem.NETWORK)
        }
    }

    private fun http(method: String, url: String, key: String, json: String?, connectMs: Int, readMs: Int): Pair<Int, String> {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = method
            conn.connectTimeout = connectMs
            conn.readTimeout = readMs
            conn.useCaches = false
            conn.setRequestProperty("Authorization", Deepl.authHeader(key))
            conn.setRequestProperty("User-Agent", "CyraNix")
            if (json != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.outputStream.use { it.write(json.toByteArray(Charsets.UTF_8)) }
            }
            val code = conn.responseCode
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            // errorStream can be null, so an empty body is returned with the status code.
            val body = stream?.use { String(it.readBytes(), Charsets.UTF_8) }.orEmpty()
            return Pair(code, body)
        } finally {
            // Runs even when writing or reading throws.
            conn.disconnect()
        }
    }

    /** Key state, backoff and statistics on one line. */
    fun diagLine(c: Context): String {
        if (!DeeplKey.has(c)) return "DeepL: bez klíče, " + if (!DeeplKey.enabled(c)) "vypnuto" else "zapnuto"
        val now = SystemClock.uptimeMillis()
        val usage = DeeplKey.lastUsage(c)
        val switch = if (DeeplKey.enabled(c)) "zapnuto" else "vypnuto"
        val check = DeeplKey.lastProblem(c)?.name ?: usage?.let { "zbývá ${it.left}/${it.limit}" } ?: "?"
        val backoff = this.backoff
        val state = backoff.lastProblem?.name ?: "ok"
        // When 0 minutes are left, no pause text is shown.
        val pause = backoff.minutesLeft(now).let { if (it == 0L) "" else ", pauza $it min" }
        return "DeepL: $switch, ověření: $check, teď: $state$pause, " +
            "dotazů ${stats.requests}, ${stats.avgMs} ms, vylepšeno ${stats.improved}, " +
            "pozdě ${stats.late}, beze změny ${stats.same}, z paměti ${stats.cached}, " +
            "chyb ${stats.failed}, znaků ${stats.chars}"
    }

    /** One request: [index] finds each planned segment in the caption,
     *  [bodies] are their normalized texts and [sources] what is sent. */
    class Job(
        val key: String,
        val lang: Lang,
        val index: List<Int>,
        val bodies: List<String>,
        val sources: List<String>,
        val glossary: Glossary? = null,
        val source: SourceLang = SourceLang.EN,
    )
    class Fetched(val texts: List<String>?, val problem: Deepl.Problem?, val ms: Long, val chars: Int)
    /** What one check-up reported; exactly one side is set. */
    class Check(val usage: Deepl.Usage?, val problem: Deepl.Problem?)
}
