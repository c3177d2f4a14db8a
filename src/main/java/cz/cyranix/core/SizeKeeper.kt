package cz.cyranix.core

/**
 * Držák velikosti textu: vrací medián posledních nejvýš devíti změřených velikostí. Jednotlivá
 * odchylka o víc než [JUMP] od držené velikosti se ignoruje; dvě podobné odchylky po sobě se
 * přijmou jako nová velikost.
 */
class SizeKeeper {
    private val recent = ArrayList<Int>()
    private var odd = 0
    private var oddCount = 0

    /** Vezme změřenou velikost, vrátí velikost k nastavení držáku. */
    fun next(measured: Int): Int {
        // Non-positive readings are ignored; before any reading has been accepted this returns 0.
        if (measured <= 0) return current()
        val cur = current()
        // The first reading is always accepted. With a held size of 20, readings outside 14..26
        // count as jumps.
        if (cur > 0 && Math.abs(measured - cur) > cur * JUMP) {
            // Odchylka: dvě podobné po sobě znamenají trvalou změnu velikosti, tak ji přijmi;
            // jinak je to okamžitý výkyv — drž předešlou velikost.
            if (oddCount > 0 && Math.abs(measured - odd) <= odd * JUMP) {
                // History restarts from the two jump readings. With two entries, the median picks
                // the larger one.
                recent.clear(); recent.add(odd); recent.add(measured)
                oddCount = 0
            } else {
                odd = measured; oddCount = 1
            }
            return current()
        }
        oddCount = 0
        recent.add(measured)
        if (recent.size > 9) recent.removeAt(0)
        return current()
    }

    /**
     * For an even count, the upper of the two middle values is returned.
     */
    private fun current(): Int = if (recent.isEmpty()) 0 else recent.sorted()[recent.size / 2]

    companion object {
        private const val JUMP = 0.30f
    }
}
