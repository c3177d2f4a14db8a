package cz.cyranix.core

/**
 * Cumulative statistics of DeepL requests: answers by outcome, cache hits, failures,
 * average time and characters sent.
 */
class DeeplStats {
    var requests = 0      // answered requests
        private set
    var improved = 0      // Deepl.Swap.YES
        private set
    var late = 0          // Deepl.Swap.LATE
        private set
    var same = 0          // Deepl.Swap.SAME
        private set
    var stale = 0         // Deepl.Swap.STALE
        private set
    var failed = 0        // failed requests
        private set
    var cached = 0        // answered from cache, without a request to DeepL
        private set
    var chars = 0L        // characters sent to DeepL, failed requests included
        private set
    var msSum = 0L        // summed answer time of all answered requests
        private set

    /** Average DeepL latency over the answered requests. */
    val avgMs: Long @Synchronized get() = if (requests == 0) 0 else msSum / requests

    @Synchronized
    fun answer(ms: Long, swap: Deepl.Swap, sentChars: Int) {
        // requests and msSum move together for avgMs; answers of 100, 200 and 400 ms give 700 / 3
        // = 233 with integer division.
        requests++
        msSum += ms
        chars += sentChars
        when (swap) {
            Deepl.Swap.YES -> improved++
            Deepl.Swap.LATE -> late++
            Deepl.Swap.SAME -> same++
            Deepl.Swap.STALE -> stale++
        }
    }

    /**
     * Cache hits touch neither requests nor msSum, so they do not pull avgMs down.
     */
    @Synchronized
    fun fromCache() { cached++ }

    @Synchronized
    fun failure(sentChars: Int) {
        // Failures do not count as requests, so their time never enters avgMs.
        failed++
        chars += sentChars   // characters of a failed request are counted too
    }
}
