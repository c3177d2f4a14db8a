package cz.cyranix.core

import java.util.Locale

/**
 * Výpočet vzhledu titulků pro TV: z nastavení telefonu ([ScreenLayout]) skládá JSON, který se posílá na TV.
 */
object TvLook {
    /** Převod sp na px na TV pro odhad velikosti písma, viz [textPx]. */
    const val SP_TO_PX = 2.2727273f
    const val SCREEN_H = 1080

    /**
     * Velikost písma na TV: [matchedPx], je-li kladná, jinak odhad ze sp přes [SP_TO_PX];
     * výsledek vždy v mezích 16–120 px.
     */
    fun textPx(textSizeSp: Int, matchedPx: Int): Int {
        // Example: 20 sp with no matched size gives round(45.45) = 45 px.
        val px = if (matchedPx > 0) matchedPx else Math.round(textSizeSp * SP_TO_PX)
        return px.coerceIn(16, 120)
    }

    /**
     * Payload přenášený na TV:
     *  { pozadi, pismo, barva, tucne?, okraj, poloha, misto?: [x, y, krok?], kryt?, stred?, sirka,
     *    cteni: [a, b], text?: [horní, dolní, levý?, pravý?], original?, pismoOrig? }
     *
     * [step] je volitelná třetí položka v „misto“, posílá se jen kladná. [coverAll] přidá „kryt“
     * u polohy „pres“, je-li zadán platný svislý rozsah textu. [origPercent] se posílá jen,
     * liší-li se od 62.
     */
    fun json(
        layout: ScreenLayout, opacityPercent: Int, textPx: Int, color: Int, bold: Boolean,
        textTop: Float, textBottom: Float, textLeft: Float, textRight: Float, original: String?,
        pad: Int = 1, box: Pair<Float, Float>? = null, step: Float = 0f, origPercent: Int = 62,
        coverAll: Boolean = false
    ): String {
        val s = StringBuilder("{")
        s.append("\"pozadi\":").append(opacityPercent.coerceIn(0, 100))
        // The size is clamped again here because the caller may pass a value that did not come
        // through textPx.
        s.append(",\"pismo\":").append(textPx.coerceIn(16, 120))
        s.append(",\"barva\":\"").append(SpeakerColors.hex(color)).append('"')
        if (bold) s.append(",\"tucne\":true")
        s.append(",\"okraj\":").append(pad.coerceIn(0, 3))
        // Poloha:
        // • "misto" = vlastní místo [x, y, krok?]
        // • "pres" = titulky přes obraz
        // • "tesne" = automatická poloha přilepená k titulkům
        // • "nad" = automatická poloha
        // • "stred" = pás s polohou "stred"
        val position = when {
            box != null -> "misto"                  // vlastní místo má přednost
            layout.cover -> "pres"
            // The hug setting only matters for an auto layout. A layout that is neither cover nor
            // auto becomes "stred" even when hug is set.
            layout.isAuto && layout.hug -> "tesne"
            layout.isAuto -> "nad"
            else -> "stred"
        }
        s.append(",\"poloha\":\"").append(position).append('"')
        // The step is added as a third item only when it is positive.
        if (box != null) {
            // [x, y] + volitelně krok jako třetí položka
            s.append(",\"misto\":[").append(f(box.first)).append(',').append(f(box.second))
                .append(if (step > 0f) "," + f(step) else "").append(']')
        }
        // "kryt" needs both the "pres" position and the same valid vertical range that allows
        // "text" to be sent.
        if (position == "pres" && coverAll && textTop >= 0f && textBottom > textTop) s.append(",\"kryt\":true")
        if (position == "stred") s.append(",\"stred\":").append(f(layout.barCenterY))
        s.append(",\"sirka\":").append(f(layout.barWidth))
        s.append(",\"cteni\":[").append(f(layout.read.top)).append(',').append(f(layout.read.bottom)).append(']')
        // „text“ jen při platném svislém rozsahu
        if (textTop >= 0f && textBottom > textTop) {
            s.append(",\"text\":[").append(f(textTop)).append(',').append(f(textBottom))
            // vodorovný rozsah jen při platných mezích
            if (textLeft >= 0f && textRight > textLeft) s.append(',').append(f(textLeft)).append(',').append(f(textRight))
            s.append(']')
        }
        // Původní text se posílá jen neprázdný; velikost jeho písma jen mimo výchozích 62 %, v mezích 30–100.
        if (original != null && original.isNotBlank()) {
            s.append(",\"original\":").append(TvSender.json(original))
            // The value is clamped only after the comparison with 62, so 25 is sent as 30.
            if (origPercent != 62) s.append(",\"pismoOrig\":").append(origPercent.coerceIn(30, 100))
        }
        s.append('}')
        return s.toString()
    }

    /**
     * Every fraction is clamped to 0–1 and written with four decimals under Locale.ROOT, so the
     * decimal separator is always a dot. Example: 0.5 becomes "0.5000".
     */
    private fun f(v: Float) = "%.4f".format(Locale.ROOT, v.coerceIn(0f, 1f))
}
