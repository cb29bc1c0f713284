/*
 * Binds one merged tile to the tile callback so it can be handed on as a no-argument click handler
 * that calls the callback with that tile.
 */
package com.selvero.xyxpos.kds

import com.selvero.xyxpos.kds.bean.KdsMergedDishTileUiState

/** KDS MERGED DISH CLICK CAPTURE. KDS合并菜品点击捕获。 */
internal class KdsMergedDishTileClick(
    private val onMergedDishTileClick: (KdsMergedDishTileUiState) -> Unit,
    private val tile: KdsMergedDishTileUiState
) : () -> Unit {
    override fun invoke() {
        onMergedDishTileClick(tile)
    }
}
