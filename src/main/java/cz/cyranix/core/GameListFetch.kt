/*
 * Reads the server address from a report config fetched through the injected get, asks that server
 * for the game list version, and downloads and parses the list only when that version is newer
 * than current. Every outcome is returned as a Result, and only UPDATED carries the raw text and
 * the catalog. Any throwable becomes FAILED.
 */
package cz.cyranix.core

// Zjistí adresu serveru z hlášení, porovná verzi seznamu her a je-li novější,
// stáhne a zparsuje seznam. Funkce dostává stahování zvenku.
object GameListFetch {
    const val PATH_VERSION = "/v1/hry/verze"
    const val PATH_LIST = "/v1/hry/profily"

    enum class Outcome { UPDATED, CURRENT, FAILED }

    class Result(val outcome: Outcome, val text: String?, val catalog: GameCatalog?, val detail: String)

    // get: stažení s limitem velikosti (null = chyba)
    fun run(current: Int, appVersion: Int, get: (url: String, max: Int) -> String?): Result {
        return try {
            val pointer = ReportUpload.config(get("https://subtitle-host.example/hlaseni.json", ReportUpload.MAX_ANSWER))
            // A null pointer skips the version request entirely, and the version reply is capped
            // at 100 characters.
            val ver = pointer?.let { get(it.url + PATH_VERSION, 100) }
                ?.let { GameListJson.versionOf(it) }
            when {
                pointer == null -> fail("server nenastaveny")
                ver == null -> fail("verze nezjistena")
                // An equal version counts as current, e.g. server 5 and current 5 gives CURRENT
                // without downloading the list.
                ver <= current -> Result(Outcome.CURRENT, null, null, "aktualni $current")
                else -> {
                    val text = get(pointer.url + PATH_LIST, GameListJson.MAX_SIZE)
                    val parsed = text?.let { GameListJson.parse(it, appVersion) }
                    val cat = parsed?.catalog
                    when {
                        text == null || cat == null -> {
                            // The parser's problem is shown when parsing ran, otherwise the
                            // download itself returned null.
                            val why = parsed?.problem ?: "stazeni"
                            fail("seznam neplatny: $why")
                        }
                        // The catalog's own version is checked again, because it can differ from
                        // what the version endpoint reported.
                        cat.version <= current ->
                            Result(Outcome.CURRENT, null, null, "aktualni $current")
                        else -> Result(Outcome.UPDATED, text, cat, "novy ${cat.version} (${cat.games.size} her)")
                    }
                }
            }
        } catch (e: Throwable) {
            fail("chyba ${e.javaClass.simpleName}")
        }
    }

    private fun fail(detail: String) = Result(Outcome.FAILED, null, null, detail)
}
