/*
 * Maps a list index to the content type computed from that item.
 */
package com.selvero.xyxpos.pos.dialog

private class DishListContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
