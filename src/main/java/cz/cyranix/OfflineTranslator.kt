/*
 * Translates text on the device with ML Kit, keeping one cached Translator and one readiness flag
 * per "source>target" key built from the current source and the target code. Callers are expected
 * to run ensureModel for a language before translating into it, since isReady and isDownloading
 * only reflect what ensureModel recorded. translate handles one string: a glossary sentence hit
 * first, then name protection, the raw ML Kit call, and fixes for English sources.
 * translateSubtitle splits text into segments and runs each one through that path, with a quick
 * lookup and gender fixes around it.
 */
package cz.cyranix

import android.os.SystemClock
import android.util.Log

import com.google.mlkit.common.model.DownloadConditions
import com.google.mlkit.nl.translate.Translation
import com.google.mlkit.nl.translate.Translator
import com.google.mlkit.nl.translate.TranslatorOptions

import cz.cyranix.core.Glossary
import cz.cyranix.core.Lang
import cz.cyranix.core.Natural
import cz.cyranix.core.OfflinePrep
import cz.cyranix.core.QuickWords
import cz.cyranix.core.SourceLang
import cz.cyranix.core.TextLogic

import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.cancellation.CancellationException

import kotlinx.coroutines.tasks.await

/**
 * Translates out of the active source into a requested language with ML Kit (on-device, one
 * model per source-target pair, downloaded on demand).
 */
object OfflineTranslator {
    /**
     * Changing this switches every key built afterwards, while clients and flags for other sources
     * stay in the maps.
     */
    @Volatile var source: SourceLang = SourceLang.EN
    private val clients = ConcurrentHashMap<String, Translator>()
    private val ready = ConcurrentHashMap<String, Boolean>()
    private val downloading: MutableSet<String> = ConcurrentHashMap.newKeySet()

    private fun pair(lang: Lang) = "${source.code}>${lang.code}"

    private fun client(lang: Lang): Translator {
        // Reads source once, so the cache key and the builder's source language come from the same
        // value even if source changes during the call.
        val src = source
        return clients.getOrPut("${src.code}>${lang.code}") {
            Translation.getClient(
                TranslatorOptions.Builder()
                    .setSourceLanguage(src.code)
                    .setTargetLanguage(lang.mlkit)
                    .build()
            )
        }
    }

    fun isReady(lang: Lang) = ready[pair(lang)] == true
    fun isDownloading(lang: Lang) = pair(lang) in downloading

    fun ensureModel(lang: Lang, callback: (Boolean) -> Unit) {
        val key = pair(lang)
        try {
            // The key is removed from downloading on success, on failure and on a synchronous
            // throw, but ready is set only on success.
            downloading.add(key)
            client(lang).downloadModelIfNeeded(DownloadConditions.Builder().build())
                .addOnSuccessListener { downloading.remove(key); ready[key] = true; callback(true) }
                .addOnFailureListener { downloading.remove(key); Log.w("TestPreklad", "model", it); callback(false) }
        } catch (e: Exception) {
            downloading.remove(key)
            Log.w("TestPreklad", "model", e)
            callback(false)
        }
    }

    /** Warm-up translation; returns (first, second) latency in ms, null on failure. */
    suspend fun warmUp(lang: Lang): Pair<Long, Long>? = try {
        // The first value is the time taken by the first translation and the second is the time
        // taken by the second one. Cancellation is rethrown rather than logged.
        val t0 = SystemClock.uptimeMillis(); translateRaw(lang, "Hello.")
        val t1 = SystemClock.uptimeMillis(); translateRaw(lang, "Wait here.")
        (t1 - t0) to (SystemClock.uptimeMillis() - t1)
    } catch (e: CancellationException) { throw e
    } catch (e: Exception) { Log.w("TestPreklad", "warm-up", e); null }

    suspend fun translateRaw(lang: Lang, text: String): String =
        client(lang).translate(text).await()

    /** Glossary sentence → name protection → ML Kit → fixes. */
    suspend fun translate(lang: Lang, text: String, glossary: Glossary? = null): String {
        // A whole-sentence glossary match returns at once and skips ML Kit.
        glossary?.sentence(text)?.let { return it }
        val english = source.english
        val prepared = glossary?.prepare(text, english) ?: OfflinePrep.prepare(text, english)
        if (prepared.names.isNotEmpty()) {
            // If finish returns null, control falls through to a second ML Kit call on the
            // unprotected plain text.
            val fixed = OfflinePrep.finish(prepared, translateRaw(lang, prepared.protectedText))
            if (fixed != null) {
                return if (source.english) Natural.fix(lang, text, fixed) else fixed
            }
        }
        val out = translateRaw(lang, prepared.plain)
        return if (source.english) Natural.fix(lang, text, out) else out
    }

    /** Translates each segment; glossary genders are applied before the speaker label is prepended. */
    suspend fun translateSubtitle(lang: Lang, text: String, glossary: Glossary? = null): String {
        val english = source.english
        return TextLogic.segments(text).map { seg ->
            val body = TextLogic.normalizeCase(seg.body, english)
            // The quick-word lookup is used only for English sources, and a null result falls back
            // to translate.
            val base = (if (english) QuickWords.lookup(lang.code, body) else null)
                ?: translate(lang, TextLogic.forTranslator(body), glossary)
            val fixed = glossary?.genders(lang, body, base, seg.speaker, english) ?: base
            // A segment with a speaker gets the normalized name followed by ": ", and segments are
            // joined with single spaces.
            val label = seg.speaker?.let { TextLogic.normalizeName(it) + ": " } ?: ""
            label + TextLogic.finishTranslation(body, fixed)
        }.joinToString(" ")
    }
}
