package cz.cyranix

import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration

/** Runs the main looper (its clock moving 50 ms a turn) until [what] holds; fails after 30 s. */
internal fun waitWeb(what: () -> Boolean) {
    val end = System.currentTimeMillis() + 30_000
    while (!what()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(10)
    }
}

/** The texts shown under [root]. */
internal fun shownTexts(root: View): List<String> =
    if (root is ViewGroup) (0 until root.childCount).flatMap { shownTexts(root.getChildAt(it)) }
    else listOfNotNull((root as? TextView)?.text?.toString())

/** Clicks the view under [root] that shows [label]. */
internal fun tapText(root: View, label: String) {
    fun find(v: View): View? = if (v is TextView && v.text.toString() == label) v
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
    find(root)!!.performClick()
}

/** Texts the overlay windows (the app's windows over other apps) show now. */
internal fun overlayTexts(): List<String> {
    val wm = RuntimeEnvironment.getApplication().getSystemService(WindowManager::class.java)
    fun texts(v: View): List<String> = if (!v.isShown) emptyList() else when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
    return Shadow.extract<ShadowWindowManagerImpl>(wm).views.flatMap { texts(it) }
}
