package cz.cyranix

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import cz.cyranix.core.DemoGame

/**
 * The demo movie as a test subtitle card: a cartoon street scene with UI (price, clock, prompt)
 * and the current subtitle drawn on top in the style of the subtitle line.
 * Everything relative to w/h, so it fits any screen size.
 */
object TestCard {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * The one shared paint is changed on every call, so concurrent draws must not interleave.
     */
    @Synchronized
    fun draw(canvas: Canvas, w: Float, h: Float, subtitle: String) {
        val p = paint
        // The paint is shared across calls, so start from a known shadow-free state.
        p.clearShadowLayer()
        // background: sky, ground and two buildings
        p.color = Color.rgb(46, 58, 82)
        canvas.drawRect(0f, 0f, w, h * 0.55f, p)
        p.color = Color.rgb(70, 62, 54)
        canvas.drawRect(0f, h * 0.55f, w, h, p)
        p.color = Color.rgb(36, 44, 60)
        canvas.drawRect(w * 0.10f, h * 0.35f, w * 0.35f, h * 0.55f, p)
        canvas.drawRect(w * 0.55f, h * 0.28f, w * 0.90f, h * 0.55f, p)
        // UI: price, clock, prompt
        p.color = Color.WHITE
        p.textAlign = Paint.Align.RIGHT
        p.textSize = h * 0.030f
        canvas.drawText("$12.50", w * 0.96f, h * 0.08f, p)
        canvas.drawText("10:45 PM", w * 0.96f, h * 0.12f, p)
        p.textAlign = Paint.Align.LEFT
        canvas.drawText("Press X to mount", w * 0.04f, h * 0.10f, p)
        p.textAlign = Paint.Align.CENTER
        // place label
        p.textSize = h * 0.030f
        canvas.drawText("Old Mill Road", w / 2, h * 0.60f, p)
        // busy subtitle style: a row of crowd bars behind the subtitle
        val st = DemoGame.style(subtitle)
        if (st.busy) {
            val colors = intArrayOf(
                Color.rgb(205, 200, 190), Color.rgb(120, 150, 170), Color.rgb(230, 225, 215),
                Color.rgb(90, 100, 80), Color.rgb(180, 170, 140)
            )
            for (i in 0 until 48) {
                // Spreads the colors so neighbours differ: i = 0, 1, 2 pick colors 0, 2, 4.
                p.color = colors[(i * 7 + (i / 3)) % colors.size]
                // Bar tops step through 80%, 82% and 84% of h. Every bar ends at 95%.
                val top = h * (0.80f + (i % 3) * 0.02f)
                canvas.drawRect(i * w / 48f, top, (i + 1) * w / 48f, h * 0.95f, p)
            }
            // The bar loop changed the color, so restore white for the subtitle text.
            p.color = Color.WHITE
        }
        p.textSize = h * st.size
        p.setShadowLayer(4f, 0f, 2f, Color.BLACK)
        val lines = subtitle.split('\n')
        // Line spacing is 1.4 times the text size.
        val lineH = h * st.size * 1.4f
        // normally one line sits at 87%; longer blocks grow upwards so they stay in the frame
        val top = if (lines.size > 2) h * 0.95f - lineH * (lines.size - 1) else h * 0.87f
        for ((i, ln) in lines.withIndex()) {
            if (DemoGame.isChoiceLine(ln)) {          // choice lines are left-aligned as a list
                p.textAlign = Paint.Align.LEFT
                canvas.drawText(ln, w * 0.36f, top + lineH * i, p)
            } else {
                p.textAlign = Paint.Align.CENTER
                canvas.drawText(ln, w / 2, top + lineH * i, p)
            }
        }
        p.textAlign = Paint.Align.CENTER
        p.clearShadowLayer()
    }
}
