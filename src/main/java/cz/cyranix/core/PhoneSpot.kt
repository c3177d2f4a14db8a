/*
 * Names a float-array box with a tilt, defaulting to zero, and compares boxes by content.
 */
package cz.cyranix.core

data class PhoneSpot(
        val name: String,
        val box: FloatArray,
        val tilt: Float = 0f
) {
    // FloatArray breaks equals/hashCode
    override fun equals(other: Any?) = other is PhoneSpot &&
            name == other.name &&
            box.contentEquals(other.box) &&
            tilt == other.tilt

    /**
     * The hash uses the array's content, so it agrees with equals.
     */
    override fun hashCode() = (name.hashCode() * 31 + box.contentHashCode()) * 31 + tilt.hashCode()
}
