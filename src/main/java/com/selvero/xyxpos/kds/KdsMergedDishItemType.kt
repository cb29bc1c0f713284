package com.selvero.xyxpos.kds

import com.selvero.xyxpos.kds.bean.KdsMergedDishTileUiState

/** KDS MERGED DISH ITEM TYPE CAPTURE. KDS合并菜品项类型捕获。 */
private class KdsMergedDishItemType(
    private val items: List<KdsMergedDishTileUiState>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Throws on an out-of-range index; all tiles share the null type.
        items[index]

        return null
    }
}
