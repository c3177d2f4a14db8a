package cz.cyranix

import android.app.Service
import cz.cyranix.core.Captions
import cz.cyranix.core.Glossary
import cz.cyranix.core.Lang
import cz.cyranix.core.ObjectiveImperative
import cz.cyranix.core.ObjectiveTracker
import cz.cyranix.core.QuickWords
import cz.cyranix.core.Segment
import cz.cyranix.core.SourceLang
import cz.cyranix.core.TextLogic
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async

class TranslatorService : Service() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    // Prefetch cache of in-flight translations, keyed by the source text.
    private val inflight = ConcurrentHashMap<String, Deferred<List<Segment>?>>()

    private val objectiveTracker = ObjectiveTracker()
    @Volatile private var objectiveSeq = 0L

    private fun dropObjective() {
        objectiveTracker.reset()
        objectiveSeq++
        overlay?.hideObjective()
    }

    private fun prefetch(text: String) {
        // Empty text is never prefetched, and text already pending keeps its existing Deferred.
        if (text.isEmpty() || inflight.containsKey(text)) return
        // Once more than six entries are held the whole map is cleared rather than trimmed, so one
        // caller never leaves more than seven.
        if (inflight.size > 6) inflight.clear()
        inflight[text] = scope.async { translateSegments(text) }
    }

    // Segment + translate into ready-to-render entries (speaker alias and gender agreement).
    private suspend fun translateSegments(
        text: String,
        asObjective: Boolean = false,
        speakerHint: String? = null,
    ): List<Segment>? {
        // Read the volatile settings once so every segment of this call uses the same target and
        // source, even if they change mid-translation.
        val target = lang
        val preferEN = source.english
        val out = mutableListOf<Segment>()
        for (seg in TextLogic.segments(text).let { s -> if (prompts) TextLogic.markPrompt(s) else s }) {
            // Normalize the case of the segment body before translating it.
            val body = TextLogic.normalizeCase(seg.body, preferEN)
            // The objective check runs on the normalized body.
            val objective = asObjective && ObjectiveImperative.applies(body, target, preferEN)
            // Segments with special terms are translated piece by piece: terms come from the
            // caption dictionary or MT, the other pieces from quick words or MT.
            val terms = if (asObjective) emptyList() else Captions.pieces(body)
            // Objective requests get no terms, so they always skip piecewise translation.
            if (terms.any { it.second }) {
                val words = mutableListOf<String>()
                for ((piece, isTerm) in terms) {
                    if (!isTerm) {
                        var part = if (preferEN) QuickWords.lookup(target.code, piece) else null
                        if (part == null) {
                            // A single failed MT call discards the whole text, including segments
                            // already translated.
                            part = translate(target, TextLogic.forTranslator(piece)) ?: return null
                        }
                        val gendered = glossary?.genders(target, piece, part, seg.speaker ?: speakerHint, preferEN)
                        if (gendered != null) part = gendered
                        words.add(TextLogic.finishTranslation(piece, part))
                        continue
                    }
                    val (inner, infix) = Captions.inner(piece)
                    val word = Captions.word(inner, target)
                        ?: if (inner.isEmpty()) "" else translate(target, TextLogic.forTranslator(inner)) ?: return null
                    // An empty term yields "" without calling MT, and the original piece is kept.
                    if (inner.isEmpty()) {
                        words.add(piece)  // empty term: keep the piece as it is
                    } else {
                        words.add(Captions.wrap(TextLogic.finishTranslation(inner, word), infix))
                    }
                }
                // Only piecewise segments carry the caption flag.
                out.add(Segment(
                    seg.speaker?.let { TextLogic.normalizeName(it) },
                    words.joinToString(" "),
                    seg.choice,
                    seg.prompt,
                    caption = seg.caption,
                ))
                continue
            }
            // If the objective translation fails, the segment falls back to the ordinary
            // quick-words and MT path.
            var translation = if (objective) translate(target, ObjectiveImperative.prepare(body))?.let { ObjectiveImperative.finish(it) } else null
            if (translation == null) {
                // Quick words first for English sources, otherwise MT.
                translation = if (preferEN) QuickWords.lookup(target.code, body) else null
                // A null result here also makes the whole call return null.
                if (translation == null) translation = translate(target, TextLogic.forTranslator(body)) ?: return null
            }
            // Gender agreement via the glossary, using the segment's speaker or the given hint.
            val gendered = glossary?.genders(target, body, translation, seg.speaker ?: speakerHint, preferEN)
            if (gendered != null) translation = gendered
            out.add(Segment(
                seg.speaker?.let { TextLogic.normalizeName(it) },
                TextLogic.finishTranslation(body, translation),
                seg.choice,
                seg.prompt,
            ))
        }
        return out
    }

    /**
     * Must be assigned before translateSegments runs; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    @Volatile private lateinit var source: SourceLang
    @Volatile private var lang: Lang = Lang.CS
    @Volatile private var glossary: Glossary? = null
    @Volatile private var prompts: Boolean = false
    @Volatile var overlay: SubtitleOverlay? = null
}
