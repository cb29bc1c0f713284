/*
 * Renders one order-info row by index, keeping its expanded flag in a shared snapshot map under a
 * string key.
 */
package com.selvero.xyxpos.pos.orderlist

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderInfoRowUiState

private class StoreOrderInfoItemContent(
    private val items: List<StoreOrderInfoRowUiState>,
    private val expandedRows: SnapshotStateMap<String, Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val row = items[index]
        // The key joins a prefix, the index and the label, so index 2 with label "Tax" gives
        // "order_info:2:Tax".
        val rowKey = "order_info:" + index + ":" + row.label
        StoreOrderInfoRow(
            state = row,
            expanded = expandedRows[rowKey] == true,
            onToggle = remember(expandedRows, rowKey) { StoreOrderInfoRowToggle(expandedRows, rowKey) },
            modifier = Modifier.padding(horizontal = 24.sdp(), vertical = 7.sdp()),
        )
    }
}
