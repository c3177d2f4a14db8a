package cz.cyranix.core

/**
 * Nepodepsané balíčky .wgt pro Samsung Tizen: sestavení, čtení a kontrola.
 */
object SamsungWgt {

    /** Id aplikace ve tvaru `<balíček>.<název>`. */
    const val APP_ID = "CyraNix1.CyraNix"
    const val PACKAGE = "CyraNix1"

    /** Soubory, které mají být pro webOS i Tizen stejné. */
    val SHARED = listOf("app.js", "index.html", "style.css")

    /** Složky sdílené webOS i Tizenem. */
    val SHARED_DIRS = listOf("fonty/")

    private val VERSION = Regex("[0-9]{1,8}\\.[0-9]{1,8}\\.[0-9]{1,8}")

    /** Název nepodepsaného balíčku pro danou verzi. */
    fun fileName(version: String) = "CyraNix-Samsung-$version-nepodepsany.wgt"

    /**
     * Soubory s podpisem: `author-signature.xml` a `signatureN.xml`.
     */
    fun isSignature(name: String) = name == "author-signature.xml" ||
            name.matches(Regex("signature[0-9]+\\.xml"))

    /** (id, verze) z config.xml, s kontrolou jejich tvaru. */
    fun config(xml: String): Pair<String, String> {
        // Attributes must be double-quoted and preceded by whitespace, so an attribute whose name
        // only ends in "version" does not match.
        val version = Regex("<widget[^>]*\\sversion=\"([^\"]*)\"").find(xml)
                ?.groupValues?.get(1)
            ?: throw IllegalArgumentException("config.xml: chybí verze")
        val id = Regex("<tizen:application[^>]*\\sid=\"([^\"]*)\"").find(xml)
            ?.groupValues?.get(1)
            ?: throw IllegalArgumentException("config.xml: chybí tizen:application id")
        val pkg = Regex("<tizen:application[^>]*\\spackage=\"([^\"]*)\"").find(xml)
            ?.groupValues?.get(1)
            ?: throw IllegalArgumentException("config.xml: chybí package")

        // The version needs three dot-separated numbers of 1–8 digits each, such as "1.2.3".
        require(VERSION.matches(version)) { "config.xml: neplatná verze $version" }
        // The package is the app's own or exactly 10 letters or digits, and the id is the package,
        // a dot and 1–52 letters or digits. "CyraNix1.CyraNix" passes.
        require(pkg == PACKAGE || pkg.matches(Regex("[0-9A-Za-z]{10}"))) {
            "config.xml: balíček musí mít 10 písmen/číslic: $pkg"
        }
        require(id.startsWith("$pkg.") && id.substring(pkg.length + 1)
            .matches(Regex("[0-9A-Za-z]{1,52}"))) {
            "config.xml: id aplikace $id"
        }
        return id to version
    }

    /**
     * Verze z platforma.js (`VERZE = '…'` nebo `verze: '…'`).
     */
    fun platformVersion(js: String): String =
        Regex("(?:VERZE\\s*=|verze\\s*:)\\s*'([^']*)'").find(js)
            ?.groupValues?.get(1)
            ?: throw IllegalArgumentException("platforma.js: chybí verze")

    /**
     * Text souboru s jednotnými konci řádků, null když soubor chybí.
     */
    private fun sharedDiffNorm(bs: ByteArray?): String? =
        bs?.let { String(it, Charsets.UTF_8).replace("\r\n", "\n") }

    /** Sdílené soubory a soubory sdílených složek, které se mezi webOS a Tizenem liší. */
    fun sharedDiff(webos: Map<String, ByteArray>, tizen: Map<String, ByteArray>): List<String> {
        // Files in the shared folders are compared byte for byte. A file found on only one side
        // counts as different.
        val foundDirs = (webos.keys + tizen.keys).filter { path ->
            SHARED_DIRS.any { path.startsWith(it) }
        }.sorted().distinct().filter { key ->
            !(webos[key] != null && tizen[key]?.contentEquals(webos[key]!!) == true)
        }
        // Shared files are compared as text with CRLF turned into LF. A file missing on the webOS
        // side always counts as different.
        val foundFiles = SHARED.filter { key ->
            !(sharedDiffNorm(webos[key]) != null && sharedDiffNorm(tizen[key]) == sharedDiffNorm(webos[key]))
        }
        return foundFiles + foundDirs
    }

