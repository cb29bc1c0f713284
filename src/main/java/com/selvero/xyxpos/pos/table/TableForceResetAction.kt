/*
 * Publishes a prepared force-reset target; TableForceResetRequest passes this action to the
 * clear-desk authorization.
 */
package com.selvero.xyxpos.pos.table

import androidx.compose.runtime.MutableState

internal class TableForceResetAction(
    private val target: TableForceResetTarget,
    private val pendingForceReset: MutableState<TableForceResetTarget?>
) : () -> Unit {
    override fun invoke() {
        pendingForceReset.value = target
    }
}
