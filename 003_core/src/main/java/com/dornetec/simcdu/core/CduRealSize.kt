/*
 * Fixed physical dimensions in inches, converted to pixels with a given DPI.
 */
package com.dornetec.simcdu.core

/**
 * Physical CDU size in inches, used with the device DPI to size the display
 * at real size.
 */
object CduRealSize {
    const val WIDTH_INCHES = 5.75
    const val HEIGHT_INCHES = 9.0
    /**
     * Example: at 160 DPI the width is 920 pixels.
     */
    fun widthPixels(xdpi: Double) = WIDTH_INCHES * xdpi
}
