/*
 * Enumerates four action constants; the enum carries no data or behaviour.
 */
package cz.cyranix.core

enum class LgAction { INSTALL, UPDATE, LAUNCH, LAUNCH_NEWER }
