/*
 * Lists the standby timeouts in minutes and formats them as labels, with 0 meaning off.
 */
package com.dornetec.simcdu.core

/** Screen standby timeout choices. */
object ScreenStandby {
    val CHOICES = listOf(15, 30, 60, 180, 0) // minutes; 0 = off

    fun label(minutes: Int): String = if (minutes == 0) "Off" else "$minutes min"
}
