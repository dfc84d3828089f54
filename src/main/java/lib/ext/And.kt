package lib.ext

/**
 * The byte is sign-extended to Int before masking, so (-1).toByte() and 0xFF gives 255, not -1.
 */
infix fun Byte.and(other: Int): Int = toInt() and other
