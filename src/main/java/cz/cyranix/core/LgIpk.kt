/*
 * Builds, reads and checks webOS .ipk packages. A package is an ar archive holding, in fixed
 * order, debian-binary, a gzipped tar with the control file and a gzipped tar with the payload.
 * build validates the caller's file map and places it under usr/palm/applications/<id>/, adds
 * packageinfo.json under usr/palm/packages/<id>/ and adds an entry for every parent directory. It
 * then writes both tars with fixed owner and time, gzips them and wraps them in ar. read reverses
 * this into Contents, and verify compares that against the same file map. The object holds no
 * mutable state, so calls need no particular order.
 */
package cz.cyranix.core

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.zip.CRC32
import java.util.zip.Deflater
import java.util.zip.GZIPInputStream

// Sestavuje, čte a ověřuje balíčky .ipk pro webOS.
object LgIpk {

    // Časové razítko všech položek archivu: 1. 1. 2000 00:00:00 UTC.
    const val TIME = 946_684_800L

    const val APP_ID = "cz.cyranix.tv"

    // Vytáhne hodnotu položky z appinfo.json regulárním výrazem.
    private fun appInfoField(json: String, key: String): String =
        Regex("\"" + key + "\"\\s*:\\s*\"([^\"]*)\"")
            .find(json)?.groupValues?.get(1)
            ?: throw IllegalArgumentException("appinfo.json: chybí $key")

    // Vrací Pair(id aplikace, verze) – ty dvě hodnoty se objeví
    // ve jménu balíčku, v cestě aplikace i v packageinfo.json.
    fun appInfo(json: String): Pair<String, String> {
        // Each lookup takes the first match of the key and accepts only string values. A value
        // stops at its first quote character.
        val id = appInfoField(json, "id")
        val version = appInfoField(json, "version")
        // For example, "cz.cyranix.tv" passes but "Cz.tv" or ".tv" fail. A version must have
        // exactly three numeric parts, so "1.2.3" passes and "1.2" fails.
        require(Regex("[a-z0-9][a-z0-9.\\-]*").matches(id)) { "appinfo.json: neplatné id" }
        require(Regex("[0-9]+\\.[0-9]+\\.[0-9]+").matches(version)) { "appinfo.json: neplatná verze" }
        return id to version
    }

    /**
     * For example, ("cz.cyranix.tv", "1.0.0") gives "cz.cyranix.tv_1.0.0". No extension is
     * appended here, and manifest reuses the same string.
     */
    fun fileName(id: String, version: String): String = "${id}_${version}"

    /**
     * Values are inserted without JSON escaping. Ids and versions accepted by appInfo contain no
     * quotes or backslashes.
     */
    fun packageInfo(id: String, version: String): String =
        "{\n  \"id\": \"" + id + "\",\n" +
            "  \"version\": \"$version\",\n" +
            "  \"app\": \"$id\"\n" +
            "}\n"

    // Obsah souboru control.
    fun control(id: String, version: String, installedSize: Long): String =
        listOf(
            "Package: $id",
            "Version: $version",
            "Section: misc",
            "Priority: optional",
            "Architecture: all",
            "Installed-Size: $installedSize",
            "Maintainer: N/A <nobody@example.com>",
            "Description: This is a webOS application.",
            "webOS-Package-Format-Version: 2",
            "webOS-Packager-Version: x.y.x",
        ).joinToString("\n", postfix = "\n")

