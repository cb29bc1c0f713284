/*
 * Maps a list index to the content type of that item.
 */
package com.selvero.xyxpos.pos.dialog

class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An out-of-range index throws from the list lookup.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
