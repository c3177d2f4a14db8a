package cz.cyranix

import android.content.Context
import android.os.Build

import cz.cyranix.core.I18n

/** String lookup in the user's UI language. */
fun Context.tx(key: String): String {
    // The UI language is read on every call, so a change applies immediately.
    val t = I18n.t(Prefs.uiLang(this), key)
    // Below API 29 the green circle emoji is swapped for a green heart.
    return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) t.replace("🟢", "💚") else t
}

/** The same lookup for callers that pass the context. */
@JvmName("txFor")
fun tx(c: Context, key: String): String = c.tx(key)
