package cz.cyranix

/**
 * Fetches the DeepL translation for the segments of a job.
 */
internal suspend fun fetchSegmentTexts(job: DeeplTranslator.Job): DeeplTranslator.Fetched = DeeplTranslator.fetch(job)
