package cz.cyranix

import android.util.Log
import cz.cyranix.core.Glossary
import cz.cyranix.core.Lang
import cz.cyranix.core.TranslationProbe
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Přeloží zkušební řádky do jednoho jazyka a výsledky zapíše do logu `TP_TEST`.
 */
internal class Ps5SelfTestProbe(
  private val lang: Lang,
  private val glossary: Glossary?,
) {
  suspend operator fun invoke(scope: CoroutineScope) {
    // na model se čeká nejvýš 90 sekund, kontrola jednou za sekundu
    var ready = OfflineTranslator.isReady(lang)
    var w = 0
    // Polls up to 90 times, a second apart; lines are translated even if the model never became
    // ready.
    while (w < 90 && !ready) {
      delay(1_000)
      ready = OfflineTranslator.isReady(lang)
      w++
    }
    log("start ${lang.code} model=$ready")
    for (line in TranslationProbe.LINES) {
      // A failure is logged as ! plus the exception class, so later lines still run.
      val out = try { OfflineTranslator.translateSubtitle(lang, line, glossary) } catch (e: Exception) { "!${e.javaClass.simpleName}" }
      log("$line|$out")
    }
    log("done ${TranslationProbe.LINES.size}")
  }

  private fun log(msg: String) = Log.i("TP_TEST", "TR|$msg")
}
