package cz.cyranix

import android.util.Log
import cz.cyranix.core.Glossary
import cz.cyranix.core.Lang
import cz.cyranix.core.TranslationProbe
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Pro každý jazyk zajistí offline model a přeloží zkušební řádky, výsledky jdou do logu `TP_TEST`.
 */
internal class Ps5SelfTestLoop(
  private val langs: List<Lang>,
  private val glossaries: Map<Lang, Glossary>,
) {
  suspend operator fun invoke(scope: CoroutineScope) {
    log("start ${langs.joinToString(",") { it.code }} source=${OfflineTranslator.source.code}")
    for (lang in langs) {
      // chybějící model se stáhne, na výsledek se čeká nejvýš dvě minuty
      var ready = OfflineTranslator.isReady(lang)
      if (!ready) {
        val done = CompletableDeferred<Boolean>()
        OfflineTranslator.ensureModel(lang) { done.complete(it) }
        // If the callback never fires within 120 seconds, ready stays false and this language's
        // lines are skipped, though done is still logged.
        ready = withTimeoutOrNull(120_000) { done.await() } ?: false
      }
      log("${lang.code}|model=$ready")
      if (ready) for (line in TranslationProbe.LINES) {
        // A failing line logs its exception class prefixed with ! and the loop continues with the
        // next line.
        val out = try { OfflineTranslator.translateSubtitle(lang, line, glossaries[lang]) } catch (e: Exception) { "!${e.javaClass.simpleName}" }
        log("${lang.code}|$line|$out")
      }
      log("done ${lang.code}")
    }
    log("alldone")
  }

  private fun log(msg: String) = Log.i("TP_TEST", "TRL|$msg")
}
