/*
 * Builds the app's screens in code: plain views, layouts, progress bars and clickable rows, all
 * with rounded backgrounds sized from dp values. A dp value passes through `dp` using the density
 * read once when the object is made, then goes into `rounded`, which makes each
 * `GradientDrawable`. `focusBg` and `pop` give every focusable control a visible focus style and a
 * small scale-up. `pop` listeners share `quietUntil` with `restoringFocus`. Calling
 * `restoringFocus` just before focus is restored makes the next focus changes jump to their final
 * scale instead of animating.
 */
package cz.cyranix

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

/**
 * One instance creates every view from `ctx` and holds the quiet window shared by all views passed
 * to `pop`.
 */
class Ui(private val ctx: Context) {

    // Do tohoto okamžiku se změna fokusu neanimuje.
    private var quietUntil = 0L

    /**
     * Read once, so this instance keeps the density it saw when it was built.
     */
    private val density = ctx.resources.displayMetrics.density

    /**
     * Truncates toward zero, e.g. density 2.75 gives dp(10) = 27.5, which becomes 27 px.
     */
    fun dp(v: Int) = (v * density).toInt()

    /**
     * Radius and stroke are in dp; `strokeColor` is used only when `stroke > 0`.
     */
    private fun rounded(color: Int, radius: Int = 12, stroke: Int = 0, strokeColor: Int = 0) =
        GradientDrawable().apply {
            setColor(color)
            cornerRadius = dp(radius).toFloat()
            if (stroke > 0) setStroke(dp(stroke), strokeColor)
        }

    /** Tlačítko/karta s viditelným zvýrazněním při najetí kurzorem či fokusu. */
    fun focusBg(normal: Int, focused: Int = Theme.FOCUS, radius: Int = 12): Drawable {
        // A StateListDrawable uses the first state that matches, so focused goes before pressed
        // and the empty catch-all state goes last. Put first, the empty state would match every
        // time.
        val sld = StateListDrawable()
        // On an accent fill the focused state uses `ACCENT_FOCUS` with a white border, not an
        // accent border.
        val accent = (normal == Theme.ACCENT)
        sld.addState(
            intArrayOf(android.R.attr.state_focused),
            rounded(
                if (accent) Theme.ACCENT_FOCUS else focused,
                radius, 5,
                if (accent) Color.WHITE else Theme.ACCENT
            )
        )
        // Pressed reuses the focused fill but has no border.
        sld.addState(intArrayOf(android.R.attr.state_pressed), rounded(focused, radius))
        sld.addState(intArrayOf(), rounded(normal, radius))
        return sld
    }

    /** Jemné „vyskočení“ položky při najetí kurzorem či fokusu. */
    fun pop(v: View) {
        // This replaces any focus listener already on the view. Focused scales to 1.04, unfocused
        // back to 1.0.
        v.setOnFocusChangeListener { view, focused ->
            val s = if (focused) 1.04f else 1.0f
            // Inside the quiet window, any running animation is cancelled and the scale is set at
            // once, so a restored focus shows its final size with no motion.
            if (SystemClock.uptimeMillis() < quietUntil) {
                view.animate().cancel()
                view.scaleX = s
                view.scaleY = s
            } else {
                view.animate().scaleX(s).scaleY(s).setDuration(110L).start()
            }
        }
    }

    /** Krátce po obnovení fokusu se měřítko nastaví bez animace. */
    fun restoringFocus() {
        // Focus changes within the next 250 ms of uptime snap instead of animating.
        quietUntil = SystemClock.uptimeMillis() + 250
    }

    fun cardBg(): Drawable = rounded(Theme.CARD, 14)

    /**
     * `textSize` is in sp. Bold switches to the medium sans-serif family, and lines get 1.15×
     * spacing.
     */
    fun text(s: CharSequence, size: Float = 16f, color: Int = Theme.TEXT, bold: Boolean = false): TextView =
        TextView(ctx).apply {
            text = s
            textSize = size
            setTextColor(color)
            if (bold) typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
            setLineSpacing(0f, 1.15f)
        }

