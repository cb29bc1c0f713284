/*
 * Turns an in-range index into a key by passing the index and its item to key.
 */
package com.selvero.xyxpos.pos.order

internal class IndexedItemKeyAlt(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any?  {
    override fun invoke(index: Int): Any? {
        return key(index, items[index])
    }
}
