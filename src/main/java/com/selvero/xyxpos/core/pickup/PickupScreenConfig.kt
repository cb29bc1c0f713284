/*
 * Per-screen display settings, defaulting to disabled, full layout, English, silent and zero
 * display minutes.
 */
package com.selvero.xyxpos.core.pickup

data class PickupScreenConfig(
    val sn: String = "",
    val name: String = "",
    val enabled: Boolean = false,
    val layout: PickupLayout = PickupLayout.FULL,
    val language: String = LANGUAGE_ENGLISH,
    val voice: Boolean = false,
    val displayMinutes: Int = 0,
)

const val LANGUAGE_ENGLISH = "ENGLISH"
