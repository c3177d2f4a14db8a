package cz.cyranix

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * The README's start command, not a test: runs the app under Robolectric as Android would (the
 * Application from the manifest, then the launcher activity), prints the screen's texts, saves a
 * screenshot and takes the steps given in -Dsteps, separated by ';':
 * `tap:TEXT` (clicks the view showing TEXT), `type:TEXT` (into the focused or first field),
 * `back`, `wait:SECONDS`. The outside services answer from the stand-ins on loopback
 * (standin.StandIns), and the user has allowed the app to draw over other apps.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun run() {
        standin.StandIns.startAll(); H264Host.register()
        org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true)
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        System.getProperty("selftest")?.let { app.startService(android.content.Intent(app, TranslatorService::class.java).putExtra("selftest", it)) }
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // The task's activities, the newest last; a finished one returns to the one below it.
        val task = ArrayDeque(listOf(Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup()))
        var activity: Activity = task.last().get()
        val steps = System.getProperty("steps").orEmpty().split(';').map { it.trim() }.filter { it.isNotEmpty() }
        show(activity, "start")
        for ((i, step) in steps.withIndex()) {
            val (verb, arg) = step.substringBefore(':') to step.substringAfter(':', "")
            val root = activity.window.decorView
            when (verb) {
                "tap" -> views(root).firstOrNull { (it as? TextView)?.text?.toString()?.contains(arg, true) == true && it.isShown }
                    ?.let { v -> generateSequence(v) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick() }
                    ?: println("!! no view shows \"$arg\"")
                "type" -> (activity.currentFocus as? EditText ?: views(root).filterIsInstance<EditText>().firstOrNull())
                    ?.setText(arg) ?: println("!! no field to type into")
                "back" -> activity.onBackPressed()
                "wait" -> repeat((arg.toDoubleOrNull() ?: 1.0).times(10).toInt()) {
                    Thread.sleep(100); ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS)
                }
                else -> println("!! unknown step $step")
            }
            ShadowLooper.idleMainLooper()
            // Services started by the app run as Android would run them.
            generateSequence { shadowOf(app).nextStartedService }.forEach { si ->
                val cls = Class.forName(si.component!!.className) as Class<android.app.Service>
                val svc = services.getOrPut(cls) { Robolectric.buildService(cls, si).create().get() }
                svc.onStartCommand(si, 0, ++startId)
            }
            shadowOf(app).nextStartedActivity?.let { next ->
                next.component?.let {
                    task.last().pause().stop()
                    task.addLast(Robolectric.buildActivity(Class.forName(it.className) as Class<Activity>, next).setup())
                } ?: println(">> intent ${next.action} ${next.data ?: ""}")
            }
            while (task.last().get().isFinishing) {
                println(">> ${task.last().get().javaClass.simpleName} finished")
                task.removeLast().pause().stop().destroy()
                if (task.isEmpty()) { println(">> the app closed"); return }
                task.last().restart().resume()
            }
            activity = task.last().get()
            org.robolectric.shadows.ShadowToast.getTextOfLatestToast()?.let { println(">> toast: $it") }
            show(activity, "step${i + 1}")
        }
    }

    private val services = HashMap<Class<android.app.Service>, android.app.Service>()
    private var startId = 0

    private fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private fun show(a: Activity, name: String) {
        val root = a.window.decorView
        println("== ${a.javaClass.simpleName} ($name)" + if (TranslatorService.running) " · translating" else "")
        views(root).filterIsInstance<TextView>().filter { it.isShown && it.text.isNotBlank() }.forEach {
            println((if (it is EditText) "[field] " else if (it.hasOnClickListeners()) "[button] " else "") + it.text)
        }
        // Windows over the app (the translation overlay) are printed and drawn on top.
        val wm = a.getSystemService(android.view.WindowManager::class.java)
        val over = org.robolectric.shadow.api.Shadow.extract<org.robolectric.shadows.ShadowWindowManagerImpl>(wm).views
            .filter { it.isShown && (it.layoutParams as? android.view.WindowManager.LayoutParams)?.type ==
                android.view.WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY }
        over.flatMap { views(it) }.filterIsInstance<TextView>().filter { it.isShown && it.text.isNotBlank() }
            .forEach { println("[overlay] " + it.text) }
        val w = root.width.takeIf { it > 0 } ?: 1280
        val h = root.height.takeIf { it > 0 } ?: 720
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        root.draw(canvas)
        over.forEach { it.draw(canvas) }
        val out = File("target/screens/$name.png").apply { parentFile.mkdirs() }
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${out.absolutePath}")
    }
}
