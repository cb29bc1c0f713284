/*
 * Turns an index into a lazy-list item key by passing the index and its item to key.
 */
package com.selvero.xyxpos.pos.orderlist

private class StoreOrderItemKey10(
    private val key: (Int, Any?) -> Any,
    private val items: List<*>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
