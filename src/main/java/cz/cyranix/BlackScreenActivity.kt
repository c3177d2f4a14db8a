package cz.cyranix

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.WindowManager
import android.widget.FrameLayout

/**
 * Černý displej přes celou obrazovku: displej zůstane zapnutý, klepnutím zpět.
 * Nehlásí se do [UiState], takže překlad se dál ukazuje.
 */
class BlackScreenActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        val ui = Ui(this)
        setContentView(FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            contentDescription = tx("bs_btn")
            addView(ui.text(tx("bs_hint"), 13f, Color.rgb(60, 60, 60)),
                FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
                    .apply { bottomMargin = ui.dp(24) })
            setOnClickListener { finish() }
        })
    }
}
