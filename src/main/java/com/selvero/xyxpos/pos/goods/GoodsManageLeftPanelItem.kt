/*
 * Draws one stock row of a lazy list by index. It passes the page's showCounts setting and both
 * row callbacks straight through to GoodsManageStockRow.
 */
package com.selvero.xyxpos.pos.goods

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.selvero.xyxpos.pos.bean.goods.GoodsManageStockRowUiState

internal class GoodsManageLeftPanelItem(
    private val items: List<GoodsManageStockRowUiState>,
    private val page: GoodsManagePage,
    private val onRowAction: (GoodsManageStockRowUiState) -> Unit,
    private val onRowClick: (GoodsManageStockRowUiState) -> Unit,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // An index outside items throws IndexOutOfBoundsException.
        GoodsManageStockRow(
            row = items[index],
            showCounts = page.showCounts,
            onActionClick = onRowAction,
            onRowClick = onRowClick,
        )
    }
}
