package cz.cyranix

import android.app.Service
import cz.cyranix.core.GameMenu
import cz.cyranix.core.MenuSpec
import cz.cyranix.core.MenuTracker
import cz.cyranix.core.MenuView

// Menu detection: samples screen regions, decides whether the pause or settings menu is showing,
// and hands the resulting menu view to the menu display routine.
class TranslatorService : Service() {

    // Passed to showMenuList so a newer menu pass can supersede an older one.
    @Volatile private var menuGen = 0
    // Set to force an immediate menu read.
    private var menuReadNow = false
    // Last grays of the settings watch rects, compared to spot a change behind the settings menu.
    private var menuWatch: IntArray? = null
    private var reader: StreamReader? = null
    // Rects sampled for the pause gate check.
    private val GATES: List<FloatArray> = emptyList()

    // The first PAUSE_GATE.size values are checked by the pause gate, the rest by the mission gate.
    private fun gate(g: IntArray): Boolean {
        val size = GameMenu.PAUSE_GATE.size
        // Too few grays to fill the pause slice means the gate check fails.
        if (g.size < size) return false
        val pause = g.copyOfRange(0, size)
        return GameMenu.pauseGate(pause) || GameMenu.missionGate(g.copyOfRange(size, g.size), pause)
    }

    private suspend fun menuFast(now: Long, ov: SubtitleOverlay, spec: MenuSpec, tracker: MenuTracker) {
        if (tracker.view?.kind == "pause") reader?.grayNow(GATES)?.let { tracker.gate(gate(it), now) }
        val rects = tracker.sampleRects()
        val settings = tracker.view?.kind == "settings"
        // side panel of the pause menu: only rects with at least four coordinates, and only if two or more remain
        val sideAll = tracker.view?.takeIf { it.kind == "pause" }?.side?.let(GameMenu::sideRects).orEmpty()
        val sideIdx = sideAll.indices.filter { sideAll[it].size >= 4 }
        val side = if (sideIdx.size >= 2) sideIdx.map { sideAll[it] } else emptyList()
        if (rects.isEmpty() && !settings && side.isEmpty()) {   // nothing to sample
            if (tracker.vanishing(now)) menuReadNow = true
            return
        }
        val ofs = if (settings) GameMenu.WATCH else emptyList()
        val g = reader?.sampleGray(rects + ofs + side) ?: return   // menu rects + watch rects + side rects
        var view: MenuView? = null
        if (side.isNotEmpty()) {
            // The side grays are the tail of the sample; pick indexes the filtered list and is
            // mapped back through sideIdx to a position in sideAll, or -1 when nothing is picked.
            val pick = GameMenu.selected(g.copyOfRange(g.size - side.size, g.size).toList())
            val r = tracker.side(if (pick >= 0) sideIdx[pick] else -1, now)
            view = r.view.takeIf { r.changed }   // view only when the side selection changed
        }
        if (tracker.vanishing(now)) menuReadNow = true
        if (settings) {
            // Side rects are sampled only for a pause view and watch rects only for a settings
            // view, so the tail after the menu rects holds just the watch grays.
            val w = g.copyOfRange(rects.size, g.size)
            val before = menuWatch
            if (before == null || GameMenu.watchChanged(before, w)) {
                // The first watch sample only sets a baseline; a read is forced only on a later
                // change.
                if (before != null) menuReadNow = true
                menuWatch = w
            }
        }
        if (rects.isEmpty()) {
            if (view != null) showMenuList(view, spec, ov, menuGen)
            return
        }
        val (fastView, fastChanged) = tracker.fast(g.copyOfRange(0, rects.size), now)
        var v = fastView
        if (side.isNotEmpty()) {   // keep the side selection in step with the current view
            tracker.side(tracker.view?.sideSel ?: -1, now)
        }
        // a side change supersedes the fast result
        if (view != null) v = tracker.view
        val fired = fastChanged || view != null
        if (tracker.vanishing(now)) menuReadNow = true
        // The menu is shown only when the fast pass or the side selection changed.
        if (v == null || !fired) return
        showMenuList(v, spec, ov, menuGen)
        if (settings) menuReadNow = true
    }

}
