/*
 * One keyboard key: its shown label and an accent, Normal by default.
 */
package com.selvero.xyxpos.pos.dialog

internal data class CashFloatKeyboardItem(
    val label: String,
    val accent: CashFloatKeyboardAccent = CashFloatKeyboardAccent.Normal
)
