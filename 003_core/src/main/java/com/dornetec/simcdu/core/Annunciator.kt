package com.dornetec.simcdu.core

/** Desired state for one annunciator: a label, its light colour and whether it is red. */
data class Annunciator(val label: String, val light: CduLights, val red: Boolean)
