package cz.cyranix

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import cz.cyranix.core.I18n
import cz.cyranix.core.ReadFeed
import cz.cyranix.core.Segment
import cz.cyranix.core.SpeakerColors
import cz.cyranix.core.TextLogic

/**
 * Reading feed: a fullscreen list of the [ReadFeed] translations
 * (newest at the bottom, auto-scrolled while the user sits at the bottom).
 * The moon opens [BlackScreenActivity].
 */
class ReadFeedActivity : Activity() {

    private val handler = Handler(Looper.getMainLooper())

    private lateinit var ui: Ui
    private lateinit var scroll: ScrollView
    private lateinit var list: LinearLayout
    private lateinit var empty: TextView
    private lateinit var moon: TextView
    private lateinit var olderBtn: TextView
    private lateinit var olderBox: LinearLayout
    private var moonOn: Boolean? = null
    private var shownVersion = -1L

    // id → (entry shown, its row view) — so a refresh can update the one row
    // that changed in place instead of rebuilding the whole list.
    private val views = LinkedHashMap<Long, Pair<ReadFeed.Entry, TextView>>()

    private var withOriginal = false
    private var oldestId = Long.MAX_VALUE
    @Volatile private var loadingOlder = false
    private var olderDone = false

    private fun t(key: String) = I18n.t(Prefs.uiLang(this), key)

    private val tick = object : Runnable {
        // Reschedules itself every 500 ms until onPause removes it.
        override fun run() { refresh(); handler.postDelayed(this, 500L) }
    }

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        ui = Ui(this)
        val root = ui.vbox().apply { setBackgroundColor(Theme.BG) }

