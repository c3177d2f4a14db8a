package cz.cyranix.core

/**
 * Sledování nastavení odesílaného na server.
 *
 * Drží poslední potvrzený stav a odesílá JEN změny proti němu.
 * pending() i confirm() jedou v synchronized bloku.
 */
class RemoteSync(initial: Map<String, *>) {

    /** Poslední potvrzený slovník. */
    private var sent: Map<String, Any> = LinkedHashMap(RemoteSetup.filter(initial))

    /** Co je potřeba odeslat: jen odchylky [current] proti potvrzenému stavu. */
    @Synchronized
    fun pending(current: Map<String, *>): Map<String, Any> =
        RemoteSetup.diff(sent, current)

    /**
     * Zapíše přijaté [changes] do potvrzeného stavu; hodnota null klíč odebere.
     */
    @Synchronized
    fun confirm(changes: Map<String, Any?>) {
        // The changes go into a copy that replaces sent at the end, so the earlier map is never
        // modified in place.
        val next = LinkedHashMap(sent)
        for ((k, v) in changes) {
            if (v == null) next.remove(k) else next[k] = v
        }
        sent = next
    }

    /** Kopie aktuálně potvrzeného stavu. */
    @Synchronized
    fun confirmed(): Map<String, Any> = LinkedHashMap(sent)

    enum class Reply { OK, VERSION, BAD, REJECTED, UNREACHABLE }

    companion object {
        /** Prodleva před odesláním (ms). */
        const val DEBOUNCE_MS = 400L

        /** Interval opakování (ms). */
        const val RETRY_MS = 10_000L

        /** Klasifikace odpovědi serveru. [body] = null → server nebyl dosažen. */
        fun reply(status: Int, body: String?): Reply {
            // Null is checked before status, so an unreached server is UNREACHABLE whatever the
            // status. Any non-200 is BAD, even with an "OK" body, and unknown text is BAD.
            if (body == null) return Reply.UNREACHABLE
            if (status != 200) return Reply.BAD
            return when (body.trim()) {
                "OK" -> Reply.OK
                "VERZE" -> Reply.VERSION
                "REJECTED" -> Reply.REJECTED
                else -> Reply.BAD
            }
        }

        /** Hodnoty snímku doplněné o typ zařízení ANDROID, s vypnutým
            odesíláním na TV i čtecím zařízením. */
        fun localValues(s: RemoteSetup.Snapshot): Map<String, Any> {
            // This copy leaves s.values untouched, and the three keys below always override the
            // snapshot.
            val v = LinkedHashMap(s.values)
            v["tv_type"] = TvType.ANDROID.key  // tahle appka je zařízení ANDROID
            v["tv_send"] = false
            v["reader_device"] = false
            return v
        }

        /** Jméno pro server: nejdřív ze snímku, při prázdném z odkazu,
            a teprve pak pevné „Android TV"; nejvýše 60 znaků. */
        fun tvName(fromLink: String, fromSnapshot: String): String {
            // A whitespace-only snapshot name falls back to the link, and the 60-character limit
            // applies after trimming.
            val chosen = fromSnapshot.trim().ifEmpty { fromLink.trim() }
            return chosen.ifEmpty { "Android TV" }.take(60)
        }

    }
}
