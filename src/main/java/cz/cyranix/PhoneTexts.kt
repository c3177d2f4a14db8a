package cz.cyranix

import cz.cyranix.core.PhoneRead
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/**
 * Translates every paragraph of the read concurrently and returns the results in paragraph order.
 */
internal suspend fun CoroutineScope.phoneTexts(read: PhoneRead, service: TranslatorService): List<String> =
    read.paragraphs.mapIndexed { i, s -> async { service.phoneParagraph(read, i, s) } }.map { it.await() }
