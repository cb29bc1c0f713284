/*
 * Turns a per-item key function into an index lookup via items[index], keeping keys non-null.
 */
package com.selvero.xyxpos.pos.goods

private class GoodsManageMultiInventoryItemsKey(
    private val key: ((Any?) -> Any),
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        val item = items[index]
        return key(item)
    }
}
