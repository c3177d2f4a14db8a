package cz.cyranix.core

/** Čitelná chyba. [code] je vždy; [detail] je volitelný technický text. */
class AtvException(val code: AtvError, val detail: String? = null) :
    Exception(code.name + (detail?.let { ": $it" } ?: ""))
