package cz.cyranix.core

import org.junit.Assert.assertEquals
import org.junit.Test

class NaturalTest {
    @Test fun czechPoliteFormsBecomeInformal() {
        // after a preposition the full forms; a plural adjective only beside "buďte" or "jste"
        assertEquals("Čekal jsem na tebe. Mluvili o tobě.",
            Natural.fix(Lang.CS, "I waited for you. They talked about you.", "Čekal jsem na vás. Mluvili o vás."))
        assertEquals("Buď opatrný, jsou šílení.",
            Natural.fix(Lang.CS, "Be careful, they are crazy.", "Buďte opatrní, jsou šílení."))
    }
}
