/*
 * Describes one keyboard key; its shown text defaults to its action string.
 */
package com.selvero.xyxpos.pos.dialog

internal data class OpenDeskGuestKeyboardKey(
    val action: String,
    val displayText: String = action,
    val labelResId: Int? = null,
    val isBackspace: Boolean = false
)
