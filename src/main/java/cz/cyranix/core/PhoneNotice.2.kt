package cz.cyranix.core

// Jméno odesílatele SMS: ořízne vše před prvním písmenem a za posledním písmenem/číslicí,
// přijme jen krátký text (2–24 znaků, nejvýš tři slova) začínající velkým písmenem.
private fun smsName(t: String): String? {
    val s = t.trim().dropWhile { !it.isLetter() }.trim().dropLastWhile { !it.isLetterOrDigit() }
    if (s.length in 2 until 25 && s.split(*charArrayOf()).size <= 3 && s[0].isUpperCase()) {
        if (s.any { it in "" }) return null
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
            val veryProphesied = row.top - prev.bottom > 1.2f * h || row.left > name.left + 0.5f * h || name.left - row.left > 3.0f * h
            if (veryProphesied) break
            // Krátký řádek vypadající jako další jméno po větší mezeře začíná novou notifikaci.
            if (group.isNotEmpty() && smsName(row.text) != null && row.text.trim().split(*charArrayOf()).size <= 2 && row.top - prev.bottom > h * 0.4f) break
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
