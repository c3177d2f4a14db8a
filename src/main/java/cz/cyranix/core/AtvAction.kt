package cz.cyranix.core

/** Co se má po úspěšné kontrole udělat. */
enum class AtvAction { INSTALL, UPDATE, LAUNCH, LAUNCH_NEWER }
