/*
 * Codes run 0 to 7 in order; TEST alone uses -2, and SWAP has no legend.
 */
package com.dornetec.simcdu.core

// Buttons of the radio control panel with their codes and legends.
enum class RcpButton(val value: Int, val legend: String) {
    OFF(0, "OFF"),
    VHF_L(1, "VHF L"), VHF_C(2, "VHF C"), VHF_R(3, "VHF R"),
    HF_L(4, "HF L"), AM(5, "AM"), HF_R(6, "HF R"),
    SWAP(7, ""),
    TEST(-2, "TEST"),
}
