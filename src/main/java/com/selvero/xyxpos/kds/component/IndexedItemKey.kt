package com.selvero.xyxpos.kds.component

/**
 * Key provider for an indexed lazy list: maps a position to the key
 * computed by [key] for the item at that position.
 */
internal class IndexedItemKey(
    private val key: (index: Int, item: Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * An index outside items throws before key is called.
     */
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
