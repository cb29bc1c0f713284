/*
 * Renders one row of the member transaction table for a lazy-list index. Each row shares a single
 * horizontal scroll state, so the rows scroll together. The row's action handler receives the
 * detail and revoke id state holders themselves, letting a row action write the selected record id
 * that other code observes.
 */
package com.selvero.xyxpos.pos.member

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.selvero.xyxpos.pos.bean.member.MemberTransactionRecordUiState

private class MemberTransactionItemContent(
    private val items: List<MemberTransactionRecordUiState>,
    private val tableHorizontalScrollState: ScrollState,
    private val detailRecordIdState: MutableState<Long?>,
    private val revokeRecordIdState: MutableState<Long?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within the items list, or this lookup throws.
        val record = items[index]
        // Keyed on the record and both state holders, so the same handler instance survives
        // recomposition until one of them changes.
        val onAction = remember(detailRecordIdState, record, revokeRecordIdState) {
            MemberTransactionRowActionHandler(
                record = record,
                detailRecordId = detailRecordIdState,
                revokeRecordId = revokeRecordIdState,
            )
        }
        MemberTransactionTableRow(
            record = record,
            scrollState = tableHorizontalScrollState,
            onActionClick = onAction,
        )
    }
}
