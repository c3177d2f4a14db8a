package cz.cyranix.core

/**
 * LG scan — multi-round vote.
 *
 * Every scan round feeds here, and current() reports the best candidate found so far.
 *
 * Policy:
 *   - ip: seen [need]×, unique top vote -> accepted
 *   - pass: same
 *   - a tie -> null
 */
class LgScanVote(private val need: Int = 2) {
    private val ips = HashMap<String, Int>()
    private val passes = HashMap<String, Int>()
    private val passInfo = HashMap<String, Pair<Boolean, Boolean>>() // fixed, unsure

    /**
     * Each round can add one ip vote and one pass vote; a null field adds no vote.
     */
    fun add(r: LgScanResult) {
        r.ip?.let { ips[it] = (ips[it] ?: 0) + 1 }
        r.pass?.let {
            passes[it] = (passes[it] ?: 0) + 1
            // Flags are overwritten, so they come from the latest round that read this pass.
            passInfo[it] = r.passFixed to r.passUnsure
        }
    }

    /** Best top winner, or null on a tie / not enough rounds. */
    private fun best(m: Map<String, Int>): String? {
        var top: Map.Entry<String, Int>? = null
        for (e in m) if (top == null || top.value < e.value) top = e
        val t = top ?: return null
        if (t.value < need) return null
        // This count includes the top entry itself, so a value above 1 means another candidate
        // shares it. For example, {a:3, b:3} gives null even with need = 2.
        val tie = m.values.count { it == t.value }
        return if (tie > 1) null else t.key
    }

    fun current(): LgScanResult {
        val pass = best(passes)
        val info = pass?.let { passInfo[it] }
        return LgScanResult(
            ip = best(ips),
            pass = pass,
            passFixed = info?.first ?: false,
            passUnsure = info?.second ?: false,
        )
    }

    fun clear() { ips.clear(); passes.clear(); passInfo.clear() }
}
