package cz.cyranix.core

/**
 * User-facing Xbox cloud-gaming failures as pure, testable data.
 *
 * [textKey] is the resource-bundle key the UI shows; nothing here carries raw text.
 */
enum class XboxFail {
    /** Sign-in missing or expired. */
    AUTH,

    /** XSTS refused: no Xbox profile or child account. */
    PROFILE,

    NOT_FOUND,

    OFFLINE,

    NOT_READY,

    REFUSED,

    TIMEOUT,

    /** Anything uncategorised. */
    NETWORK,

    ICE,

    KICKED,

    NO_VIDEO;

    /** Resource-bundle key for this failure's text. */
    val textKey: String get() = "xb_e_" + name.lowercase()
}
