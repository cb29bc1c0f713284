/*
 * Maps a lazy list's item index to its content type through items.
 */
package com.selvero.xyxpos.pos.table

class TableOrderItemContentType<T : Any>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
