package cz.cyranix.core

/**
 * Jazyk, z něhož se překládá. Nese kód, popisek pro menu a značku pro DeepL.
 */
enum class SourceLang(val code: String, val label: String, val deepl: String) {
    EN("en", "English", "EN"),
    DE("de", "Deutsch", "DE"),
    FR("fr", "Français", "FR"),
    ES("es", "Español", "ES"),
    IT("it", "Italiano", "IT"),
    PT("pt", "Português", "PT"),
    NL("nl", "Nederlands", "NL"),
    PL("pl", "Polski", "PL"),
    CS("cs", "Čeština", "CS"),
    SK("sk", "Slovenčina", "SK"),
    HU("hu", "Magyar", "HU"),
    SV("sv", "Svenska", "SV"),
    DA("da", "Dansk", "DA"),
    FI("fi", "Suomi", "FI"),
    RO("ro", "Română", "RO"),
    TR("tr", "Türkçe", "TR");

    val english get() = this == EN

    companion object {
        /**
         * A null or unknown code falls back to EN.
         */
        fun of(code: String?) = values().firstOrNull { it.code == code } ?: EN

        /** Zdrojové jazyky kromě cílového jazyka. */
        fun offered(target: Lang) = values().filter { it.code != target.code && it.code != target.mlkit }

        /**
         * Efektivní zdroj — shoduje-li se uložený jazyk s cílovým, použije se angličtina.
         */
        fun effective(code: String?, target: Lang): SourceLang {
            var src = of(code)
            // The target is matched on both its code and its mlkit tag, because either one can
            // equal a source code. A match falls back to EN, even when the target itself is
            // English.
            if (src.code == target.code || src.code == target.mlkit) src = EN
            return src
        }
    }
}
