/*
 * Looks up the item at a position and returns its key.
 */
package com.selvero.xyxpos.pos.orderlist

private class ItemKeyOf(
    private val key: (Int) -> Any,
    private val items: List<Int>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
