package com.selvero.xyxpos.pos.order

internal class IndexedItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The key comes from both the index and its item; index must be in range.
     */
    override fun invoke(index: Int): Any? {
        return key(index, items[index])
    }
}
