/*
 * Keeps a small rolling text log in the app's files directory. Until init sets the file, add does
 * nothing and tail returns an empty string.
 */
package cz.cyranix

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object EventFile {

    private val fmt = SimpleDateFormat("HH:mm:ss", Locale.US)
    private const val MAX = 48_000L
    @Volatile private var file: File? = null

    fun init(ctx: Context) {
        if (file == null) {
            file = File(ctx.applicationContext.filesDir, "udalosti.txt")
        }
    }

    @Synchronized
    fun add(line: String) {
        val f = file ?: return
        try {
            if (f.length() > MAX) {
                // Past 48,000 bytes, the file keeps its last 24,000 characters and drops
                // everything up to the first newline, so it restarts on a whole line.
                f.writeText(f.readText().takeLast(MAX.toInt() / 2).substringAfter('\n'))
            }
            f.appendText("${fmt.format(Date())} ${line.take(220)}\n")
        } catch (_: Exception) {
        }
    }

    @Synchronized
    fun tail(lines: Int): String = try {
        file?.readLines()?.takeLast(lines)?.joinToString("\n").orEmpty()
    } catch (_: Exception) {
        ""
    }
}
