/*
 * Backlight colour choices, each with a stored key and a display label.
 */
package com.dornetec.simcdu.core

/**
 * How the CDU **backlight** colour is rendered. The brightness mode ([BrightnessMode]) is the
 * behavioural setting.
 */
enum class BacklightColour(val key: String, val label: String) {
    ORIGINAL("original", "Original"),
    WHITE("white", "White (high contrast)");

    companion object {
        /**
         * A null or unmatched k gives null, not a default.
         */
        fun fromKey(k: String?) = entries.firstOrNull { it.key == k }
    }
}
