// Stand-in for ML Kit text recognition (ML Kit is not served): reads real text from the picture with
// the Tesseract OCR command of Debian's tesseract-ocr package (`tesseract IMAGE stdout tsv`) and
// groups its words into ML Kit's blocks, lines and elements with their boxes.
package com.google.mlkit.vision.text

import android.graphics.Point
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

object TextRecognition {
    fun getClient(options: TextRecognizerOptions) = TextRecognizer()
}

class TextRecognizer {
    fun process(image: InputImage): Task<Text> = Task.run { recognize(image) }

    fun close() {}

    private fun recognize(image: InputImage): Text {
        val png = File.createTempFile("ocr", ".png")
        try {
            val img = BufferedImage(image.width, image.height, BufferedImage.TYPE_INT_RGB)
            img.setRGB(0, 0, image.width, image.height, image.pixels, 0, image.width)
            ImageIO.write(img, "png", png)
            // One thread: tesseract's OpenMP threads spin for minutes on a busy machine.
            val p = ProcessBuilder("tesseract", png.path, "stdout", "--psm", "11", "tsv")
                .apply { environment()["OMP_THREAD_LIMIT"] = "1" }
                .redirectError(ProcessBuilder.Redirect.DISCARD).start()
            val tsv = p.inputStream.bufferedReader().readText()
            if (p.waitFor() != 0) throw IllegalStateException("tesseract failed")
            return parse(tsv)
        } finally {
            png.delete()
        }
    }

    /** Words of the TSV (level 5) grouped by block and line, in reading order. */
    private fun parse(tsv: String): Text {
        val words = tsv.lineSequence().drop(1).map { it.split('\t') }
            .filter { it.size >= 12 && it[0] == "5" && it[11].isNotBlank() }.toList()
        val blocks = words.groupBy { it[2] }.values.map { inBlock ->
            Text.TextBlock(inBlock.groupBy { it[3] + "." + it[4] }.values.map { ws ->
                val elements = ws.map { w ->
                    val (l, t) = w[6].toInt() to w[7].toInt()
                    Text.Element(w[11], Rect(l, t, l + w[8].toInt(), t + w[9].toInt()))
                }
                val box = Rect(elements.minOf { it.boundingBox!!.left }, elements.minOf { it.boundingBox!!.top },
                    elements.maxOf { it.boundingBox!!.right }, elements.maxOf { it.boundingBox!!.bottom })
                Text.Line(elements.joinToString(" ") { it.text }, box, arrayOf(Point(box.left, box.top),
                    Point(box.right, box.top), Point(box.right, box.bottom), Point(box.left, box.bottom)), elements)
            })
        }
        return Text(blocks)
    }
}

class Text(val textBlocks: List<TextBlock>) {
    class TextBlock(val lines: List<Line>)

    class Line(val text: String, val boundingBox: Rect?, val cornerPoints: Array<Point>?, val elements: List<Element>)

    class Element(val text: String, val boundingBox: Rect?)
}
