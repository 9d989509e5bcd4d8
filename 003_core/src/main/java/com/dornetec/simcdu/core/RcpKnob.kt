/*
 * Names the three rotary controls that control can return as hit targets.
 */
package com.dornetec.simcdu.core

enum class RcpKnob { HF_SENS, BIG, SMALL }
