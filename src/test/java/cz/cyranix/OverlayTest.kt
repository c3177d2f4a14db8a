package cz.cyranix

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.os.SystemClock
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import cz.cyranix.core.DemoGame
import cz.cyranix.core.GameCatalog
import cz.cyranix.core.GameProfile
import cz.cyranix.core.GameProfiles
import cz.cyranix.core.SpeakerColors
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration

/** What the overlay windows show while TranslatorService runs: speaker colours, objective, menu description, quick look. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OverlayTest {
    private val app = RuntimeEnvironment.getApplication()
    private var ctl: ServiceController<TranslatorService>? = null

    /** The service in demo mode, as MainActivity's "try the demo" starts it; [card] = the test card in front. */
    private fun startDemo(card: Boolean): TranslatorService {
        ShadowSettings.setCanDrawOverlays(true)
        UiState.testCard = false
        ctl = Robolectric.buildService(TranslatorService::class.java, Intent("cz.cyranix.START_DEMO")).create().startCommand(0, 1)
        if (card) Robolectric.buildActivity(TestCardActivity::class.java).setup()
        return ctl!!.get()
    }

    @After
    fun stop() {
        QuickLook.close()
        GameProfiles.use(null)
        ctl?.destroy()
        UiState.testCard = false
    }

    /** Shown text views of the overlay windows. */
    private fun shownViews(): List<TextView> {
        fun all(v: View): List<TextView> = if (!v.isShown) emptyList() else when (v) {
            is TextView -> listOf(v)
            is ViewGroup -> (0 until v.childCount).flatMap { all(v.getChildAt(it)) }
            else -> emptyList()
        }
        return Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views.flatMap { all(it) }
    }

    /** Lets the app run (its clock at real time) until [done] or [ms] of real time. */
    private fun until(ms: Long, done: () -> Boolean) = runOn(null, ms) { done().takeIf { it } } == true

    /**
     * Lets the app run until [done] gives a value or [ms] of real time pass; the demo is is moved to its line [line] and held there, so the OCR stand-in
     * (slow on a busy machine) reads it however long it takes.
     */
    private fun <T> runOn(line: Int?, ms: Long, done: () -> T?): T? {
        val end = System.currentTimeMillis() + ms
        val looper = shadowOf(Looper.getMainLooper())
        while (System.currentTimeMillis() < end) {
            done()?.let { return it }
            Thread.sleep(100)
            var step = 100L
            if (line != null) {
                val from = DemoGame.lines.take(line).sumOf { if (it.isEmpty()) DemoGame.GAP_MS else DemoGame.SHOWN_MS }
                val t = Math.floorMod(SystemClock.uptimeMillis() - DemoFeeder.epoch, DemoGame.cycleMs)
                step = if (DemoGame.indexAt(t) != line) Math.floorMod(from - t, DemoGame.cycleMs) + 200
                       else minOf(step, maxOf(0L, from + DemoGame.SHOWN_MS - 500 - t))
            }
            looper.idleFor(Duration.ofMillis(step))
        }
        return done()
    }

    /** The speaker of a shown subtitle line "Name: [cs] …" and the colour spans over the line. */
    private fun speakerLine(): Pair<String, List<Pair<IntRange, Int>>>? {
        val t = shownViews().firstOrNull { Regex("^[^:\\n]+: \\[cs] ").containsMatchIn(it.text) }?.text ?: return null
        val spans = (t as? Spanned)?.let { sp -> sp.getSpans(0, sp.length, ForegroundColorSpan::class.java)
            .map { sp.getSpanStart(it) until sp.getSpanEnd(it) to it.foregroundColor } }
        return t.toString().substringBefore(": ") to spans.orEmpty()
    }

    @Test
    fun demoSubtitleShowsTheSpeakerInItsColour() {
        startDemo(card = true)
        // The first speaker of the overlay gets the first colour the profile leaves free, over the name only.
        val (first, spans) = runOn(0, 120_000) { speakerLine() }!!
        val colors = SpeakerColors(GameProfiles.of(Prefs.gameId(app)).colorsByKey)
        assertEquals(listOf(first.indices to colors.colorOf(first)), spans)
        // The next speaker gets a colour of its own.
        val (second, spans2) = runOn(2, 120_000) { speakerLine()?.takeIf { it.first != first } }!!
        assertEquals(listOf(second.indices to colors.colorOf(second)), spans2)
        assertNotEquals(spans[0].second, spans2[0].second)
    }

    @Test
    fun demoImperativeLineShowsAndHidesTheObjective() {
        // Game options (the objective among them) belong to a game, never to "all games": a game from the list.
        GameProfiles.use(GameCatalog(listOf(GameProfile("western", "Western", emptyList())), emptyList(), 1))
        Prefs.setGameId(app, "western")
        Prefs.setObjectiveOn(app, true)
        startDemo(card = true)
        // "Get on your horse, we ride at dawn." goes to the objective (a text of its own in the overlay, not the bar).
        fun objective() = shownViews().firstOrNull { it.parent === it.rootView && it.text.contains("horse") }
        assertTrue(runOn(DemoGame.lines.indexOf("Get on your horse, we ride at dawn."), 120_000) { objective() } != null)
        assertTrue(shownViews().none { it.parent !== it.rootView && it.text.contains("horse") })
        // It hides when the game's line goes.
        assertTrue(until(30_000) { objective() == null })
    }

    @Test
    fun withNoGameTheImperativeLineShowsInTheBarShadedAsSet() {
        Prefs.setOpacity(app, 70)
        startDemo(card = true)
        // No game chosen, so no objective: "Get on your horse, we ride at dawn." is a subtitle like any other.
        val line = runOn(DemoGame.lines.indexOf("Get on your horse, we ride at dawn."), 120_000) {
            shownViews().firstOrNull { it.text.startsWith("[cs] ") && it.text.contains("horse") } }!!
        // The bar behind it is shaded as "Bar opacity" says.
        assertEquals(Color.argb(70 * 255 / 100, 0, 0, 0), ((line.parent as View).background as GradientDrawable).color!!.defaultColor)
    }

    @Test
    fun menuDescriptionShowsAndHides() {
        // The menu path needs a game's menu on screen, which the demo never draws: the description is
        // drawn through the service's overlay as checkMenu draws it.
        val ov = startDemo(card = false).overlay!!
        ov.showMenuDesc("NASTAVENÍ", "[cs] Brightness of the picture", floatArrayOf(0.6f, 0.3f, 0.95f, 0.4f), 0.03f,
            titleBox = floatArrayOf(0.6f, 0.2f, 0.95f, 0.25f), opts = listOf("Nízký", "Vysoký"),
            optsBox = floatArrayOf(0.1f, 0.3f, 0.4f, 0.4f))
        val want = listOf("NASTAVENÍ", "[cs] Brightness of the picture", "Nízký", "Vysoký")
        assertTrue(until(2_000) { shownViews().map { it.text.toString() }.containsAll(want) })
        // With no title line size given, the title's size comes from its own box and fits it.
        val title = shownViews().first { it.text.toString() == "NASTAVENÍ" }
        assertTrue(title.textSize < title.minHeight)
        ov.hideMenuDesc()
        assertTrue(until(2_000) { shownViews().none { it.text.toString() in want } })
    }

    @Test
    fun quickLookKeyChangesTheFontSize() {
        Prefs.setQuickKey(app, KeyEvent.KEYCODE_PROG_RED)
        startDemo(card = false)
        until(1_000) { false }   // the first loop tick hides the overlay: no test card in front
        // The system hands filtered keys to the accessibility service's onKeyEvent (protected).
        val a11y = Robolectric.buildService(TitulkyAccessibility::class.java).create().get()
        val onKey = TitulkyAccessibility::class.java.getDeclaredMethod("onKeyEvent", KeyEvent::class.java).apply { isAccessible = true }
        fun press(code: Int) = listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).all { onKey.invoke(a11y, KeyEvent(it, code)) == true }
        val sample = app.tx("qk_sample")
        fun sampleSize() = shownViews().firstOrNull { it.text.toString() == sample }?.textSize

        // The quick key opens the menu with the sample subtitle at the set size.
        assertTrue(press(KeyEvent.KEYCODE_PROG_RED))
        assertTrue(QuickLook.open)
        val before = runOn(null, 2_000) { sampleSize() }!!
        // ▼ to the font size row, ▶ one size up: the sample is redrawn larger.
        assertTrue(press(KeyEvent.KEYCODE_DPAD_DOWN) && press(KeyEvent.KEYCODE_DPAD_RIGHT))
        val after = runOn(null, 2_000) { sampleSize()?.takeIf { it != before } }!!
        assertEquals(16, Prefs.textSize(app))
        assertEquals(16f / 14f, after / before, 0.01f)
        // Back closes the menu and the sample.
        assertTrue(press(KeyEvent.KEYCODE_BACK))
        assertTrue(until(2_000) { sampleSize() == null && !QuickLook.open })
    }
}