    fun vbox() = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        // With clipping off, children scaled up by `pop` can draw past the box's bounds.
        clipChildren = false
        clipToPadding = false
    }

    fun hbox() = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        clipChildren = false
        clipToPadding = false
    }

    /** Obsahový panel s okraji. */
    fun card() = vbox().apply {
        background = cardBg()
        setPadding(dp(22), dp(18), dp(22), dp(18))
    }

    private val TRACK = 0x33FFFFFF.toInt()

    /** Ukazatel průběhu (fraction null = čekání bez odhadu). */
    fun progress(fraction: Float?): View {
        // `null` gives an indeterminate horizontal ProgressBar tinted with the accent colour.
        if (fraction == null) {
            return ProgressBar(ctx, null, android.R.attr.progressBarStyleHorizontal).apply {
                isIndeterminate = true
                indeterminateTintList = ColorStateList.valueOf(Theme.ACCENT)
                layoutParams = LinearLayout.LayoutParams(-1, dp(10))
            }
        }
        // Weights split the width, e.g. 0.3 gives a filled part of weight 0.3 beside an empty one
        // of 0.7, and 1.5 is clamped to 1, so the empty part gets weight 0.
        val f = fraction.coerceIn(0f, 1f)
        return LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            background = rounded(TRACK, 5)
            // Clips the filled child to the track's rounded outline so its square ends don't show.
            clipToOutline = true
            addView(View(ctx).apply { background = rounded(Theme.ACCENT, 5) },
                LinearLayout.LayoutParams(0, dp(10), f))
            addView(View(ctx), LinearLayout.LayoutParams(0, dp(10), 1f - f))
            layoutParams = LinearLayout.LayoutParams(-1, dp(10))
        }
    }

    /** Tenký ukazatel čekání pod aktivním krokem. */
    fun waiting(indent: Int = 30): View = progress(null).apply {
        alpha = 0.45f
        layoutParams = LinearLayout.LayoutParams(-1, dp(3)).apply {
            leftMargin = dp(indent); rightMargin = dp(6)
        }
    }

    /** Průběh celkem: popisek a pruh kroků. */
    fun steps(current: Int, total: Int, label: String): View = vbox().apply {
        addView(text(label, 14f, Theme.ACCENT, true))
        val bar = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            for (i in 1..total) {
                addView(
                    View(ctx).apply {
                        background = rounded(if (i <= current) Theme.ACCENT else TRACK, 3)
                    },
                    LinearLayout.LayoutParams(0, dp(6), 1f).apply {
                        if (i > 1) leftMargin = dp(4)
                    }
                )
            }
        }
        addView(bar, lp(top = 6))
    }

    /** Parametry s horní mezerou. */
    fun lp(w: Int = -1, h: Int = -2, top: Int = 0) =
        LinearLayout.LayoutParams(w, h).apply { topMargin = dp(top) }

    /**
     * Primary buttons get an accent fill, which selects the accent focus variant in `focusBg`.
     */
    fun button(label: String, primary: Boolean = false, onClick: () -> Unit): TextView =
        TextView(ctx).apply {
            text = label
            textSize = if (primary) 20f else 17f
            gravity = Gravity.CENTER
            isFocusable = true
            isClickable = true
            setTextColor(if (primary) Theme.ACCENT_DARK else Theme.TEXT)
            typeface = Typeface.create("sans-serif-medium",
                if (primary) Typeface.BOLD else Typeface.NORMAL)
            background = focusBg(if (primary) Theme.ACCENT else Theme.CARD)
            setPadding(dp(26), dp(14), dp(26), dp(14))
            setOnClickListener { onClick() }
            pop(this)
        }

    /** Drobné akční tlačítko — zvýrazňuje se stejně jako ostatní ovládací prvky. */
    fun smallButton(label: String, onClick: () -> Unit): TextView =
        button(label, false, onClick).apply {
            textSize = 15f
            setTextColor(Theme.ACCENT_DARK)
            typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
            background = focusBg(Theme.ACCENT, radius = 20)
            setPadding(dp(20), dp(8), dp(20), dp(8))
        }

    /** Řádek nastavení: název vlevo, hodnota vpravo — celý řádek je klikací. */
    fun settingRow(label: String, value: String, valueColor: Int = Theme.ACCENT,
                   onClick: () -> Unit): LinearLayout {
        // Zapnuto se zvýrazní barvou OK, vypnuto tlumeně.
        val on = tx(ctx, "on")
        val off = tx(ctx, "off")
        val color = when {
            valueColor != Theme.ACCENT -> valueColor
            value == on || value.startsWith("$on · ") -> Theme.OK
            value == off || value.startsWith("$off · ") -> Theme.MUTED
            else -> Theme.ACCENT
        }
        // Dlouhá hodnota na úzké obrazovce jde pod název.
        val narrow = ctx.resources.configuration.screenWidthDp in 1..599
        val layout = (if (narrow && value.length > 12) vbox() else hbox()).apply {
            isFocusable = true
            isClickable = true
            background = focusBg(Theme.CARD)
            pop(this) // plynulé najetí
            setPadding(dp(20), dp(14), dp(20), dp(14))
        }
        // Must match the test at the `layout` choice, because each branch sets layout params meant
        // for that orientation.
        if (narrow && value.length > 12) {
            layout.addView(text(label, 17f))
            layout.addView(text(value, 16f, color, true), lp(top = 6))
        } else {
            // The label takes all spare width, which pushes the value to the right edge.
            layout.addView(text(label, 17f), LinearLayout.LayoutParams(0, -2, 1f))
            layout.addView(text(value, 16f, color, true).apply { setPadding(dp(16), 0, 0, 0) })
        }
        layout.setOnClickListener { onClick() }
        return layout
    }

    /** Řádek jen ke čtení: orámovaný, bez reakce na fokus. */
    fun infoRow(label: String, value: String, valueColor: Int = Theme.TEXT): LinearLayout {
        val narrow = ctx.resources.configuration.screenWidthDp in 1..599
        val layout = (if (narrow && value.length > 12) vbox() else hbox()).apply {
            // Průhledné pozadí s tenkým rámem.
            background = rounded(0x00000000, 12, 1, Theme.CARD)
            setPadding(dp(20), dp(12), dp(20), dp(12))
        }
        if (narrow && value.length > 12) {
            layout.addView(text(label, 16f, Theme.MUTED))
            layout.addView(text(value, 16f, valueColor, true), lp(top = 4))
        } else {
            layout.addView(text(label, 16f, Theme.MUTED), LinearLayout.LayoutParams(0, -2, 1f))
            layout.addView(text(value, 16f, valueColor, true).apply { setPadding(dp(16), 0, 0, 0) })
        }
        return layout
    }

    /** Řádek předpokladu — kulička, popis a u nesplněné věci tlačítko s řešením. */
    fun checkRow(ok: Boolean, optional: Boolean, label: String, okText: String,
                 action: String?, onAction: (() -> Unit)?): LinearLayout {
        // Na úzké obrazovce jde tlačítko pod název.
        if (!ok && action != null && onAction != null &&
            ctx.resources.configuration.screenWidthDp in 1..599) {
            return vbox().apply {
                setPadding(0, dp(8), 0, dp(8))
                addView(hbox().apply {
                    addView(View(ctx).apply {
                        background = GradientDrawable().apply {
                            shape = GradientDrawable.OVAL
                            setColor(if (optional) Theme.MUTED else Theme.WARN)
                        }
                    }, LinearLayout.LayoutParams(dp(12), dp(12)).apply { rightMargin = dp(14) })
                    addView(text(label, 17f), LinearLayout.LayoutParams(0, -2, 1f))
                })
                addView(button(action, onClick = onAction).apply {
                    textSize = 15f
                    setPadding(dp(18), dp(8), dp(18), dp(8))
                }, LinearLayout.LayoutParams(-2, -2).apply { leftMargin = dp(26); topMargin = dp(8) })
            }
        }
        val layout = hbox().apply { setPadding(0, dp(8), 0, dp(8)) }
        val color = if (ok) Theme.OK else if (optional) Theme.MUTED else Theme.WARN
        layout.addView(View(ctx).apply {
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL; setColor(color)
            }
        }, LinearLayout.LayoutParams(dp(12), dp(12)).apply { rightMargin = dp(14) })
        layout.addView(text(label, 17f), LinearLayout.LayoutParams(0, -2, 1f))
        if (!ok && action != null && onAction != null) {
            layout.addView(button(action, onClick = onAction).apply {
                textSize = 15f
                setPadding(dp(18), dp(8), dp(18), dp(8))
            })
        } else {
            layout.addView(text(if (!ok && !optional) "✕" else okText, 15f,
                if (ok) Theme.OK else if (optional) Theme.MUTED else Theme.WARN))
        }
        return layout
    }

    /** Nadpis oddílu. */
    fun section(title: String) = text(title, 15f, Theme.ACCENT, true).apply {
        setPadding(0, dp(26), 0, dp(10))
    }
}