    /**
     * Sestaví nepodepsaný balíček (zip, deflate) se soubory seřazenými podle cesty
     * a s pevným datem.
     */
    fun build(files: Map<String, ByteArray>): ByteArray {
        // config.xml is validated before anything is written, so a bad config fails the build with
        // no output.
        val cfg = files["config.xml"]
            ?: throw IllegalArgumentException("chybí config.xml")
        config(String(cfg, Charsets.UTF_8))

        val data = java.io.ByteArrayOutputStream()
        val central = java.io.ByteArrayOutputStream()
        var i = 0;
        // Entries are sorted by path and use a fixed date, so the same files always give the same
        // bytes.
        for ((key, value) in files.toSortedMap()) {
            require(key.isNotEmpty() && !key.startsWith("/") &&
                    key.split('/').all { it.isNotEmpty() && it != "." && it != ".." }) { "neplatná cesta $key" }
            // Only printable ASCII without spaces is allowed. Names are written as ASCII with the
            // UTF-8 flag unset.
            require(key.all { it in '\u0021'..'\u007e' }) {
                "název souboru jen anglickými písmeny: $key"
            }
            // Signature files are rejected at any folder depth.
            require(!isSignature(key.substringAfterLast('/'))) {
                "podpis do balíčku nepatří: $key"
            }

            val compressed = deflate(value)
            val crc = java.util.zip.CRC32().also { it.update(value) }.value
            val start = data.size()
            val name = key.toByteArray(Charsets.US_ASCII)

            // Bitovej flag 0: bez data deskriptoru.
            data.le32(0x04034b50); data.le16(20); data.le16(0); data.le16(8)
            // The CRC and both sizes are known up front because the whole content is deflated
            // first. Method 8 means deflate.
            data.le16(DOS_TIME); data.le16(DOS_DATE); data.le32(crc)
            data.le32(compressed.size); data.le32(value.size)
            data.le16(name.size); data.le16(0)
            data.write(name); data.write(compressed)

            // 0x0314 means made by Unix (3), zip version 2.0.
            central.le32(0x02014b50); central.le16(0x0314); central.le16(20)
            central.le16(0); central.le16(8); central.le16(DOS_TIME)
            central.le16(DOS_DATE); central.le32(crc)
            central.le32(compressed.size); central.le32(value.size)
            central.le16(name.size); central.le16(0); central.le16(0)
            // The high 16 bits are the Unix mode 0100644, a regular file with rw-r--r--
            // permissions.
            central.le16(0); central.le16(0); central.le32(0x81A40000)
            central.le32(start)
            central.write(name)

            i++
        }

        // The central directory starts right after the last local entry. Its offset goes into the
        // end record.
        val cd = data.size()
        data.write(central.toByteArray())
        data.le32(0x06054b50); data.le16(0); data.le16(0)
        // There is no ZIP64 and no comment: the count is 16-bit, and the size and offset are
        // 32-bit.
        data.le16(i); data.le16(i); data.le32(central.size()); data.le32(cd); data.le16(0)
        return data.toByteArray()
    }

    /**
     * Načte soubory z balíčku; složky a dvojí názvy odmítne.
     */
    fun read(wgt: ByteArray): Map<String, ByteArray> {
        val files = LinkedHashMap<String, ByteArray>()
        java.util.zip.ZipInputStream(java.io.ByteArrayInputStream(wgt)).use { input ->
            while (true) {
                val entry = input.nextEntry ?: break
                require(!entry.isDirectory) { "složka v balíčku: ${entry.name}" }
                // A non-null result from put means the name was already seen.
                require(files.put(entry.name, input.readBytes()) == null) {
                    "soubor v balíčku dvakrát: ${entry.name}"
                }
            }
        }
        // Input without any readable entry, such as data that is not a zip, ends up here.
        require(files.isNotEmpty()) { "prázdný nebo poškozený balíček" }
        return files
    }

    /** Názvy souborů v balíčku, u nečitelného balíčku prázdný seznam. */
    fun names(wgt: ByteArray): List<String> =
        runCatching { read(wgt).keys.toList() }.getOrDefault(emptyList())

    /**
     * Ověří, že balíček obsahuje přesně dané soubory se stejným obsahem,
     * a vrátí (id, verze) z config.xml.
     */
    fun verify(wgt: ByteArray, files: Map<String, ByteArray>): Pair<String, String> {
        val back = read(wgt)
        require(back.keys == files.keys) {
            "jiné soubory v balíčku: ${back.keys - files.keys}${files.keys - back.keys}"
        }
        for ((key, value) in files) {
            require(back[key].contentEquals(value)) { "jiný obsah: $key" }
        }
        // The config is read from the given files, whose content has just been checked against the
        // archive.
        return config(String(files.getValue("config.xml"), Charsets.UTF_8))
    }

    /**
     * JSON popis balíčku.
     */
    fun manifest(id: String, version: String, wgt: ByteArray): String {
        val pkg = id.substringBefore('.')
        return "{\n" +
            "  \"schema\": 1,\n" +
            "  \"platform\": \"tizen\",\n" +
            "  \"id\": \"$id\",\n" +
            "  \"package\": \"$pkg\",\n" +
            "  \"version\": \"$version\",\n" +
            "  \"file\": \"${fileName(version)}\",\n" +
            "  \"size\": ${wgt.size},\n" +
            "  \"sha256\": \"${LgIpk.sha256(wgt)}\",\n" +
            "  \"signed\": false\n" +
            "}\n"
    }

    private fun java.io.ByteArrayOutputStream.le16(v: Int) {
        write(v and 0xff); write((v shr 8) and 0xff)
    }

    private fun java.io.ByteArrayOutputStream.le32(v: Long) {
        for (i in 0 until 4) write(((v shr (8 * i)) and 0xff).toInt())
    }

    /**
     * The value is masked to unsigned, so 0x81A40000 keeps its high bit.
     */
    private fun java.io.ByteArrayOutputStream.le32(v: Int) = le32(0xffffffffL and v.toLong())

    private fun deflate(data: ByteArray): ByteArray {
        val out = java.io.ByteArrayOutputStream()
        // nowrap = true gives raw deflate without the zlib header, which zip entries require.
        val d = java.util.zip.Deflater(java.util.zip.Deflater.BEST_COMPRESSION, true)
        d.setInput(data); d.finish()
        val buf = ByteArray(8192)
        while (!d.finished()) out.write(buf, 0, d.deflate(buf))
        d.end()
        return out.toByteArray()
    }

    // Pevné datum a čas DOS: 1980-01-01 00:00.
    private const val DOS_TIME = 0
    /**
     * The DOS date holds year-1980 in bits 9–15, month in bits 5–8 and day in bits 0–4. Here that
     * is 0x21, and time 0 is 00:00:00.
     */
    private const val DOS_DATE = (0 shl 9) or (1 shl 5) or 1
}
