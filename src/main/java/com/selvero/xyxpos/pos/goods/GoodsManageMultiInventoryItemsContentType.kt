/*
 * Adapts a per-item content-type function into an index lookup via items[index]; out-of-range
 * indexes throw.
 */
package com.selvero.xyxpos.pos.goods

private class GoodsManageMultiInventoryItemsContentType(
    private val contentType: ((Any?) -> Any?),
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return contentType(item)
    }
}
