package com.dornetec.simcdu.helper.xplane

/** One layer of display text, with its size flag and colour letter. */
data class Layer(val text: String, val big: Boolean, val colour: Char)
