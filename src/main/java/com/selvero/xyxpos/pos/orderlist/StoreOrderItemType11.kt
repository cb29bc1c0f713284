package com.selvero.xyxpos.pos.orderlist

private class StoreOrderItemType11(private val items: List<*>) : (Int) -> Any? {
    // Items have no content type; the item is still read so a bad index fails.
    override fun invoke(index: Int): Any? {
        items[index]
        // Returning null gives every row the same content type.
        return null
    }
}
