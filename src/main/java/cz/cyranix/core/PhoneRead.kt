package cz.cyranix.core

data class PhoneRead(
    val paragraphs: List<String>,
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
    /** Per-paragraf strana (výchozí 's'). */
    val sides: List<Char> = paragraphs.map { 's' },
    /** Nadpis, pokud byl nalezen. */
    val title: String? = null,
    /** Per-paragraf rámeček obrázku zprávy. */
    val images: List<FloatArray?> = paragraphs.map { null },
    /** TRUE = blok je kartička, ne zpráva. */
    val card: Boolean = false,
    /** Per-paragraf rámeček textového bloku. */
    val boxes: List<FloatArray?> = paragraphs.map { null },
    /** Výška řádku. */
    val lineH: Float = 0f,
    /** TRUE = obrazovka je feed. */
    val feed: Boolean = false,
    /** Per-paragraf jméno v hlavičce chatu. */
    val names: List<String?> = paragraphs.map { null },
    /** Per-paragraf příznak přílohy. */
    val attach: List<Boolean> = paragraphs.map { false },
    /** Úhel natočení textu. */
    val tilt: Float = 0f
)
