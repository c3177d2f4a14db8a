/*
 * Starts the DeepL fetch, waits up to 2.5 seconds, and merges any returned texts into the offline
 * segments. Under the service's show lock it then decides whether this result is still wanted
 * before calling show. Timing, swap outcome and a cause line are recorded afterwards.
 */
package cz.cyranix

import android.os.SystemClock
import cz.cyranix.core.Deepl
import cz.cyranix.core.Segment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Waits briefly for the DeepL translation and shows it, falling back to the offline segments.
 */
internal suspend fun CoroutineScope.showDeeplResult(offline: List<Segment>, job: DeeplTranslator.Job, service: TranslatorService, seq: Long, token: Long, overlay: SubtitleOverlay, show: (List<Segment>) -> Unit) {
    val t0 = SystemClock.uptimeMillis()
    val fetchDeferred = async { DeeplTranslator.fetch(job) }
    // On timeout, fetched is null and the offline segments are used.
    val fetched = withTimeoutOrNull(2500L) { fetchDeferred.await() }
    val texts = fetched?.texts
    val merged = if (texts != null) DeeplTranslator.merge(offline, job, texts) else offline
    // Only show if nothing newer was hidden or shown and the overlay is still the same one.
    val swapped = synchronized(service.showLock) {
        // With a minimum show time, any seq newer than the last presented one passes; otherwise
        // the token must be current and seq must match the latest showSeq.
        val ok = seq > service.hiddenSeq &&
            (if (service.showQueue.minMs > 0L) seq > service.presentedSeq
             else service.tracker.isCurrent(token) && seq == service.showSeq) &&
            service.overlay === overlay
        if (ok) show(merged)
        ok
    }
    // A timeout has no fetched.ms, so the elapsed time since t0 is used, about 2500 ms.
    val ms = fetched?.ms ?: (SystemClock.uptimeMillis() - t0)
    // Rejections are checked before outcomes, so a hidden or stale result is never reported as
    // deepl.
    val cause = when {
        !swapped && seq <= service.hiddenSeq -> "hidden"
        !swapped -> "stale"
        texts != null -> "deepl"
        fetched == null -> "timeout-offline"
        else -> "error-${fetched.problem?.name?.lowercase()}-offline"
    }
    DeeplTranslator.stats.answer(ms, if (!swapped) Deepl.Swap.STALE else if (texts != null) Deepl.Swap.YES else Deepl.Swap.LATE, fetched?.chars ?: 0)
    service.tp(Deepl.logLine(ms, cause, fetched?.chars ?: 0))
}
