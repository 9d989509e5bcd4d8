/*
 * Declares top-level drawing constants shared across the package.
 */
package com.dornetec.simcdu.ui.cdu

const val SMALL_SCREW_RADIUS = 16f

const val CROSS_ANGLE_BASE = 6
