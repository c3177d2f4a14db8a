package cz.cyranix.core

object LgInstall {
    const val APP_ID = "cz.cyranix.tv"
    const val SSH_PORT = 9922
    const val KEY_PORT = 9991
    const val SSH_USER = "prisoner"
    const val SESSION_PATH = "/var/luna/preferences/devmode_enabled"
    const val TEMP_DIR = "/media/developer/temp"
    const val APPINFO_PATH = "/media/developer/apps/usr/palm/applications/$APP_ID/appinfo.json"
    const val RESET_URL = "https://developer.lge.com/secure/ResetDevModeSession.dev?sessionToken="
    const val CHECK_URL = "https://developer.lge.com/secure/CheckDevModeSession.dev?sessionToken="
    const val TIMEOUT_MS = 120_000L
    private val VERSION = Regex("""\d+\.\d+\.\d+""")

    fun address(value: String): String {
        val a = value.trim()
        val p = a.split('.')
        if (p.size != 4) throw LgException(LgError.ADDRESS)
        if (!p.all { it.matches(Regex("[0-9]{1,3}")) && it.toInt() <= 255 }) {
            throw LgException(LgError.ADDRESS)
        }
        val o = p.map { it.toInt() }
        // Only private-range IPv4 hosts (or this device's loopback) with a usable last octet are accepted
        val privateV4 = o[0]==10 || o[0]==127 || (o[0]==172 && o[1] in 16..31) ||
            (o[0]==192 && o[1]==168) || (o[0]==169 && o[1]==254)
        if (!privateV4 || o[3] == 0 || o[3] == 255) throw LgException(LgError.ADDRESS)
        return a
    }

    fun passphrase(value: String): List<String> {
        val a = value.trim()
        if (a.isEmpty()) return emptyList()
        if (!a.matches(Regex("[0-9A-Za-z]{6}"))) throw LgException(LgError.PASSPHRASE)
        return listOf(a, a.uppercase()).distinct()
    }

    fun compare(a: String, b: String): Int {
        if (!a.matches(VERSION) || !b.matches(VERSION)) throw LgException(LgError.UNKNOWN_VERSION)
        val x = a.split('.').map(String::toLong)
        val y = b.split('.').map(String::toLong)
        for (i in 0..2) if (x[i] != y[i]) return x[i].compareTo(y[i])
        return 0
    }

    fun decide(installed: String?, bundled: String): LgAction {
        if (installed == null) { compare(bundled, bundled); return LgAction.INSTALL }
        val c = compare(installed, bundled)
        return when { c < 0 -> LgAction.UPDATE; c == 0 -> LgAction.LAUNCH; else -> LgAction.LAUNCH_NEWER }
    }

    fun installedVersion(appinfo: String): String {
        val o = MiniJson.obj(appinfo) ?: throw LgException(LgError.UNKNOWN_VERSION)
        if (o["id"] != APP_ID) throw LgException(LgError.VERIFY)
        val v = o["version"] as? String ?: throw LgException(LgError.UNKNOWN_VERSION)
        if (!v.matches(VERSION)) throw LgException(LgError.UNKNOWN_VERSION)
        return v
    }

    fun bundle(manifest: String, data: ByteArray): LgBundle {
        val o = MiniJson.obj(manifest) ?: throw LgException(LgError.PACKAGE)
        val version = o["version"] as? String ?: throw LgException(LgError.PACKAGE)
        if ((o["schema"] as? Long) != 1L || o["platform"] != "webos" ||
            o["id"] != APP_ID || !version.matches(VERSION) || o["file"] != LgIpk.fileName(APP_ID, version) ||
            (o["size"] as? Long) != data.size.toLong() || data.size <= 8 ||
            !data.copyOfRange(0, 8).contentEquals("!<arch>\n".toByteArray(Charsets.US_ASCII))) {
            throw LgException(LgError.PACKAGE)
        }
        val sha = LgIpk.sha256(data)
        if (o["sha256"] != sha) throw LgException(LgError.PACKAGE)
        return LgBundle(version, sha, data)
    }

    fun keyFromHttp(data: ByteArray): ByteArray {
        val text = String(data, Charsets.ISO_8859_1)
        val at = text.indexOf("\r\n\r\n").takeIf { it in 0..8192 } ?: throw LgException(LgError.KEY_SERVER)
        val status = text.lineSequence().first()
        if (!Regex("HTTP/1\\.[01] 200(?: .*)?").matches(status)) throw LgException(LgError.KEY_SERVER)
        val head = text.substring(0, at)
        if (head.lowercase().contains("transfer-encoding:")) throw LgException(LgError.KEY_SERVER)
        val body = data.copyOfRange(at + 4, data.size)
        val length = Regex("(?im)^content-length: *([0-9]+)\\r?$")
            .find(head)?.groupValues?.get(1)?.toLongOrNull()
        if (length != null && length != body.size.toLong()) throw LgException(LgError.KEY_SERVER)
        val pem = body.toString(Charsets.US_ASCII)
        if (body.size > 16384 || !pem.startsWith("-----BEGIN RSA PRIVATE KEY-----") ||
            !pem.contains("-----END RSA PRIVATE KEY-----")) throw LgException(LgError.KEY_SERVER)
        return body
    }

    fun sessionToken(text: String): String? = text.trim().takeIf { it.matches(Regex("[A-Za-z0-9]{8,256}")) }

    fun installEvent(line: String): Boolean? {
        val o = MiniJson.obj(line) ?: return null
        val details = o["details"] as? Map<String, Any?>
        fun nonZero(v: Any?) = v != null && v.toString() != "0" && v.toString() != "0.0"
        if (o["returnValue"] == false || nonZero(o["errorCode"]) || nonZero(details?.get("errorCode"))) {
            throw installError(o)
        }
        val state = (details?.get("state") as? String).orEmpty().uppercase()
        if (state.contains("FAIL") || state.contains("ERROR") || state == "CANCELLED" || state == "CANCELED") {
            throw installError(o)
        }
        return if (state == "INSTALLED" || state == "SUCCESS" || state.startsWith("SUCCESS_")) true else null
    }

    fun installError(json: Map<String, Any?>): LgException {
        fun clean(v: Any?) = (v as? String)?.replace(Regex("\\s+"), " ")
            ?.trim()?.take(200)?.ifEmpty { null }
        val details = json["details"] as? Map<String, Any?>
        val code = listOf(details?.get("errorCode"), json["errorCode"]).firstNotNullOfOrNull {
            it?.let {
                val text = if (it is Number) it.toLong().toString() else it.toString()
                text.takeIf { value -> value.matches(Regex("-?[0-9]{1,10}")) && value != "0" }
            }
        }
        val reason = listOf(details?.get("reason"), details?.get("errorText"), json["errorText"], json["reason"])
            .firstNotNullOfOrNull(::clean)
        val safe = listOfNotNull(code?.let { "errorCode=$it" }, reason).joinToString(", ")
        return LgException(
            LgError.INSTALL,
            safe.takeIf { it.isNotEmpty() }
        )
    }

    fun hostKeyOk(saved: String?, seen: String): Boolean = saved == null || saved == seen
}
