package cz.cyranix

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import cz.cyranix.core.DemoGame

/** The test card fullscreen, following the demo subtitles. */
class TestCardActivity : Activity() {

    private lateinit var view: CardView
    private val handler = Handler(Looper.getMainLooper())
    private val tick = object : Runnable {
        override fun run() {
            // Measured from the feeder's epoch on the monotonic uptime clock, so the card shows
            // the same subtitle as the feeder.
            val now = SystemClock.uptimeMillis() - DemoFeeder.epoch
            val line = DemoGame.subtitleAt(now)
            if (line != view.subtitle) {
                view.subtitle = line            // repaint only on subtitle change
                view.invalidate()
            }
            // Polls every 100 ms, so a subtitle change appears within about a tenth of a second.
            handler.postDelayed(this, 100)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Nobody touches the screen while watching, so keep it awake.
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        view = CardView(this)
        setContentView(view)
    }

    override fun onResume() {
        super.onResume()
        UiState.testCard = true
        // Started here and removed in onPause, so exactly one tick loop runs, and only while
        // visible.
        handler.post(tick)
    }

    override fun onPause() {
        UiState.testCard = false
        handler.removeCallbacks(tick)
        super.onPause()
    }

    class CardView(ctx: Context) : View(ctx) {
        var subtitle = ""
        override fun onDraw(canvas: Canvas) {
            TestCard.draw(canvas, width.toFloat(), height.toFloat(), subtitle)
        }
    }
}
