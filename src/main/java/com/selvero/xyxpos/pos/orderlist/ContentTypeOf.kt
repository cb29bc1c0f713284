/*
 * Resolves a position to its item, then returns that item's content type.
 */
package com.selvero.xyxpos.pos.orderlist

private class ContentTypeOf(
    private val contentType: (Int) -> Any?,
    private val items: List<Int>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
