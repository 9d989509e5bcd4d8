package com.dornetec.simcdu.core

/** A route segment: its via and to entries and its index. */
data class Segment(val via: String, val to: String, val index: Int)
