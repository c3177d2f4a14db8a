package cz.cyranix

import android.app.Service
import cz.cyranix.core.Glossary
import cz.cyranix.core.Lang
import cz.cyranix.core.NameColor
import cz.cyranix.core.ObjectiveColors
import cz.cyranix.core.ObjectiveImperative
import cz.cyranix.core.ObjectivePart
import cz.cyranix.core.ObjectiveTracker
import cz.cyranix.core.OcrLine
import cz.cyranix.core.SourceLang
import cz.cyranix.core.SpeakerColors
import cz.cyranix.core.TextLogic
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class TranslatorService : Service() {

    // ---- Stav pipelineu ----
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var reader: StreamReader? = null

    // Rozměry snímku, vůči nimž se přepočítávají souřadnice z OCR
    private var capW = 1280
    private var capH = 720

    @Volatile private var overlay: SubtitleOverlay? = null
    @Volatile private var lang: Lang = Lang.CS
    @Volatile private var source: SourceLang? = null  // zdrojový jazyk
    /** Obarvovat slova úkolu barvami řečníků. */
    @Volatile var objectiveColors = false
    // Pořadové číslo zobrazení úkolu; změna zneplatní rozpracovaný překlad
    @Volatile private var objectiveSeq = 0L
    // Cizí jména v úkolu: oprava OCR (fixNames) a skloňování (accusative)
    @Volatile private var objCast: Map<String, Boolean> = emptyMap()
    @Volatile private var deeplKey: String? = null   // null = bez DeepL
    @Volatile private var glossary: Glossary? = null

    private val objectiveTracker: ObjectiveTracker

    // Max. počet slov úkolu, u kterých se zjišťuje barva řečníka
    private val OBJ_WORDS: Int

    /** Zpracuje řádek úkolu z OCR (null = úkol nenalezen): úkol ukáže, skryje nebo ponechá. */
    private fun handleObjective(line: OcrLine?, x0: Int, y0: Int) {
        // Normalised to capture height, e.g. top 100 with y0 260 at capH 720 gives 0.5; -1 marks
        // no line.
        val top = if (line != null) (line.top + y0).toFloat() / capH else -1f
        val cast = objCast
        val text = line?.text?.let { if (cast.isNotEmpty()) ObjectiveImperative.fixNames(it, cast.keys) else it }
        when (val change = objectiveTracker.update(text, top)) {
            ObjectiveTracker.Change.Hide -> {
                // Makes any translation still in progress for the old objective drop its result.
                objectiveSeq++            // zahodit rozpracovaný překlad úkolu
                val ov = overlay
                ov?.hideObjective()
                tp("OBJ|hide")
            }
            ObjectiveTracker.Change.Keep -> {}
            is ObjectiveTracker.Change.Show -> {
                if (line == null) return
                objectiveSeq++
                val seq = objectiveSeq
                val ov = overlay ?: return
                // objectiveSeq was already raised, so any earlier translation is dropped too.
                if (!Prefs.objectiveOn(this)) { ov.hideObjective(); return }
                // Rectangle as fractions of the capture: left, top, right, bottom.
                val src = floatArrayOf(
                    (line.left + x0).toFloat() / capW, (line.top + y0).toFloat() / capH,
                    (line.right + x0).toFloat() / capW, (line.bottom + y0).toFloat() / capH)
                // Font size as a fraction of capture height.
                val fs = TextLogic.fontSizeOf(line).toFloat() / capH
                tp("OBJ|show|${change.text.take(60)}")
                collectTexts("ukol", listOf(change.text))

                // Barvy řečníků se zjišťují jen u prvních OBJ_WORDS slov originálu.
                val words = line.words.take(OBJ_WORDS)
                val colorJob = if (objectiveColors) askObjectiveColors(words, x0, y0) else null

                scope.launch {
                    val seg = translateSegments(change.text, true) ?: return@launch
                    // Když platí imperativní úprava, DeepL se nepoužije.
                    val deeplKey = if (ObjectiveImperative.applies(change.text, lang, source!!.english)) null
                                   else this@TranslatorService.deeplKey
                    // DeepL: výsledek z cache, jinak nejvýš 2,5 s čekání, jinak bez něj.
                    val text = if (deeplKey == null) seg
                               else DeeplTranslator.plan(deeplKey, lang, change.text, glossary, source!!)?.let { job ->
                                   var hit = DeeplTranslator.cached(job)
                                   // Waiting happens only when tryStart lets a new request
                                   // through; otherwise the segment translation is used as is.
                                   if (hit == null && DeeplTranslator.tryStart()) {
                                       // Past 2500 ms the result is null and the code falls back
                                       // to seg.
                                       hit = withTimeoutOrNull(2500) { segmentTexts(job) }?.texts
                                   }
                                   hit?.let { DeeplTranslator.merge(seg, job, it) }
                               } ?: seg
                    val tr = text.joinToString(" ") { it.body }.trim()
                    // Akuzativ a cizí jména (viz ObjectiveImperative).
                    val tr2 = ObjectiveImperative.leave(change.text,
                        ObjectiveImperative.accusative(change.text, tr, lang) { cast[it] }, lang)
                    // Both handling of Hide and each new Show raise objectiveSeq, so a translation
                    // finishing after either is dropped, as is one for an overlay that has since
                    // been replaced.
                    if (tr2.isEmpty() || seq != objectiveSeq || overlay !== ov) return@launch
                    tp("OBJ|tr|${tr2.take(60)}")
                    // If colors are already done, showing waits for the parts so the objective is
                    // drawn once; otherwise the plain text goes up now and is redrawn with colors
                    // later.
                    val colorsReady = colorJob?.isCompleted == true
                    // Barvy ještě nejsou hotové: text se ukáže hned bez nich.
                    if (!colorsReady) ov.showObjective(tr2, src, fs)
                    val cJob = colorJob ?: return@launch
                    // A timeout leaves whatever is already on screen.
                    val colors = withTimeoutOrNull(3000) { awaitColors(cJob) } ?: return@launch
                    val parts = objectiveParts(words.map { it.text }, colors, tr2)
                    if (seq != objectiveSeq || overlay !== ov) return@launch
                    if (parts != null) {
                        tp("OBJ|colors|${parts.count { it.color != null }}|" +
                            parts.filter { it.color != null }.joinToString(",") { p ->
                                "${p.text}=${SpeakerColors.hex(p.color!!)}" })
                        ov.showObjective(tr2, src, fs, parts)
                    } else {
                        tp("OBJ|colors|0")
                        // Barvy byly hotové hned, takže text se ještě neukázal.
                        if (colorsReady) ov.showObjective(tr2, src, fs)
                    }
                }
            }
        }
    }

    /** Požádá čtečku o barvu každého slova úkolu.
     *  null = nelze (bez čtečky nebo bez slov). */
    private fun askObjectiveColors(words: List<OcrLine>, x0: Int, y0: Int): CompletableDeferred<List<Int?>>? {
        val rdr = reader ?: return null
        // With no words the countdown would start at zero and never reach it, so the deferred
        // would never complete.
        if (words.isEmpty()) return null
        val n = words.size
        val out = arrayOfNulls<Int>(n)
        val left = AtomicInteger(n)
        val done = CompletableDeferred<List<Int?>>()
        // Each word calls this exactly once, answered or skipped, so the deferred completes when
        // the last one reports; out is copied at that moment.
        fun part() { if (left.decrementAndGet() == 0) done.complete(out.toList()) }
        for (i in words.indices) {
            val w = words[i]
            // A word whose box gives no inset counts as done with a null color.
            val rc = NameColor.inset(w.left, w.top, w.right, w.bottom) ?: run { part(); continue }
            rdr.requestColor(StreamReader.ColorRequest("úkol",
                (x0 + rc[0]).toFloat() / capW, (y0 + rc[1]).toFloat() / capH,
                (x0 + rc[2]).toFloat() / capW, (y0 + rc[3]).toFloat() / capH
            ) { color, _ -> out[i] = color; part() })
        }
        return done
    }

    /** Rozdělí český text úkolu na části s barvami řečníků podle originálu.
     *  Úsek, který se v překladu nenajde, se zkusí přeložit zvlášť a najít znovu.
     *  null = originál nemá žádné barevné úseky. */
    private suspend fun objectiveParts(words: List<String>, colors: List<Int?>,
                                       translation: String): List<ObjectivePart>? {
        val runs = ObjectiveColors.runs(words, colors)
        if (runs.isEmpty()) return null
        val tl = lang
        val styled = ArrayList<Pair<IntRange, Int>>()
        // At most 6 runs are placed. Ranges already taken are avoided, so a repeated word maps to
        // a later occurrence.
        for (run in runs.take(6)) {
            val avoid = styled.map { it.first }
            // If the original wording is not found, only the run's core is translated on its own
            // and searched for again.
            val range = ObjectiveColors.locate(translation, run.text, avoid)
                ?: translate(tl, TextLogic.forTranslator(ObjectiveColors.core(run.text)))
                    ?.let { ObjectiveColors.locate(translation, it, avoid) }
            if (range != null) styled += range to run.color
        }
        return ObjectiveColors.parts(translation, styled)
    }

}
