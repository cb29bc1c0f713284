/*
 * Shows language selection whenever a local activation existed on entry; at PRECHECK it shows only
 * without a pending language; otherwise it never shows.
 */
package com.selvero.xyxpos.ordersystem.activation

internal object ActivationInactiveEntryPolicy {
    fun shouldShowLanguageSelection(
        currentStage: ActivationEntryStage,
        hadLocalActivationOnEntry: Boolean,
        hasPendingLanguage: Boolean
    ): Boolean = when {
        hadLocalActivationOnEntry -> true
        currentStage == ActivationEntryStage.PRECHECK -> !hasPendingLanguage
        else -> false
    }
}
