package com.selvero.xyxpos.pos.order

internal class IndexedItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The key comes from both the index and its item; p1 must be in range.
     */
    override fun invoke(p1: Int): Any? {
        return key(p1, items[p1])
    }
}
