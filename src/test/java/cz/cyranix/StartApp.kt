package cz.cyranix

import android.app.Activity
import android.app.Dialog
import android.app.NotificationManager
import android.app.Service
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AbsListView
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import cz.cyranix.core.Hosts
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit

/**
 * The README's start command, not a test: runs the app under Robolectric as Android would (the
 * Application from the manifest, then the launcher activity), prints the screen's texts (a shown
 * dialog first), saves a screenshot and takes the steps given in -Dsteps, separated by ';':
 * `tap:TEXT` (touches what shows TEXT: an exact text first, then one that contains it; a field
 * by its hint too, and a tapped field is the one `type:` fills), `type:TEXT`, `back`,
 * `wait:SECONDS`, `home` (leaves the app for the game; a later step that touches it returns),
 * `open:URI` (a link opened, ACTION_VIEW), `share:TEXT` (ACTION_SEND text/plain),
 * `notify:TEXT` (the app's notification action titled TEXT). A step's text `@FILE` is read from
 * FILE when the step runs. The device is an Android TV box; -Dphone=true makes it a phone. The outside services answer
 * from the stand-ins on loopback (standin.StandIns), the device's home network is this machine's
 * loopback, and the user has allowed the app to draw over other apps and to use the camera.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowApkFd::class, ShadowApkPread::class, ShadowApkCommit::class])
class StartApp {
    private val app = RuntimeEnvironment.getApplication()
    /** The task's activities, the newest last: the last one is resumed, the others stopped. */
    private val task = ArrayDeque<ActivityController<out Activity>>()
    private val services = HashMap<String, ServiceController<out Service>>()
    private var startId = 0
    private var toasts = 0
    /** The field a `tap` chose, which `type` fills. */
    private var field: EditText? = null
    /** After `home` the app's task is in the background (the game is in front) until a step touches it. */
    private var away = false

    @Test
    fun run() {
        standin.StandIns.startAll(); H264Host.register()
        org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true)
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA)
        System.getProperty("selftest")?.let { app.startService(Intent(app, TranslatorService::class.java).putExtra("selftest", it)) }
        signInstalled(app)   // an update signed with another key is refused
        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setLinkProperties(cm.activeNetwork, LinkProperties().apply { addLinkAddress(LinkAddress("127.0.0.1/8")) })
        if (System.getProperty("phone") == "true") shadowOf(app.packageManager).run {
            listOf(PackageManager.FEATURE_TELEPHONY, PackageManager.FEATURE_TOUCHSCREEN, PackageManager.FEATURE_CAMERA_ANY).forEach { setSystemFeature(it, true) }
        } else shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)   // an Android TV box
        start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        if (!settle()) return
        show("start")
        val steps = System.getProperty("steps").orEmpty().split(';').map { it.trim() }.filter { it.isNotEmpty() }
        for ((i, step) in steps.withIndex()) {
            val verb = step.substringBefore(':')
            if (away && verb !in listOf("home", "wait", "notify")) { task.last().restart().resume(); away = false }
            val arg = step.substringAfter(':', "").let { if (it.startsWith("@")) File(it.drop(1)).readText().trim() else it }
            when (verb) {
                "tap" -> tap(arg)
                "type" -> (field?.takeIf { it.isShown && it.rootView in roots() } ?: top().currentFocus as? EditText
                    ?: roots().flatMap { views(it) }.filterIsInstance<EditText>().firstOrNull { it.isShown })
                    ?.setText(arg) ?: println("!! no field to type into")
                "back" -> dialog()?.onBackPressed() ?: top().onBackPressed()
                "home" -> if (!away) { task.last().pause().stop(); away = true }
                "wait" -> {}
                "open" -> start(Intent(Intent.ACTION_VIEW, Uri.parse(arg)))
                "share" -> start(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, arg))
                "notify" -> app.getSystemService(NotificationManager::class.java).activeNotifications
                    .flatMap { it.notification.actions.orEmpty().asList() }.lastOrNull { it.title.toString().equals(arg, true) }
                    ?.actionIntent?.send() ?: println("!! no notification action \"$arg\"")
                else -> println("!! unknown step $step")
            }
            // A step takes a user a second; `wait` as long as it says.
            if (!settle() || !pass(if (verb == "wait") arg.toDoubleOrNull() ?: 1.0 else 1.0)) return
            show("step${i + 1}")
        }
    }

    private fun top() = task.last().get()

    /** The dialog shown over the top activity. */
    private fun dialog(): Dialog? = ShadowDialog.getShownDialogs().lastOrNull { d ->
        d.isShowing && generateSequence(d.context) { (it as? ContextWrapper)?.baseContext }.any { it === top() }
    }

    /** The windows a user sees, the dialog's first. */
    private fun roots() = listOfNotNull(dialog()?.window?.decorView) + top().window.decorView

    /**
     * Runs what the last step set going, as Android would: services started (run) or stopped,
     * also by themselves (destroyed), activities started, finished ones closed. False once the
     * app has closed.
     */
    private fun settle(): Boolean {
        do {
            ShadowLooper.idleMainLooper()
            var moved = false
            generateSequence { shadowOf(app).nextStartedService }.forEach { si ->
                val s = services.getOrPut(si.component!!.className) {
                    Robolectric.buildService(Class.forName(si.component!!.className) as Class<Service>, si).create()
                }
                s.get().onStartCommand(si, 0, ++startId); moved = true
            }
            generateSequence { shadowOf(app).nextStoppedService }.forEach { services[it.component!!.className]?.let { s -> stopService(s); moved = true } }
            services.values.filter { shadowOf(it.get()).isStoppedBySelf }.forEach { stopService(it); moved = true }
            shadowOf(app).nextStartedActivity?.let { start(it); moved = true }
            task.firstOrNull { it.get().isFinishing }?.let { a ->
                println(">> ${a.get().javaClass.simpleName} finished")
                val top = a === task.last()
                task.remove(a)
                if (top) {
                    a.pause()
                    task.lastOrNull()?.let { b ->
                        // An activity started for a result gives it to the one below it.
                        runCatching { shadowOf(b.get()).receiveResult(a.get().intent, shadowOf(a.get()).resultCode, shadowOf(a.get()).resultIntent) }
                        b.restart().resume()
                    }
                    a.stop()
                }
                a.destroy(); moved = true
            }
        } while (moved)
        if (ShadowToast.shownToastCount() > toasts) { toasts = ShadowToast.shownToastCount(); println(">> toast: ${ShadowToast.getTextOfLatestToast()}") }
        if (task.isEmpty()) println(">> the app closed")
        return task.isNotEmpty()
    }

    /** Lets [seconds] pass as the app runs: its threads and its main loop, with [settle] between. */
    private fun pass(seconds: Double): Boolean {
        repeat((seconds * 10).toInt()) {
            Thread.sleep(100); ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            if (!settle()) return false
        }
        return true
    }

    private fun stopService(s: ServiceController<out Service>) {
        println(">> ${s.get().javaClass.simpleName} stopped")
        services.values.remove(s); s.destroy()
    }

    /**
     * An activity start as Android routes it: the manifest's filters pick the activity; one that is
     * single-task (anywhere in the task, clearing those above it) or single-top (on top) takes the
     * intent in onNewIntent; an intent that no activity of the app takes goes to [browse].
     */
    private fun start(i: Intent) {
        val info = app.packageManager.resolveActivity(i, 0)?.activityInfo?.takeIf { it.packageName == app.packageName }
            ?: return browse(i)
        val at = task.indexOfLast { it.get().javaClass.name == info.name }
        val top = task.lastOrNull()
        top?.pause()
        if (at >= 0 && (info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK ||
                info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP && at == task.lastIndex)) {
            while (task.lastIndex > at) task.removeLast().let { if (it === top) it.stop().destroy() else it.destroy() }
            println(">> ${info.name.substringAfterLast('.')} takes the intent ${i.action ?: ""} (onNewIntent)")
            task.last().newIntent(i).let { if (it === top) it.resume() else it.restart().resume() }
            return
        }
        val c = Robolectric.buildActivity(Class.forName(info.name) as Class<Activity>, i).create()
        if (c.get().isFinishing) { println(">> ${c.get().javaClass.simpleName} finished"); c.destroy(); top?.resume(); return }
        task.addLast(c.start().postCreate(null).resume().visible())
        top?.stop()
    }

    /**
     * An intent that no activity of the app takes is printed; a web address opens in the browser:
     * the page (from the stand-ins, through [Hosts]) is told in short and kept in
     * target/screens/browser.txt, so that a later step can take it as `@target/screens/browser.txt`.
     */
    private fun browse(i: Intent) {
        println(">> intent ${i.action} ${i.data ?: ""}")
        val url = i.dataString?.takeIf { i.action == Intent.ACTION_VIEW && it.startsWith("http") } ?: return
        try {
            val c = URL(Hosts.url(url)).openConnection() as HttpURLConnection
            val body = (if (c.responseCode < 400) c.inputStream else c.errorStream)?.use { it.readBytes() } ?: ByteArray(0)
            File("target/screens/browser.txt").apply { parentFile.mkdirs() }.writeBytes(body)
            println(">> browser: ${c.responseCode} ${c.contentType}, ${body.size} bytes" +
                if (c.contentType.orEmpty().let { it.startsWith("text") || "json" in it }) ": " + String(body).take(300) else "")
        } catch (e: IOException) { println(">> browser: $e") }
    }

    /** What a user can read or touch: its text (and a field's hint), its mark and what a tap does. */
    private class Spot(val text: String, val hint: String?, val mark: String, val tap: (() -> Unit)?) {
        fun shows(s: String, exact: Boolean) = listOfNotNull(text, hint).any { if (exact) it.trim().equals(s, true) else it.contains(s, true) }
        override fun toString() = mark + text.ifEmpty { "($hint)" }
    }

    private fun spots(root: View): List<Spot> = views(root).filter { v ->
        v.isShown && generateSequence(v.parent) { it.parent }.none { it is AbsListView }
    }.flatMap { v ->
        when (v) {
            is AbsListView -> (0 until (v.adapter?.count ?: 0)).map { i ->
                Spot("${v.adapter.getItem(i)}", null, "[item] ") {
                    v.performItemClick(v.getChildAt(i - v.firstVisiblePosition), i, v.adapter.getItemId(i))
                }
            }
            is EditText -> listOf(Spot("${v.text}", v.hint?.toString(), "[field] ") { v.requestFocus(); field = v })
            is TextView -> if (v.text.isBlank()) emptyList() else {
                val c = generateSequence<View>(v) { it.parent as? View }.firstOrNull { it.hasOnClickListeners() }
                listOf(Spot("${v.text}", null, if (c != null) "[button] " else "", c?.let { { it.performClick() } }))
            }
            is ImageView -> listOfNotNull(qr(v)?.let { Spot(it, null, "[qr] ", null) })
            else -> emptyList()
        }
    }

    /** The text of a QR code shown on the screen, as a phone's camera reads it. */
    private fun qr(v: ImageView): String? = (v.drawable as? BitmapDrawable)?.bitmap?.let { b ->
        val px = IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) }
        runCatching { QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(b.width, b.height, px)))).text }.getOrNull()
    }

    /** Touches what shows [text]: in a shown dialog first, an exact text before one that contains it. */
    private fun tap(text: String) {
        val all = roots().map { r -> spots(r).filter { it.tap != null } }
        (all.firstNotNullOfOrNull { s -> s.firstOrNull { it.shows(text, true) } ?: s.firstOrNull { it.shows(text, false) } }?.tap
            ?: return println("!! nothing to tap shows \"$text\""))()
    }

    private fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private fun show(name: String) {
        val a = top()
        val root = a.window.decorView
        println("== ${a.javaClass.simpleName} ($name)" + (if (away) " · in the background" else "") +
            if (TranslatorService.running) " · translating" else "")
        val d = dialog()?.window?.decorView
        d?.let { spots(it).forEach { s -> println("[dialog] $s") } }
        spots(root).forEach { println(it) }
        // Windows over the app (the translation overlay) are printed and drawn on top.
        val wm = a.getSystemService(WindowManager::class.java)
        val over = org.robolectric.shadow.api.Shadow.extract<org.robolectric.shadows.ShadowWindowManagerImpl>(wm).views
            .filter { it.isShown && (it.layoutParams as? WindowManager.LayoutParams)?.type ==
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY }
        over.flatMap { views(it) }.filterIsInstance<TextView>().filter { it.isShown && it.text.isNotBlank() }
            .forEach { println("[overlay] " + it.text) }
        app.getSystemService(NotificationManager::class.java).activeNotifications.forEach { n ->
            println("[notification] ${n.notification.extras.getCharSequence(android.app.Notification.EXTRA_TITLE)}" +
                n.notification.actions.orEmpty().joinToString("") { " · [${it.title}]" })
        }
        val w = root.width.takeIf { it > 0 } ?: 1280
        val h = root.height.takeIf { it > 0 } ?: 720
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        root.draw(canvas)
        over.forEach { it.draw(canvas) }
        d?.let { canvas.translate((w - it.width) / 2f, (h - it.height) / 2f); it.draw(canvas) }
        val out = File("target/screens/$name.png").apply { parentFile.mkdirs() }
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${out.absolutePath}")
    }
}
