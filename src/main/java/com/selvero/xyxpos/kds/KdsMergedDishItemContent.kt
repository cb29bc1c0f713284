/*
 * Draws one merged dish tile of a lazy grid by index and builds its click handler. The handler is
 * a KdsMergedDishTileClick that forwards this tile to the shared callback.
 */
package com.selvero.xyxpos.kds

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.selvero.xyxpos.kds.bean.KdsMergedDishTileUiState
import com.selvero.xyxpos.kds.component.KdsMergedDishTile

/** KDS MERGED DISH ITEM CONTENT CAPTURE. KDS合并菜品项内容捕获。 */
private class KdsMergedDishItemContent(
    private val items: List<KdsMergedDishTileUiState>,
    private val onMergedDishTileClick: (KdsMergedDishTileUiState) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val tile = items[index]

        // Keying remember on both values keeps the same handler object across recompositions until
        // the callback or the tile changes. For example, if a different tile moves to index 3, a
        // fresh handler bound to that tile is built.
        val onClick = remember(onMergedDishTileClick, tile) {
            KdsMergedDishTileClick(
                onMergedDishTileClick = onMergedDishTileClick,
                tile = tile
            )
        }

        KdsMergedDishTile(
            tile = tile,
            onClick = onClick,
            modifier = Modifier
        )
    }
}
