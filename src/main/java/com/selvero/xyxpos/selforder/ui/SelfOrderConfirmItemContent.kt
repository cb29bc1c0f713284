/*
 * Renders the cart row at a lazy-list index and draws a divider under every row except the last;
 * the LazyItemScope argument is not read.
 */
package com.selvero.xyxpos.selforder.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.selvero.xyxpos.selforder.bean.SelfOrderCartItemUiState
import com.selvero.xyxpos.selforder.bean.SelfOrderConfirmUiState

private class SelfOrderConfirmItemContent(
    private val items: List<SelfOrderCartItemUiState>,
    private val uiState: SelfOrderConfirmUiState,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        SelfOrderConfirmItemRow(
            state = items[index],
            showDivider = index < uiState.items.lastIndex,
        )
    }
}
