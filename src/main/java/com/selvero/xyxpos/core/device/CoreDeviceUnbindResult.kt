/*
 * Outcome of an unbind attempt, with an optional message defaulting to empty.
 */
package com.selvero.xyxpos.core.device

data class CoreDeviceUnbindResult(
    val success: Boolean,
    val message: String = ""
)
