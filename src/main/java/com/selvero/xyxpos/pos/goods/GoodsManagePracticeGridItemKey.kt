package com.selvero.xyxpos.pos.goods

/**
 * Maps a grid index to its tile's key; index must be within items.
 */
private class GoodsManagePracticeGridItemKey(
    private val key: (GoodsManageTile) -> Any?,
    private val items: List<GoodsManageTile>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
