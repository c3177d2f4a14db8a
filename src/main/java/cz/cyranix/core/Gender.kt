package cz.cyranix.core

/** Rod mluvčího. */
enum class Gender { M, F }
