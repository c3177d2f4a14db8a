package cz.cyranix

/**
 * Fetches the DeepL translation for a menu job.
 */
internal suspend fun fetchMenuTexts(job: DeeplTranslator.Job): DeeplTranslator.Fetched = DeeplTranslator.fetch(job)
