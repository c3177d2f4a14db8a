package cz.cyranix.core

enum class LgPhase { PACKAGE, KEY, CONNECT, CHECK, UPLOAD, INSTALL, VERIFY, LAUNCH }
