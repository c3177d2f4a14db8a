package cz.cyranix.core

/** Fields read from the scanned screen; any subset may be null/false. */
data class LgScanResult(
    val ip: String? = null,
    val pass: String? = null,
    // The passphrase was canonicalized (O→0, I→1) and differs from the read.
    val passFixed: Boolean = false,
    // The passphrase is returned as read: it mixes O/I/0/1 with non-hex
    // letters, so which of them is meant can't be decided.
    val passUnsure: Boolean = false,
) {
    /**
     * passFixed and passUnsure don't affect completeness; an unsure pass still counts.
     */
    val complete get() = ip != null && pass != null
    val empty get() = ip == null && pass == null
}
