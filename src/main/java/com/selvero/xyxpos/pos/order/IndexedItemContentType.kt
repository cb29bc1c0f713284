/*
 * Gives null as the content type for every in-range index.
 */
package com.selvero.xyxpos.pos.order

internal class IndexedItemContentType(
    val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
