/*
 * Renders the row at items[index] with MultiInventorySpecItem and writes its edits back into the
 * shared editableRows list, matched by specificationId.
 */
package com.selvero.xyxpos.pos.goods

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.selvero.xyxpos.pos.bean.goods.GoodsManageMultiInventoryRowUiState

private class GoodsManageMultiInventoryRowContent(
    private val items: List<GoodsManageMultiInventoryRowUiState>,
    private val editableRows: SnapshotStateList<GoodsManageMultiInventoryRowUiState>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val row = items[index]
        // Remembered per editableRows instance, so recomposition reuses the same callback until a
        // different list is passed.
        val onRowChanged = remember(editableRows) {
            { updatedRow: GoodsManageMultiInventoryRowUiState ->
                val rowIndex = editableRows.indexOfFirst { item ->
                    item.specificationId == updatedRow.specificationId
                }
                // An unmatched specificationId is ignored; with duplicate ids, e.g. [3, 7, 7], an
                // update for 7 replaces only index 1.
                if (rowIndex >= 0) {
                    editableRows[rowIndex] = updatedRow
                }
            }
        }

        MultiInventorySpecItem(
            state = row,
            onChange = onRowChanged
        )
    }
}
