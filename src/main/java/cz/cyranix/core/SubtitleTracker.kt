package cz.cyranix.core

import kotlin.math.max

/**
 * Tracks OCR readings of one subtitle band and decides what to render. The overlay prefers
 * hiding over showing wrong or flickering text: a hit is rendered as the most common of the
 * last few readings, not the last one.
 *
 * [onOcr], [regionChanged], [reset] and [confirmShown] are synchronized. [shown] and
 * [isChanging] may be read from any thread.
 */
class SubtitleTracker(
    /** Consecutive similar OCR readings required before the candidate is shown. */
    private val stableFrames: Int = 2,
    /** Consecutive empty OCR readings required before the overlay hides. */
    private val hideAfterEmpty: Int = 2,
    /**
     * When set, a candidate shows after one reading, or after two when it carries noise, is a
     * partial read of the shown text or repeats the previously shown text.
     */
    private val fastComplete: Boolean = false,
) {
    sealed class Action {
        data class Show(val text: String) : Action()
        object Hide : Action()
        object None : Action()
    }

    var shown: String = "" // written only in onOcr, confirmShown and reset
        private set

    /** True while the candidate differs from the shown text and is not waiting for verification. */
    val isChanging: Boolean
        @Synchronized get() = !shownEarly && !TextLogic.similar(candidate, shown)

    private var candidate = ""
    private var count = 0

    @Volatile
    var revision = 0L
        private set
    /**
     * Tokens are taken from revision before asynchronous work; reset and regionChanged bump it, so
     * older tokens stop matching.
     */
    fun isCurrent(token: Long) = token == revision

    /** The candidate still building up stability when it differs from the shown text; empty otherwise. */
    val pendingText: String
        get() = candidate.takeIf { it.isNotEmpty() && count < stableFrames && !TextLogic.similar(it, shown) }.orEmpty()

    /** No candidate differing from the shown subtitle is still building up stability. */
    fun isSettled(): Boolean =
        count >= max(stableFrames, hideAfterEmpty) &&
            (candidate.isEmpty() || TextLogic.similar(candidate, shown))

    /** One reading, keyed case-insensitively: how often it was seen and its least noisy spelling. */
    private class Variant(var text: String, var count: Int, var noise: Int)
    private val variants = LinkedHashMap<String, Variant>()

    /** Cell size [sig] was quantized with; a size change shifts every cell, like a crop change. */
    private var readCellPixels = 1

    /** [sig] of the last reading that kept, replaced or confirmed [shown]; null when unknown. */
    private var shownSig: IntArray? = null
    private var shownCellPixels = 1
    private var prevShown = ""

    /** [sig]/[cellPixels] of the most recent reading, made current into [shownSig] on acceptance. */
    private var readSig: IntArray? = null

    /** True while a candidate in fast mode waits for its verifying reading. */
    private var shownEarly = false

    /**
     * Feeds one OCR reading. [sig]/[cellPixels] are the quantized signature of the read image;
     * a reading of the same image as the shown text that is a subset of it changes nothing.
     */
    @Synchronized
    fun onOcr(text: String, slowDevice: Boolean = false, sig: IntArray? = null, cellPixels: Int = 1): Action {
        // Recorded before any early return, so confirmShown adopts the signature of the latest
        // reading.
        readSig = sig
        readCellPixels = cellPixels
        // Same image as the shown subtitle, read as part of it: keep what is shown.
        if (shown.isNotEmpty() && sameImageAsShown(sig, cellPixels) &&
            TextLogic.isSubsetRead(text, shown)
        ) {
            // A subset read supports the candidate only when the candidate already matches the
            // shown text.
            if (TextLogic.similar(candidate, shown)) count++
            return Action.None
        }
        // Refreshes the recorded image whenever the shown text is read again, so later subset
        // checks compare against the current frame.
        if (shown.isNotEmpty() && sig != null && TextLogic.similar(text, shown)) {
            shownSig = sig
            shownCellPixels = cellPixels
        }
        // On a slow device one empty reading is enough to hide.
        val needed = if (slowDevice) 1 else hideAfterEmpty
        // A dissimilar reading restarts both the count and the spelling history.
        if (TextLogic.similar(text, candidate)) count++ else { candidate = text; count = 1; variants.clear() }
        if (text.isNotEmpty()) {
            val noise = StableLines.noise(text)
            variants.getOrPut(text.lowercase()) { Variant(text, 0, noise) }.apply {
                count++
                if (noise < this.noise) { this.text = text; this.noise = noise }
            }
            // At most 20 distinct spellings are kept.
            if (variants.size > 20) variants.remove(variants.keys.first())
            // Most frequent spelling wins, ties go to lower noise, then longer text; e.g. two
            // noisy reads against two clean ones picks the clean one.
            candidate = variants.values.maxWith(compareBy({ it.count }, { -it.noise }, { it.text.length })).text
        }
        shownEarly = false
        if (candidate.isEmpty()) {
            // Hides only after enough empty readings, and only when something is shown.
            if (count >= needed && shown.isNotEmpty()) {
                shown = ""; prevShown = ""
                return Action.Hide
            }
            return Action.None
        }
        // In fast mode a changed candidate that carries noise, is a partial read of the shown
        // text or repeats the previously shown text still needs a verifying reading.
        val verify = fastComplete && !TextLogic.similar(candidate, shown) &&
            (StableLines.noise(candidate) > 0 ||
                shown.isNotEmpty() && TextLogic.isSubsetRead(candidate, shown) ||
                prevShown.isNotEmpty() && TextLogic.similar(candidate, prevShown))
        // Verification needs VERIFY_FRAMES; normal mode needs stableFrames unless a slow device
        // reads complete-looking text; otherwise fast mode needs one.
        val needStable = if (verify) VERIFY_FRAMES else if (!fastComplete &&
            (!slowDevice || !TextLogic.looksComplete(text))) stableFrames else 1
        shownEarly = verify && count < needStable
        if (count < needStable) return Action.None
        // shown changes only in confirmShown, so this repeats each reading until confirmed.
        if (!TextLogic.similar(candidate, shown)) return Action.Show(candidate)
        // The shown subtitle is rewritten when the majority reading now differs from it.
        if (fastComplete && !candidate.equals(shown, ignoreCase = true) &&
            (variants[candidate.lowercase()]?.count ?: 0) >= VERIFY_FRAMES &&
            (variants[candidate.lowercase()]?.count ?: 0) > (variants[shown.lowercase()]?.count ?: 0)
        ) {
            // The rewrite needs VERIFY_FRAMES readings and more readings than the shown spelling.
            return Action.Show(candidate)
        }
        return Action.None
    }

    @Synchronized
    fun confirmShown(text: String, token: Long = revision): Boolean {
        // A Show computed before reset or regionChanged is dropped.
        if (token != revision) return false
        // prevShown moves only for a different subtitle, not a respelling.
        if (!TextLogic.similar(text, shown)) prevShown = shown
        shown = text
        shownSig = readSig
        shownCellPixels = readCellPixels
        return true
    }

    /**
     * Whether [sig] matches the signature recorded for the shown text when both are divided
     * into the same cells.
     */
    private fun sameImageAsShown(sig: IntArray?, cellPixels: Int): Boolean {
        val recorded = shownSig ?: return false
        return sig != null && cellPixels == shownCellPixels &&
            !FrameSignature.changed(recorded, sig, cellPixels)
    }

    // Drops the image signatures and invalidates outstanding tokens; the text history is kept.
    @Synchronized
    fun regionChanged() {
        // Text and spelling history stay, so the shown subtitle is not hidden.
        shownSig = null
        readSig = null
        revision++
    }

    @Synchronized
    fun reset() {
        shown = ""; prevShown = ""; candidate = ""; count = 0
        variants.clear()
        shownEarly = false
        shownSig = null
        readSig = null
        revision++
    }

    private companion object {
        /** Agreeing readings needed to trust a candidate that needs verification. */
        const val VERIFY_FRAMES = 2
    }
}
