/*
 * Wraps an LgError code; the message is the code's name, plus ": detail" when detail is non-null.
 */
package cz.cyranix.core

class LgException(val code: LgError, val detail: String? = null) : Exception("${code.name}${detail?.let { ": $it" } ?: ""}")
