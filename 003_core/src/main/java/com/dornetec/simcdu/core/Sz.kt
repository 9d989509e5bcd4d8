/*
 * Width and height pair with value equality from the data class.
 */
package com.dornetec.simcdu.core

data class Sz(
    val width: Double,
    val height: Double
)
