package cz.cyranix

import cz.cyranix.core.Lang

/**
 * Zahřeje překladový model pro [lang] a zaloguje, jak dlouho trval první
 * a další překlad.
 */
class PrepareModelWarmUp(
    private val lang: Lang,
    private val service: TranslatorService,
) {
    suspend fun run() {
        // When warmUp returns null, the method returns without logging anything.
        val (first, next) = OfflineTranslator.warmUp(lang) ?: return
        service.tp("WARM|${lang.code}|první=${first}ms|další=${next}ms")
    }
}
