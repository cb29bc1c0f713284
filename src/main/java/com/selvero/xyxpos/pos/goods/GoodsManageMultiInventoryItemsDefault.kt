/*
 * A singleton function that ignores its argument and always returns null.
 */
package com.selvero.xyxpos.pos.goods

private object GoodsManageMultiInventoryItemsDefault : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