    // files: relativní cesty z tisknutelných znaků ASCII, včetně appinfo.json.
    fun build(files: Map<String, ByteArray>): ByteArray {
        // The id and version come from the caller's own appinfo.json, decoded as UTF-8. A missing
        // file raises IllegalArgumentException.
        val info = appInfo(
            files["appinfo.json"]?.toString(Charsets.UTF_8)
                ?: throw IllegalArgumentException("chybí appinfo.json")
        )
        val id = info.first

        val appDir = "usr/palm/applications/$id/"
        val pkgDir = "usr/palm/packages/$id/"

        // A sorted map keeps the tar entry order independent of the input map's iteration order.
        val payload = sortedMapOf<String, ByteArray>()
        for ((path, data) in files) {
            // This rejects an empty path, an absolute path, empty segments ("a//b" or a trailing
            // "/") and "." or ".." segments. As a result, every entry stays inside appDir.
            val safe = path.isNotEmpty() &&
                !path.startsWith("/") &&
                path.split(*charArrayOf('/')).all { it.isNotEmpty() && it != "." && it != ".." }
            require(safe) { "neplatná cesta $path" }
            // The range 33..126 is printable ASCII without the space, so a name like "my file.js"
            // is refused.
            require(path.all { it.code in 33..126 }) { "název souboru jen anglickými písmeny: $path" }
            payload[appDir + path] = data
        }
        // This is added after the loop under a different prefix, so no user file can replace it.
        payload[pkgDir + "packageinfo.json"] =
            packageInfo(id, info.second).toByteArray(Charsets.UTF_8)

        // Každý nadřazený adresář souborů jde do tar jako samostatná položka.
        val directories = payload.keys.flatMapTo(sortedSetOf<String>()) { path ->
            buildList {
                // Each prefix up to and including a slash is collected. For example, "usr/palm/x"
                // yields "usr/" and "usr/palm/". The sorted set removes duplicates across files
                // and places each parent before its children.
                var index = path.indexOf('/')
                while (index >= 0) {
                    add(path.substring(0, index + 1))
                    index = path.indexOf('/', index + 1)
                }
            }
        }

        // Directories come before files. A null body tells writeTar to emit a directory entry.
        val tar = writeTar(directories.map { it to null } + payload.entries.map { it.toPair() })
        // Installed-Size counts only file bytes, including packageinfo.json. It leaves out tar
        // headers and padding.
        val size = payload.values.sumOf { it.size.toLong() }
        val control = writeTar(listOf("control" to control(id, info.second, size).toByteArray(Charsets.UTF_8)))

        // read requires exactly this member order.
        return writeArchive(
            listOf(
                "debian-binary" to "2.0\n".toByteArray(Charsets.US_ASCII),
                "control.tar.gz" to gzip(control),
                "data.tar.gz" to gzip(tar),
            )
        )
    }

    /**
     * Members and arTimes follow the archive order. Data and controlEntries follow tar order, and
     * control is the decoded text of the control entry.
     */
    class Contents(
        val members: List<String>,
        val control: String,
        val data: List<Entry>,
        val controlEntries: List<Entry>,
        val arTimes: List<Long>,
    ) {
        /**
         * Lookup uses the full tar path, for example "usr/palm/applications/<id>/appinfo.json". It
         * returns null for a missing path or a directory.
         */
        fun file(name: String): ByteArray? =
            data.firstOrNull { !it.dir && it.name == name }?.data
    }

    /**
     * Names carry no trailing slash. Mode, uid, gid and mtime are parsed from the header's octal
     * fields, and directories have empty data.
     */
    class Entry(
        val name: String,
        val mode: Int,
        val uid: Int,
        val gid: Int,
        val mtime: Long,
        val dir: Boolean,
        val data: ByteArray,
    )

