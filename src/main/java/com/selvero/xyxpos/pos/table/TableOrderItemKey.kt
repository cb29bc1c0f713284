/*
 * Maps a lazy list's item index to its item's key.
 */
package com.selvero.xyxpos.pos.table

class TableOrderItemKey<T : Any>(
    private val key: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
