package cz.cyranix.core

// Z proudu titulků sbírá zmíněná jména her a postav; když jeden profil
// jasně vede, vrátí ho jako odhad hry.
class GameGuess(
    games: List<GameProfile> = GameProfiles.GAMES,
    ambiguous: Set<String> = GameProfiles.AMBIGUOUS,
) {
    // zjednodušené jméno (aspoň 4 znaky) → profil; jména sdílená více profily se vyřazují
    private val owner: Map<String, GameProfile>
    // nejvyšší počet slov v jednom jméně
    private val longest: Int
    /**
     * Sets count each name once, however often it recurs.
     */
    private val seen = HashMap<String, MutableSet<String>>() // id profilu → zachycená různá jména

    init {
        val owner = HashMap<String, GameProfile?>()
        for (g in games) {
            val names = g.names + g.characters.flatMap { it.allNames }
            for (n in names.distinct()) {
                if (n in ambiguous) continue
                val k = TextLogic.simplify(n)
                if (k.length >= 4) {
                    // jméno patřící dvěma různým profilům se zneplatní
                    owner[k] = if (k in owner && owner[k]?.id != g.id) null else g
        }   }   }
        // Names marked null were shared by two profiles and are dropped here.
        this.owner = owner.filterValues { it != null }.mapValues { it.value!! }
        // Word count of the longest name, e.g. "jon snow" gives 2. With no names it falls back to
        // 1.
        longest = this.owner.keys.maxOfOrNull { it.count { c -> c == ' ' } + 1 } ?: 1
        }

    // hledá v textu všechny n-gramy slov až do délky nejdelšího jména
    @Synchronized fun onText(text: String) {
        val words = TextLogic.simplify(text).split(' ').filter { it.isNotEmpty() }
        for (i in words.indices) for (n in 1..longest) {
            // Stops the n-gram from running past the last word.
            if (i + n > words.size) break
            val ng = words.subList(i, i + n).joinToString(" ")
            owner[ng]?.let { seen.getOrPut(it.id) { HashSet() }.add(ng) }
        }
    }

    // vítěz musí mít aspoň MIN_NAMES různých jmen a víc než dvojnásobek druhého
    @Synchronized fun guess(): GameProfile? {
        val ranked = seen.entries.sortedByDescending { it.value.size }
        val best = ranked.firstOrNull() ?: return null
        if (best.value.size < MIN_NAMES) return null
        // Ties always fail. With 5 names, a runner-up with 2 (4 < 5) still passes; a runner-up
        // with 3 (6 >= 5) blocks the guess.
        if ((ranked.getOrNull(1)?.value?.size ?: 0) * 2 >= best.value.size) return null
        return GameProfiles.of(best.key)
    }

    @Synchronized fun reset() = seen.clear()

    companion object {
        // nejmenší počet různých jmen pro odhad
        const val MIN_NAMES = 3
    }
}