        val bar = ui.hbox().apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(ui.dp(16), ui.dp(10), ui.dp(12), ui.dp(10))
        }
        bar.addView(ui.text(t("rf_btn"), 18f, Theme.MUTED, bold = true),
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        moon = ui.button("☾︎") {
            // Only while the translator service is running.
            if (TranslatorService.running) {
                startActivity(Intent(this, BlackScreenActivity::class.java))
            }
        }.apply {
            textSize = 22f
            setPadding(0, 0, 0, 0)
            contentDescription = t("bs_btn")
        }
        bar.addView(moon, LinearLayout.LayoutParams(ui.dp(64), ui.dp(48)))
        root.addView(bar, ui.lp())

        list = ui.vbox().apply {
            setPadding(ui.dp(16), ui.dp(4), ui.dp(16), ui.dp(24))
        }
        empty = ui.text(t("rf_empty"), 16f, Theme.MUTED)
        olderBtn = ui.smallButton("▲ " + t("rf_older")) { loadOlder() }
        olderBox = ui.vbox()
        olderBtn.visibility = View.GONE
        // Shown above the logs; older entries load only on tap.
        list.addView(olderBtn, ui.lp(top = 4))
        list.addView(olderBox, ui.lp())
        list.addView(empty, ui.lp(top = 8))
        scroll = ScrollView(this).apply { isFillViewport = true; addView(list) }
        root.addView(scroll, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root)
    }

    override fun onResume() {
        super.onResume()
        val wo = Prefs.showOriginal(this)
        if (wo != withOriginal) {
            // "Show original" changed → rebuild the log with/without originals.
            withOriginal = wo
            // The older rows, the oldest-id cursor and the shown version are reset too;
            // shownVersion -1 forces the next tick to re-render.
            for ((_, p) in views) list.removeView(p.second)
            views.clear()
            olderBox.removeAllViews()
            oldestId = Long.MAX_VALUE
            olderDone = false
            shownVersion = -1L
        }
        handler.post(tick)
    }
    override fun onPause() { handler.removeCallbacks(tick); super.onPause() }
    override fun onDestroy() { handler.removeCallbacksAndMessages(null); super.onDestroy() }

    /**
     * Re-render only when [ReadFeed.version] moved. New rows are appended,
     * and a row whose entry changed gets its text swapped on the existing
     * view. Only when the feed was reset is the main list rebuilt.
     */
    private fun refresh() {
        val alive = TranslatorService.running
        // moonOn starts as null, so the first refresh always styles the moon.
        if (moonOn != alive) {
            moonOn = alive
            moon.isEnabled = alive
            moon.background = ui.focusBg(if (alive) Color.rgb(75, 85, 99) else Color.rgb(42, 48, 58))
            moon.setTextColor(if (alive) Color.WHITE else Color.rgb(94, 103, 114))
        }
        val v = ReadFeed.version
        if (v == shownVersion) return
        shownVersion = v

        // Keep following the newest line only if the user is already there.
        val atBottom = views.isEmpty() || (scroll.getChildAt(0)?.let { child ->
            scroll.scrollY + scroll.height >= child.height - ui.dp(48)
        } ?: true)

        // The bottom check above has to run before any rows are appended; measured afterwards, the
        // taller list would read as "not at bottom" and auto-follow would stop.
        val entries = ReadFeed.all()
        // Long.MIN_VALUE when nothing is shown, so the reset test below can never fire on an empty
        // list.
        val newestShown = views.keys.maxOrNull() ?: Long.MIN_VALUE
        // An entry below the newest shown one that isn't shown means the
        // feed was reset → rebuild the main list.
        if (entries.any { it.id < newestShown && it.id !in views }) {
            // Only the main list is cleared; rows already loaded into olderBox stay.
            for ((_, p) in views) list.removeView(p.second)
            views.clear()
        }

        for (e in entries) {
            val hit = views[e.id]
            if (hit != null) {
                // Entry replaced for this row → swap spans.
                if (hit.first !== e) {
                    hit.second.text = format(e)
                    hit.second.bidiFor(hit.second.text)
                    views[e.id] = e to hit.second
                }
            } else {
                val row = ui.text(format(e), 20f, Theme.TEXT).apply { setLineSpacing(0f, 1.1f) }
                row.bidiFor(row.text)
                list.addView(row, ui.lp(top = 14))
                views[e.id] = e to row
                // Tracks the smallest id shown; it is the cursor passed to ReadFeed.older.
                if (e.id < oldestId) oldestId = e.id
            }
        }
        // Shown only when neither the main list nor the older box has rows.
        empty.visibility = if (views.isEmpty() && olderBox.childCount == 0) View.VISIBLE else View.GONE
        // Posted so it runs after layout; list and scroll heights then include the rows just
        // added.
        scroll.post {
            updateOlderBtn()
            if (atBottom) scroll.fullScroll(View.FOCUS_DOWN)
        }
    }

    /**
     * Show the "older" button when the log is taller than the viewport,
     * while there is history left to load and something is shown.
     */
    private fun updateOlderBtn() {
        // The button's own height is left out, so showing it can't by itself create the overflow
        // that keeps it shown.
        val btnH = if (olderBtn.visibility == View.VISIBLE) olderBtn.height + ui.dp(4) else 0
        val overflow = (list.height - btnH) > scroll.height
        val want = overflow && !olderDone && (views.isNotEmpty() || olderBox.childCount > 0)
        if (want == (olderBtn.visibility == View.VISIBLE)) return
        olderBtn.visibility = if (want) View.VISIBLE else View.GONE
        // Scrolls down by the button's height so the rows on screen don't jump when the button
        // appears above them.
        if (want) olderBtn.post { scroll.scrollBy(0, olderBtn.height + ui.dp(4)) }
    }

    /**
     * Fetch entries older than the oldest shown one off the UI thread and
     * insert them above the log, keeping the viewport in place.
     */
    private fun loadOlder() {
        // Stops a second tap from starting another fetch while one is running; the flag is cleared
        // on the UI thread.
        if (loadingOlder) return
        loadingOlder = true
        // Captured on the UI thread before the worker starts, so the worker never reads oldestId
        // while it is changing.
        val before = oldestId
        Thread({
            val older = ReadFeed.older(before)
            runOnUiThread {
                loadingOlder = false
                // loadingOlder is cleared first, so the flag is reset even when the result is
                // dropped.
                if (isFinishing) return@runOnUiThread
                if (older.isEmpty()) {
                    olderDone = true
                    olderBtn.visibility = View.GONE
                } else {
                    // Height before the insert; e.g. 2000 before and 2600 after scrolls by 600,
                    // keeping the same row under the user's eye.
                    val hBefore = list.height
                    // older[] is oldest→newest; insert as [0..n) above the
                    // existing older rows, so the result reads oldest→newest.
                    for (e in older.asReversed()) {
                        val row = ui.text(format(e), 20f, Theme.TEXT).apply { setLineSpacing(0f, 1.1f) }
                        row.bidiFor(row.text)
                        olderBox.addView(row, 0, ui.lp(top = 14))
                    }
                    // With oldest→newest order, first() is the new lower bound for the next fetch.
                    oldestId = older.first().id
                    // A short page means we reached the absolute start.
                    if (older.size < ReadFeed.MAX) { olderDone = true; olderBtn.visibility = View.GONE }
                    empty.visibility = View.GONE
                    // Pin the viewport to what the user was reading.
                    list.post { scroll.scrollBy(0, list.height - hBefore) }
                }
            }
        }, "tp-readfeed-older").apply { isDaemon = true; start() }
    }

    /** Bold speaker labels in their colours; chosen candidates shown as "• …";
     *  the original (when "show original" is on) last, greyed and smaller. */
    private fun format(e: ReadFeed.Entry): CharSequence {
        val sb = SpannableStringBuilder()
        e.segments.forEachIndexed { i, seg ->
            if (i > 0) sb.append('\n')
            val start = sb.length
            if (seg.choice) {
                sb.append("• ")
                sb.setSpan(ForegroundColorSpan(SpeakerColors.PALETTE[0]), start, sb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            } else if (seg.speaker != null) {
                sb.append(seg.speaker).append(": ")
                // A speaker with no colour entry gets a plain, unbolded label.
                e.colors[seg.speaker]?.let { c ->
                    sb.setSpan(ForegroundColorSpan(c), start, sb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    sb.setSpan(StyleSpan(Typeface.BOLD), start, sb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
            sb.append(seg.body)
        }
        if (withOriginal && e.original.isNotBlank()) {
            // Start of the original block; everything after it gets the grey, smaller style.
            val os = sb.length
            // Prompts are left out of the original.
            val segs = TextLogic.markPrompt(TextLogic.segments(e.original))
                .filter { !it.prompt }
            segs.forEach { seg ->
                sb.append('\n')
                seg.speaker?.let { sb.append(TextLogic.normalizeName(it)).append(": ") }
                sb.append(seg.body)
            }
            // If every original segment was a prompt, nothing was appended and no span is set.
            if (sb.length > os) {
                sb.setSpan(ForegroundColorSpan(ORIGINAL), os, sb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                sb.setSpan(RelativeSizeSpan(0.7f), os, sb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        return sb
    }

    private companion object {
        val ORIGINAL = Color.rgb(168, 176, 184)
    }
}
