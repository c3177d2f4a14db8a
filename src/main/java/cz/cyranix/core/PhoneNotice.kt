package cz.cyranix.core

import kotlin.math.abs

/**
 * Phone lock-screen NOTIFICATION detection — pure.
 */
object PhoneNotice {

    // SMS sweep slots: 3×3 grid of small boxes in frame fractions, row by row.
    val GRID: List<FloatArray> = buildList {
        // The slots span x 0.77..0.97 and y 0.81..0.95, inside the notice zone.
        for (row in 0..2) for (col in 0..2) {
            val x = 0.77f + col * 0.075f
            val y = 0.81f + row * 0.055f
            add(floatArrayOf(x, y, x + 0.05f, y + 0.03f))
        }
    }

    // Notice zone (frame fractions).
    const val ZONE_L = 0.74f
    const val ZONE_R = 0.995f
    const val ZONE_T = 0.78f
    const val ZONE_B = 0.995f

    private fun letters(t: String) = t.count { it.isLetter() }
    private fun upperShare(t: String): Float {
        val s = letters(t)
        // The denominator is letters only, so digits and punctuation do not dilute the share.
        return if (s == 0) 0f else t.count { it.isUpperCase() }.toFloat() / s
    }

    fun appName(t: String): Boolean =
        t.trim().split(Regex("\\s+")).size in 1..2 && letters(t) >= 3 &&
            upperShare(t) >= 0.7f

    fun message(t: String): Boolean {
        val s = t.trim()
        return s.split(Regex("\\s+")).size >= 2 && letters(s) >= 5 &&
            s.any { it.isLowerCase() } && upperShare(s) < 0.6f &&
            s.length <= 80
    }

    /**
     * Lock-screen notification: an SMS card if one is found, else an app-name
     * line (all-caps brand) in the right part of the frame directly followed by
     * the message line. Lines arrive in FULL-frame pixels; the returned box is
     * the message line in frame fractions.
     */
    fun read(lines: List<MenuLine>, fullW: Int, fullH: Int): Notice? {
        if (fullW <= 0 || fullH <= 0) return null
        // An SMS card result takes priority over the app-name pairing.
        sms(lines, fullW, fullH)?.let { return it }
        val sorted = lines.sortedBy { it.top }
        for (i in 0 until sorted.size - 1) {
            val a = sorted[i]
            val b = sorted[i + 1]
            val h = (a.bottom - a.top).coerceAtLeast(1)
            // The app name must start in the right 24% of the frame. At 1920 px that means left ≥
            // 1459.
            if (a.left < 0.76f * fullW) continue
            if (!appName(a.text) || !message(b.text)) continue
            // Tolerances scale with the app line's height: h=20 allows a 24 px gap and a 20 px
            // left offset.
            if (b.top - a.bottom > h * 1.2f) continue
            if (abs(b.left - a.left) > h * 1.0f) continue
            // The topmost qualifying pair wins.
            return Notice(
                a.text.trim(), b.text.trim(),
                b.left / fullW.toFloat(), b.top / fullH.toFloat(),
                b.right / fullW.toFloat(), b.bottom / fullH.toFloat()
            )
        }
        return null
    }
}

// Jméno odesílatele SMS: ořízne vše před prvním písmenem a za posledním písmenem/číslicí,
// přijme jen krátký text (2–24 znaků, nejvýš tři slova) začínající velkým písmenem.
private fun smsName(t: String): String? {
    val s = t.trim().dropWhile { !it.isLetter() }.trim().dropLastWhile { !it.isLetterOrDigit() }
    if (s.length in 2 until 25 && s.split(*charArrayOf(' ')).size <= 3 && s[0].isUpperCase()) {
        if (s.any { it in ".,:;!?" }) return null
        return s
    }
    return null
}

// SMS notifikace v pravém dolním rohu: řádek se jménem odesílatele a pod ním řádky zprávy.
// Skupina je platná jen tehdy, když za ní následuje další řádek se jménem.
fun PhoneNotice.sms(lines: List<MenuLine>, fullW: Int, fullH: Int): Notice? {
    val W = fullW
    val H = fullH
    // Jen řádky v pravém dolním rohu, seřazené shora dolů.
    val ordered = lines.filter { it.left >= W * 0.74f && it.top >= H * 0.7f }.sortedBy { it.top }
    for (n in 0 until ordered.size - 2) {
        val name = ordered[n]
        val sender = smsName(name.text) ?: continue
        val h = (name.bottom - name.top).coerceAtLeast(1)
        val group = mutableListOf<MenuLine>()
        var k = n + 1
        while (k < ordered.size) {
            val row = ordered[k]
            val prev = group.lastOrNull() ?: name
            // Příliš velká mezera nebo řádek posunutý mimo sloupec jména → konec zprávy.
            val endsMessage = row.top - prev.bottom > 1.2f * h || row.left > name.left + 0.5f * h || name.left - row.left > 3.0f * h
            if (endsMessage) break
            // Krátký řádek vypadající jako další jméno po větší mezeře začíná novou notifikaci.
            if (group.isNotEmpty() && smsName(row.text) != null && row.text.trim().split(*charArrayOf(' ')).size <= 2 && row.top - prev.bottom > h * 0.4f) break
            group.add(row); k++
        }
        if (group.isEmpty()) continue
        // Aspoň jeden řádek zprávy musí mít dvě písmena.
        if (group.none { line -> line.text.count { it.isLetter() } >= 2 }) continue
        val next = ordered.getOrNull(k)
        if (next == null || smsName(next.text) == null) continue
        if (next.top - group.last().bottom > h * 2.5f) continue
        if (next.right < group.maxOf { it.right } - h * 3) continue
        val detail = group.joinToString(" ") { it.text.trim() }
        return Notice(sender, detail,
            group.minOf { it.left } / W.toFloat(), group.first().top / H.toFloat(), group.maxOf { it.right } / W.toFloat(),
            group.last().bottom / H.toFloat(), true)
    }
    return null
}
