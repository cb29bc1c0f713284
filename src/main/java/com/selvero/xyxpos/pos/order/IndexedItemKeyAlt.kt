package com.selvero.xyxpos.pos.order

internal class IndexedItemKeyAlt(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any?  {
    /**
     * Same mapping as IndexedItemKey: the key comes from the index and its item.
     */
    override fun invoke(p1: Int): Any? {
        return key(p1, items[p1])
    }
}
