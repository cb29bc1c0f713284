/*
 * Stores a row's expanded flag under its row key in a shared snapshot map, so Compose readers of
 * that map recompose.
 */
package com.selvero.xyxpos.pos.orderlist

import androidx.compose.runtime.snapshots.SnapshotStateMap

internal class StoreOrderInfoRowToggle(
    private val expandedRows: SnapshotStateMap<String, Boolean>,
    private val rowKey: String
) : (Boolean) -> Unit {
    override fun invoke(expanded: Boolean) {
        expandedRows[rowKey] = expanded
    }
}