    // Ověří, že ipk obsahuje přesně soubory z files s pevnými metadaty; vrací (id, verze).
    fun verify(ipk: ByteArray, files: Map<String, ByteArray>): Pair<String, String> {
        /**
         * getValue throws NoSuchElementException when appinfo.json is absent from files.
         */
        val (id, version) = appInfo(files.getValue("appinfo.json").toString(Charsets.UTF_8))
        val contents = read(ipk)

        /**
         * Directories are checked too. Mode is not compared.
         */
        for (member in contents.data + contents.controlEntries) {
            if (member.mtime != TIME || member.uid != 0 || member.gid != 0) throw IllegalArgumentException("")
        }
        for (time in contents.arTimes) {
            if (time != TIME) throw IllegalArgumentException("")
        }

        val expected = LinkedHashMap<String, ByteArray>()
        for ((path, data) in files) {
            expected["usr/palm/applications/$id/$path"] = data
        }
        expected["usr/palm/packages/$id/packageinfo.json"] =
            packageInfo(id, version).toByteArray(Charsets.UTF_8)

        /**
         * associate keeps only the last of equal names, so a duplicate file makes the map smaller
         * than the count.
         */
        val actual = contents.data.filter { !it.dir }.associate { it.name to it.data }
        require(actual.size == contents.data.count { !it.dir }) { "soubor v balíčku dvakrát" }
        /**
         * The message lists the extra paths first and the missing paths second.
         */
        require(actual.keys == expected.keys) {
            "jiné soubory v balíčku: ${actual.keys - expected.keys}${expected.keys - actual.keys}"
        }
        for ((path, data) in expected) {
            // contentEquals: u polí v Kotlinu == zkoumá identitu reference,
            // nikoli obsah.
            require(actual.getValue(path).contentEquals(data)) { path }
        }
        /**
         * Whole lines must match exactly, so "Package: cz.cyranix.tv2" does not satisfy id
         * "cz.cyranix.tv".
         */
        require(
            contents.control.lines().contains("Package: $id") &&
                contents.control.lines().contains("Version: $version")
        ) { "control" }

        return id to version
    }

