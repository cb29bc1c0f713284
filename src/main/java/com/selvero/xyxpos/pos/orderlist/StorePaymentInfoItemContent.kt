/*
 * Renders one payment-info row by index, keeping its expanded flag in a shared snapshot map under
 * a "payment_info:" string key.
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

private class StorePaymentInfoItemContent(
    private val items: List<StoreOrderInfoRowUiState>,
    private val expandedRows: SnapshotStateMap<String, Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val row = items[index]
        // Index 0 with label "Total" gives "payment_info:0:Total", and rows with the same index
        // and label share one flag.
        val rowKey = "payment_info:" + index + ":" + row.label
        StoreOrderInfoRow(
            state = row,
            emphasized = row.labelResId == R.string.pos_store_order_amount_receivable,
            expanded = expandedRows[rowKey] == true,
            onToggle = remember(expandedRows, rowKey) { StorePaymentInfoRowToggle(expandedRows, rowKey) },
            modifier = Modifier.padding(horizontal = 24.sdp(), vertical = 7.sdp()),
        )
    }
}
