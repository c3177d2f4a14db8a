/*
 * Value record whose generated equals compares image and box arrays by reference.
 */
package cz.cyranix.core

data class E(
        val top: Float,
        val text: String,
        val side: Char,
        val image: FloatArray?,
        val box: FloatArray?,
        val name: String?,
        val attach: Boolean
)