    /**
     * Produces lowercase hex with two digits per byte, 64 characters in total.
     */
    fun sha256(data: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(data)
            .joinToString("") { "%02x".format(it) }

    /**
     * Size is the byte length of the finished ipk, and sha256 is its digest.
     */
    fun manifest(id: String, version: String, ipk: ByteArray): String =
        "{\n" +
            "  \"schema\": 1,\n" +
            "  \"platform\": \"webos\",\n" +
            "  \"id\": \"$id\",\n" +
            "  \"version\": \"$version\",\n" +
            "  \"file\": \"${fileName(id, version)}\",\n" +
            "  \"size\": ${ipk.size},\n" +
            "  \"sha256\": \"${sha256(ipk)}\"\n" +
            "}\n"

    private fun writeArchive(members: List<Pair<String, ByteArray>>): ByteArray {
        val out = ByteArrayOutputStream()
        out.write("!<arch>\n".toByteArray(Charsets.US_ASCII))
        for ((name, data) in members) {
            // Fields are the name (16), mtime (12), uid (6), gid (6), mode (8) and size (10),
            // followed by the two-byte terminator. That adds up to 60.
            val header = name.padEnd(16) +
                TIME.toString().padEnd(12) +
                0.toString().padEnd(6) +
                0.toString().padEnd(6) +
                "100644".padEnd(8) +
                data.size.toString().padEnd(10) +
                "`\n"
            // padEnd never truncates, so an overlong name or size would lengthen the header. This
            // check stops that.
            check(header.length == 60)
            out.write(header.toByteArray(Charsets.US_ASCII))
            out.write(data)
            // Member bodies start at even offsets. The pad byte is not counted in the size, and
            // read skips it using size % 2.
            if (data.size % 2 == 1) out.write('\n'.code)
        }
        return out.toByteArray()
    }

    private const val nul = '\u0000'

    private fun writeTar(entries: List<Pair<String, ByteArray?>>): ByteArray {
        val out = ByteArrayOutputStream()
        for ((path, data) in entries) {
            var name = path
            val block = ByteArray(512)
            // Searching from length - 2 ignores a directory's trailing slash. The part after the
            // cut must still fit in 100 bytes, which putField enforces.
            val prefix = if (name.length > 100) {
                val cut = name.lastIndexOf('/', name.length - 2)
                require(cut in 1..155) { "příliš dlouhá cesta $name" }
                // The expression returns the text before the cut as the prefix and leaves the text
                // after the slash in name. The slash itself is dropped, and untar puts it back.
                name.also { name = it.substring(cut + 1) }.substring(0, cut)
            } else ""
            putField(block, 0, 100, name)
            // 493 and 420 are octal 755 and 644.
            putOctal(block, 100, 8, if (data == null) 493L else 420L)
            putOctal(block, 108, 8, 0)
            putOctal(block, 116, 8, 0)
            putOctal(block, 124, 12, (data?.size ?: 0).toLong())
            putOctal(block, 136, 12, TIME)
            // Type '5' marks a directory and '0' a regular file.
            block[156] = (if (data == null) '5' else '0').code.toByte()
            putField(block, 257, 6, "ustar$nul")
            putField(block, 263, 2, "00")
            putField(block, 345, 155, prefix)
            // Při výpočtu kontrolního součtu se jeho vlastní pole počítá jako mezery.
            for (i in 148 until 156) block[i] = ' '.code.toByte()
            val sum = block.sumOf { it.toInt() and 255 }.toString(8)
            // The sum fits in six octal digits, since at most 512 × 255 = 130560 = octal 377000.
            // Bytes 154 and 155 keep their spaces, which the reader trims.
            putField(block, 148, 8, sum.padStart(6, '0') + "")
            out.write(block)
            if (data != null) {
                out.write(data)
                // Pads the data to the next 512-byte boundary. A 700-byte file gets 324 zero
                // bytes, and a 1024-byte file gets none.
                out.write(ByteArray((512 - data.size % 512) % 512))
            }
        }
        // Two zero blocks mark the end of the archive.
        out.write(ByteArray(1024))
        // Rounds the total up to a 10240-byte record. For example, 3072 bytes grow to 10240.
        out.write(ByteArray((10240 - out.size() % 10240) % 10240))
        return out.toByteArray()
    }

    private fun putField(block: ByteArray, offset: Int, width: Int, value: String) {
        val bytes = value.toByteArray(Charsets.US_ASCII)
        // Unused trailing bytes keep the block's existing zeros.
        require(bytes.size <= width) { "" + value }
        System.arraycopy(bytes, 0, block, offset, bytes.size)
    }

    private fun putOctal(block: ByteArray, offset: Int, width: Int, value: Long) {
        // Pads to width - 1 digits and leaves the last byte zero. With width 8, 420 becomes
        // "0000644" followed by a zero byte. Values too large for that many digits fail the check
        // in putField.
        putField(block, offset, width, value.toString(8).padStart(width - 1, '0') + "")
    }

    fun read(ipk: ByteArray): Contents {
        // A bare signature with no members is rejected as well.
        require(ipk.size > 8 && String(ipk, 0, 8, Charsets.US_ASCII) == "!<arch>\n") { "není to archiv ar" }
        var pos = 8
        var members = emptyList<String>()
        var data = emptyList<Entry>()
        var controlEntries = emptyList<Entry>()
        val arTimes = mutableListOf<Long>()
        while (pos < ipk.size) {
            require(pos + 60 <= ipk.size) { "useknutá hlavička ar" }
            val header = String(ipk, pos, 60, Charsets.US_ASCII)
            require(header.endsWith("`\n")) { "vadná hlavička ar" }
            // The trailing "/" used by some ar writers is removed.
            val name = header.substring(0, 16).trim().removeSuffix("/")
            arTimes += header.substring(16, 28).trim().toLong()
            // Uid, gid and mode (bytes 28 to 48) are not read. A non-numeric size throws
            // NumberFormatException.
            val size = header.substring(48, 58).trim().toInt()
            require(pos + 60 + size <= ipk.size) { "useknutý archiv" }
            val body = ipk.copyOfRange(pos + 60, pos + 60 + size)
            members = members + name
            // Unknown members are recorded but their bodies are not parsed. The order check below
            // then rejects them, along with any duplicates.
            when (name) {
                "debian-binary" -> require(body.toString(Charsets.US_ASCII) == "2.0\n") { name }
                "control.tar.gz" -> controlEntries = untar(GZIPInputStream(ByteArrayInputStream(body)).readBytes())
                "data.tar.gz" -> data = untar(GZIPInputStream(ByteArrayInputStream(body)).readBytes())
            }
            pos += 60 + size + size % 2
        }
        // Záleží na pořadí členů, ne jen na jejich sadě.
        require(members == listOf("debian-binary", "control.tar.gz", "data.tar.gz")) { "nečekané pořadí souborů: $members" }
        // Only an entry named exactly "control" in the control tar counts.
        val ctrl = controlEntries.firstOrNull { it.name == "control" }
            ?: throw IllegalArgumentException("chybí control")
        return Contents(members, ctrl.data.decodeToString(), data, controlEntries, arTimes)
    }

    private fun untar(tar: ByteArray): List<Entry> {
        val entries = ArrayList<Entry>()
        var pos = 0
        // Parsing stops at the first all-zero block or when fewer than 512 bytes remain.
        while (pos + 512 <= tar.size && (0 until 512).any { tar[pos + it].toInt() != 0 }) {
            val checksum = octal(tar, pos + 148, 8)
            // This mirrors writeTar, counting the checksum field as eight spaces.
            val computed = (0 until 512).sumOf {
                if (it in 148 until 156) {
                    ' '.code
                } else {
                    tar[pos + it].toInt() and 255
                }
            }
            require(computed.toLong() == checksum) { "vadný kontrolní součet tar" }

            val prefix = cString(tar, pos + 345, 155)
            val name = (if (prefix.isEmpty()) "" else "$prefix/") + cString(tar, pos, 100)
            val type = tar[pos + 156].toInt().toChar()
            // A zero type byte is accepted as a regular file.
            require(type == '0' || type == '5' || type == nul) { "nepodporovaný typ položky: $type" }
            val size = octal(tar, pos + 124, 12).toInt()
            entries += Entry(
                name.removeSuffix("/"),
                octal(tar, pos + 100, 8).toInt(),
                octal(tar, pos + 108, 8).toInt(),
                octal(tar, pos + 116, 8).toInt(),
                octal(tar, pos + 136, 12),
                type == '5',
                tar.copyOfRange(pos + 512, pos + 512 + size),
            )
            // The header plus data rounded up to 512. For example, a 700-byte file advances 512 +
            // 1024 bytes.
            pos += 512 + (size + 511) / 512 * 512
        }
        return entries
    }

    private fun cString(block: ByteArray, offset: Int, width: Int): String {
        var end = offset
        // Stops at the first zero byte or at the field width, whichever comes first.
        while (end < offset + width && block[end].toInt() != 0) end++
        return String(block, offset, end - offset, Charsets.US_ASCII)
    }

    private fun octal(block: ByteArray, offset: Int, width: Int): Long {
        val text = cString(block, offset, width).trim()
        // An empty field reads as 0. Spaces are trimmed, so "0000644" followed by a zero byte
        // reads as 420.
        return text.ifEmpty { "0" }.toLong(8)
    }

    // gzip složený ručně: hlavička, surový deflate, CRC32 a délka dat.
    private fun gzip(data: ByteArray): ByteArray {
        val out = ByteArrayOutputStream().apply {
            // Header fields are the magic bytes, method 8 (deflate), no flags, a zero mtime, 2 for
            // maximum compression and 3 for Unix. The zero time keeps the output identical for
            // identical input.
            write(byteArrayOf(0x1f, 0x8b.toByte(), 8, 0, 0, 0, 0, 0, 2, 3))
        }
        // Passing true omits the zlib wrapper, giving the raw deflate stream that gzip expects.
        val deflater = Deflater(Deflater.BEST_COMPRESSION, true)
        deflater.setInput(data)
        deflater.finish()
        val buf = ByteArray(8192)
        while (!deflater.finished()) out.write(buf, 0, deflater.deflate(buf))
        // Releases the deflater's native memory.
        deflater.end()
        val crc = CRC32().apply { update(data) }.value
        // The CRC32 is written first, then the input length, each as four bytes with the lowest
        // byte first.
        for (trailer in listOf(crc, data.size.toLong())) {
            for (i in 0..3) out.write((trailer shr (8 * i)).toInt() and 255)
        }
        return out.toByteArray()
    }
}
