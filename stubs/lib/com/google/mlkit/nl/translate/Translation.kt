// Stand-in for ML Kit on-device translation (ML Kit is not served and no translation engine is):
// the "model" is ready at once and a translation is computed from its input alone — the text with
// its language pair marked, e.g. "[cs] Hello." — so that the app's pipeline runs end to end.
package com.google.mlkit.nl.translate

import com.google.android.gms.tasks.Task
import com.google.mlkit.common.model.DownloadConditions

object Translation {
    fun getClient(options: TranslatorOptions) = Translator(options)
}

class TranslatorOptions private constructor(val source: String, val target: String) {
    class Builder {
        private var source = "en"
        private var target = "en"
        fun setSourceLanguage(code: String) = apply { source = code }
        fun setTargetLanguage(code: String) = apply { target = code }
        fun build() = TranslatorOptions(source, target)
    }
}

class Translator(private val options: TranslatorOptions) {
    fun downloadModelIfNeeded(conditions: DownloadConditions): Task<Void?> = Task.run { null }

    fun translate(text: String): Task<String> = Task.run {
        if (options.source == options.target) text else "[${options.target}] $text"
    }

    fun close() {}
}
