package cz.cyranix.core

/**
 * Where the outside web services are reached: at their own addresses, or — when the system
 * property `cyranix.hosts` names a base such as `http://127.0.0.1:8780` — all at that one server,
 * with the original host as the first path segment (the stand-ins on this machine, see README).
 */
object Hosts {
    @Volatile var base: String? = System.getProperty("cyranix.hosts")

    /** [url] as it is reached now. */
    fun url(url: String): String {
        val b = base ?: return url
        return b.trimEnd('/') + "/" + url.substringAfter("://")
    }
}
