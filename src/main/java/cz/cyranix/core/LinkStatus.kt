package cz.cyranix.core

/**
 * Stav propojení konektoru - odpověď na otázku uživatele: „je připojen k PS
 * a dostává odtud obrázky?".
 *
 * Stav se počítá z:
 *  • zda služba běží,
 *  • stavu spojení s konzolí ([Ps5.Link]),
 *  • zda po připojení dorazil obrázek z konzole a jak je starý.
 *
 * Jen čistá rozhodovací logika bez Android API.
 */
object LinkStatus {

    /** Jak dlouho po připojení, bez obrázku, se ještě čeká na první snímek. */
    const val FIRST_IMAGE_MS = 10_000L

    /** Bez nového snímku déle než tohle = konektor „uvázl" (běží, ale nic nepřibývá). */
    const val STALL_MS = 5_000L

    enum class Stage {
        /** Služba neběží. */
        OFF,

        /** Pozastaveno. */
        PAUSED,

        /** Demo režim. */
        DEMO,

        /** Zakládá se spojení. */
        CONNECTING,

        /** Čeká se na další pokus o spojení. */
        RETRYING,

        /** Spojení selhalo. */
        FAILED,

        /** Připojeno, ale od připojení ještě nepřišel žádný obrázek. */
        WAIT_IMAGE,

        /** Připojeno, ale konzole obrázky neposílá dlouho. */
        NO_IMAGE,

        /** Konzole aktivně posílá obrázek. */
        IMAGE,

        /** Doposud chodily snímky, teď ne. */
        STALLED,
    }

    data class Status(
        val stage: Stage,
        /** Služba běží. */
        val service: Boolean,
        /** Konzole je připojena. */
        val console: Boolean,
        /** Od připojení skutečně dorází obrázek (signál z konzole). */
        val image: Boolean,
        /** Stáří posledního snímku (ms), null = žádný ještě nepřišel. */
        val frameAgeMs: Long?,
        /** Jak dlouho (ms) nepřichází obrázek (jen pro NO_IMAGE a STALLED). */
        val noImageMs: Long,
    ) {
        /** Stav, který se má ukázat jako varování. */
        val warning: Boolean get() = stage == Stage.NO_IMAGE || stage == Stage.STALLED || stage == Stage.FAILED
    }

    fun evaluate(
        now: Long,
        running: Boolean,
        paused: Boolean,
        demo: Boolean,
        link: Ps5.Link,
        connectedAt: Long,
        lastFrameAt: Long,
    ): Status {
        // Checked before paused and demo, so a stopped service is always OFF whatever the other
        // flags say.
        if (!running) return Status(Stage.OFF, false, false, false, null, 0)
        val console = link == Ps5.Link.CONNECTED
        if (paused) return Status(Stage.PAUSED, true, console, false, null, 0)
        if (demo) {
            // A clock step backwards makes a negative age, which is clamped to 0.
            val age = if (lastFrameAt > 0) (now - lastFrameAt).coerceAtLeast(0) else null
            // Demo never reports a console. The image counts as live under the same STALL_MS rule
            // as a real link.
            return Status(Stage.DEMO, true, false, age != null && age <= STALL_MS, age, 0)
        }
        return when (link) {
            Ps5.Link.OFF, Ps5.Link.CONNECTING ->
                Status(Stage.CONNECTING, true, false, false, null, 0)
            Ps5.Link.WAITING ->
                Status(Stage.RETRYING, true, false, false, null, 0)
            Ps5.Link.FAILED ->
                Status(Stage.FAILED, true, false, false, null, 0)
            Ps5.Link.CONNECTED -> {
                // Time since the connection was made. A connectedAt of 0 gives 0 here, so such a
                // link stays in WAIT_IMAGE and never reaches NO_IMAGE.
                val connectedFor = if (connectedAt > 0) (now - connectedAt).coerceAtLeast(0) else 0L
                // Obrázek se počítá, jen pokud dorazil po připojení;
                // snímek z předchozího spojení se nepočítá.
                if (lastFrameAt > 0 && lastFrameAt >= connectedAt) {
                    val age = (now - lastFrameAt).coerceAtLeast(0)
                    // Only an age strictly over STALL_MS stalls: 5000 ms is still IMAGE, 5001 ms
                    // is STALLED with noImageMs = 5001.
                    if (age > STALL_MS) Status(Stage.STALLED, true, true, false, age, age)
                    else Status(Stage.IMAGE, true, true, true, age, 0)
                } else if (connectedFor >= FIRST_IMAGE_MS) {
                    // Reached only when no frame has arrived since connecting. Connected 12 000 ms
                    // ago gives noImageMs 12 000, shown as "12".
                    Status(Stage.NO_IMAGE, true, true, false, null, connectedFor)
                } else {
                    Status(Stage.WAIT_IMAGE, true, true, false, null, 0)
                }
            }
        }
    }

    /**
     * Truncates: 5999 ms shows as "5".
     */
    private fun secs(ms: Long): String = (ms / 1000).toString()

    /** Text stavu podle klíče `ls_*` pro danou konzoli. */
    fun line(lang: Lang, s: Status, console: Console = Console.PLAYSTATION): String {
        // The key comes from the enum name, e.g. NO_IMAGE gives "ls_no_image". Renaming a stage
        // changes its text key.
        val key = "ls_" + s.stage.name.lowercase()
        return I18n.t(lang, console.key(key)).replace("%d", secs(s.noImageMs))
    }

    private fun mark(ok: Boolean) = if (ok) "✔ " else "✘ "

    /**
     * Z čeho se [line] skládá, po řádcích - aby uživatel viděl hned,
     * co konkrétně chybí.
     */
    fun details(lang: Lang, s: Status, console: Console = Console.PLAYSTATION): List<String> {
        val age = s.frameAgeMs
        val img = when {
            s.image -> I18n.t(lang, "lv_img_on").replace("%d", secs(age ?: 0))
            age != null -> I18n.t(lang, "lv_img_off").replace("%d", secs(age))
            else -> I18n.t(lang, "lv_img_none")
        }
        return listOf(
            mark(s.service) + I18n.t(lang, if (s.service) "lv_svc_on" else "ls_off"),
            mark(s.console) + I18n.t(lang, console.key(if (s.console) "lv_con_on" else "lv_con_off")),
            mark(s.image) + img,
        )
    }
}
