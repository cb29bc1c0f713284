/*
 * Records one payment-info row's expanded flag under its key in the shared snapshot map that
 * Compose observes.
 */
package com.selvero.xyxpos.pos.orderlist

import androidx.compose.runtime.snapshots.SnapshotStateMap

internal class StorePaymentInfoRowToggle(
    private val expandedRows: SnapshotStateMap<String, Boolean>,
    private val rowKey: String
) : (Boolean) -> Unit {
    override fun invoke(expanded: Boolean) {
        expandedRows[rowKey] = expanded
    }
}
