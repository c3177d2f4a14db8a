package cz.cyranix.core

import kotlin.text.Regex

/**
 * Čištění textu před odesláním.
 *
 * Nejdřív se vymaskují konkrétní tajné hodnoty (hesla, tokeny, kódy…),
 * pak vzorce (JWT, klíče, UUID, dlouhá hex/base64/číselná ID).
 */
object Redact {

    /**
     * None of these characters fall in the classes used by MS_TOKEN, HEX, LONG_NUM, B64 or TOKEN,
     * so those later patterns never match a spot that is already masked.
     */
    const val MASK = "•••"

    // "code=…", "accountId: …", "token …" apod. — klíč (i s uvozovkami)
    // přímo přilepený k =/:, nebo oddělený jen mezerou od hodnoty.
    private val NAMED = Regex(
        "(?i)\\b(code|token|access_token|refresh_token|npsso|account_?id|" +
            "accountid|psn_?id|pin|passphrase|password|passwd|heslo|secret|" +
            "regist_?key|rp_?key|morning|authorization|bearer|credential|auth_?key|" +
            "deepl-auth-key|gs_?token|user_?token|device_?code|user_?code|" +
            "rps_?ticket)(\"?\\s*[=:]\\s*\"?|\\s+)([^\\s,;&|)\"]+)"
    )

    // Microsoft tokeny — JWT access token (eyJ…), refresh (Ew…) i kratší (M.…).
    private val MS_TOKEN = Regex(
        "(?<![A-Za-z0-9])(eyJ[A-Za-z0-9_\\-]{10,}(\\.[A-Za-z0-9_\\-]+)*|" +
            "Ew[A-Z][A-Za-z0-9+/=_\\-]{20,}|M\\.[A-Za-z0-9_.!*$\\-]{20,})"
    )

    // DeepL auth klíč (UUID, případně s :fx) a obecný klíč s příponou :fx.
    private val DEEPL = Regex(
        "(?i)\\b[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}(:fx)?\\b" +
            "|[A-Za-z0-9-]{16,}:fx\\b"
    )

    // Dlouhá hex ID (hash, certifikátový otisk…).
    private val HEX = Regex("\\b[0-9a-fA-F]{16,}\\b")

    // Dlouhá číselná ID (účet/zařízení). 15+ číslic nebere běžná krátká čísla
    // (porty, roky, časovače…).
    private val LONG_NUM = Regex("\\b\\d{15,}\\b")

    // Dlouhý base64 blob (klíče, hashe).
    private val B64 = Regex("(?<![A-Za-z0-9+/])[A-Za-z0-9+/]{8,}={1,2}")

    // Obecný dlouhý token ze znaků a-zA-Z0-9_ (podtržítka B64 ani HEX netrefí).
    // Schválně přísný: 24+ znaků a ZÁROVEŇ číslice i písmeno, takže čisté slovo
    // ani přirozený text nezasáhne.
    private val TOKEN = Regex(
        "(?<![A-Za-z0-9_])(?=[A-Za-z0-9_]*\\d)(?=[A-Za-z0-9_]*[A-Za-z])" +
            "[A-Za-z0-9_]{24,}(?![A-Za-z0-9_])"
    )

    /**
     * Vyčistí [text]. [secrets] jsou konkrétní hodnoty, které se vymaskují dřív
     * než obecné vzorce — tím odolnost neleží jen na hádání formátu.
     */
    fun clean(text: String, secrets: Collection<String> = emptyList()): String {
        var t = text
        // 1) konkrétní známá tajemství (nejdelší první, ať se nepřebijí kratší)
        for (s in secrets.asSequence().map { it.trim() }.filter { it.length >= 4 }
            .sortedByDescending { it.length }) {
            // Secrets shorter than 4 characters after trimming are skipped. Going longest first
            // replaces a secret that contains a shorter one in full, with no leftover fragment.
            t = t.replace(s, MASK, ignoreCase = true)
        }
        // 2) vzorce
        t = DEEPL.replace(t, MASK)
        t = NAMED.replace(t) { m ->
            val value = m.groupValues[3]
            // A separator made only of whitespace counts as no separator.
            val hasSep = m.groupValues[2].isNotBlank()
            // bez oddělovače (NAMED dovolil i jen mezeru) nemaskuj běžné krátké
            // slovo z věty — reálné hodnoty jsou delší nebo smíšené se znaky.
            if (value.all(Character::isLetter) && value.length < 12 && !hasSep) {
                // For example, "enter code below" stays as is, while "code: abc" becomes "code:
                // •••".
                m.value
            } else {
                // The key and separator are kept, and only the value is masked.
                m.groupValues[1] + m.groupValues[2] + MASK
            }
        }
        t = MS_TOKEN.replace(t, MASK)
        t = HEX.replace(t, MASK)
        t = LONG_NUM.replace(t, MASK)  // číselná ID, před B64
        t = B64.replace(t, MASK)
        t = TOKEN.replace(t, MASK)     // obecné dlouhé podtržítkové tokeny (na konec)
        return t
    }
}
