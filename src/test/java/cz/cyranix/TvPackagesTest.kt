/*
 * Checks that TvPackages.refresh compares the version the update host offers with the installed
 * receiver package, keeps the shipped one when nothing newer is offered, and otherwise downloads,
 * checks and adopts the newer package for LG and Samsung. The host URLs are answered by
 * WebHostsStandIn, and TvPackages.version and load report which package is in use afterwards.
 * lgPackage builds a valid newer LG package by rewriting the shipped one.
 */
package cz.cyranix

import cz.cyranix.core.SamsungWgt
import cz.cyranix.core.TvType
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.StandIns
import standin.WebHostsStandIn
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

@RunWith(RobolectricTestRunner::class)
class TvPackagesTest {
    private val app = RuntimeEnvironment.getApplication()

    /** The shipped LG package as version [v]: its ar members re-packed with the version replaced. */
    private fun lgPackage(v: String): ByteArray {
        // Copies the 8-byte ar global header, then walks the members: a 60-byte header whose bytes
        // 48 to 58 hold the decimal size, the body, and one '\n' pad when the size is odd.
        val ipk = app.assets.open("lg/receiver.ipk").use { it.readBytes() }
        val out = ByteArrayOutputStream().apply { write(ipk, 0, 8) }
        var pos = 8
        while (pos < ipk.size) {
            val h = String(ipk, pos, 60, Charsets.US_ASCII)
            val size = h.substring(48, 58).trim().toInt()
            var body = ipk.copyOfRange(pos + 60, pos + 60 + size)
            if (h.startsWith("control.tar.gz") || h.startsWith("data.tar.gz")) {
                // ISO_8859_1 maps each byte to one char and back, so the tar bytes survive the
                // replace except where 1.0.0 matches.
                val plain = GZIPInputStream(ByteArrayInputStream(body)).readBytes().toString(Charsets.ISO_8859_1)
                body = ByteArrayOutputStream().also { b -> GZIPOutputStream(b).use { it.write(plain.replace("1.0.0", v).toByteArray(Charsets.ISO_8859_1)) } }.toByteArray()
            }
            // The version change alters the body length, so the header keeps its first 48 bytes
            // and gets the new size, padded to 10, plus the "`\n" terminator.
            out.write((h.substring(0, 48) + body.size.toString().padEnd(10) + "`\n").toByteArray(Charsets.US_ASCII))
            out.write(body)
            if (body.size % 2 == 1) out.write('\n'.code)
            // Moves on by the original size and its pad, e.g. a 1,233-byte member advances pos by
            // 60 + 1233 + 1 = 1294.
            pos += 60 + size + size % 2
        }
        return out.toByteArray()
    }

    @Test
    fun refreshDownloadsANewerReceiverAndKeepsTheShippedOneOtherwise() {
        StandIns.start(); WebHostsStandIn.register()
        // The update host offers only the shipped version: nothing is downloaded.
        WebHostsStandIn.serve("https://downloads.example/d/latest/tv-verze.txt", "1.0.0")
        var got = false
        TvPackages.refresh(app, TvType.LG, page = true) { got = true }
        waitWeb { TvPackages.version(app, TvType.LG) != null }
        // Gives an unwanted download time to call back before got is checked.
        Thread.sleep(1500)
        assertEquals(false, got)
        assertEquals("1.0.0", TvPackages.version(app, TvType.LG))

        // A newer one is downloaded, checked and used from then on.
        app.getSharedPreferences("tv_balicky", 0).edit().clear().commit()
        WebHostsStandIn.serve("https://downloads.example/d/latest/tv-verze.txt", "1.0.1")
        WebHostsStandIn.serve("https://downloads.example/d/latest/CyraNix-LG.ipk", lgPackage("1.0.1"))
        TvPackages.refresh(app, TvType.LG, page = true) { got = true }
        waitWeb { got }
        assertEquals("1.0.1", TvPackages.version(app, TvType.LG))
        // Reads the version from the loaded package text itself, not only from the recorded
        // version.
        assertEquals("1.0.1", Regex("\"version\": \"([0-9.]+)\"").find(TvPackages.load(app, TvType.LG).first)!!.groupValues[1])
    }

    @Test
    fun refreshTakesANewerSamsungReceiver() {
        StandIns.start(); WebHostsStandIn.register()
        // The shipped package as 1.0.1, with a picture that brings it over the smallest accepted size.
        val files = SamsungWgt.read(app.assets.open("samsung/receiver.wgt").use { it.readBytes() }).toMutableMap()
        files["config.xml"] = files["config.xml"]!!.toString(Charsets.UTF_8).replace("version=\"1.0.0\"", "version=\"1.0.1\"").toByteArray()
        // 2048 bytes from a Random seeded with 1, so the package is identical on every run.
        files["pozadi.png"] = java.util.Random(1).let { r -> ByteArray(2048).also { r.nextBytes(it) } }
        WebHostsStandIn.serve("https://downloads.example/d/latest/tv-verze.txt", "1.0.1")
        WebHostsStandIn.serve("https://downloads.example/d/latest/CyraNix-Samsung.wgt", SamsungWgt.build(files))
        var got = false
        TvPackages.refresh(app, TvType.SAMSUNG, page = true) { got = true }
        waitWeb { got }
        assertEquals("1.0.1", TvPackages.version(app, TvType.SAMSUNG))
    }
}
