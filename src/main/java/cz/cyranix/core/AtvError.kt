/*
 * Failure reasons that AtvException carries as its code; AtvInstall.installError maps installer
 * output codes onto them.
 */
package cz.cyranix.core

/** Důvod chyby. */
enum class AtvError {
    ADDRESS,
    PACKAGE,
    CONNECT,
    WIRELESS,
    REFUSED,
    NO_ANSWER,
    SIGNATURE,
    STORAGE,
    OLD_ANDROID,
    ABI,
    INSTALL,
    VERIFY,
    UNKNOWN_VERSION,
    TIMEOUT,
    CANCELLED,
}
