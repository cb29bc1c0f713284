/*
 * Wraps a key function of index and item so a lazy grid can ask for a key by index alone. The
 * merged tile at that index fills the item argument.
 */
package com.selvero.xyxpos.kds

import com.selvero.xyxpos.kds.bean.KdsMergedDishTileUiState

/** KDS MERGED DISH ITEM KEY CAPTURE. KDS合并菜品项key捕获。 */
private class KdsMergedDishItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<KdsMergedDishTileUiState>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
