package cz.cyranix.core

/** Fáze instalace. */
enum class AtvPhase { PACKAGE, CONNECT, CONFIRM, CHECK, INSTALL, VERIFY, LAUNCH }
