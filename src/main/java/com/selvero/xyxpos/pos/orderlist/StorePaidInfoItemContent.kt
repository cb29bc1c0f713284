/*
 * Renders one paid-info row by index, keeping its expanded flag in a shared snapshot map under the
 * key from storeOrderPaidInfoItemKey.
 */
package com.selvero.xyxpos.pos.orderlist

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderInfoRowUiState

private class StorePaidInfoItemContent(
    private val items: List<StoreOrderInfoRowUiState>,
    private val expandedRows: SnapshotStateMap<String, Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val row = items[index]
        val rowKey = storeOrderPaidInfoItemKey(index, row)
        StoreOrderInfoRow(
            state = row,
            emphasized = row.labelResId == R.string.pos_amount_actually_received,
            expanded = expandedRows[rowKey] == true,
            onToggle = remember(expandedRows, rowKey) { StorePaidInfoRowToggle(expandedRows, rowKey) },
            modifier = Modifier.padding(horizontal = 24.sdp(), vertical = 7.sdp()),
        )
    }
}
