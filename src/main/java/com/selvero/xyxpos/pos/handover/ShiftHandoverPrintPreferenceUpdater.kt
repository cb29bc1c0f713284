/*
 * Forwards a print-enabled choice to the shared print preference state as an invokable action.
 */
package com.selvero.xyxpos.pos.handover

internal class ShiftHandoverPrintPreferenceUpdater(
    private val state: ShiftHandoverPrintPreferenceState
) {
    operator fun invoke(printEnabled: Boolean) {
        state.update(printEnabled)
    }
}
