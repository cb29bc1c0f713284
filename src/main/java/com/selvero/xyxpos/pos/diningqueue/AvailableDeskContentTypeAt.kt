/*
 * Maps a list index to the content type computed for that item.
 */
package com.selvero.xyxpos.pos.diningqueue

internal class AvailableDeskContentTypeAt<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
