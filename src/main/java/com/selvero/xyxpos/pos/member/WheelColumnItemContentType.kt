/*
 * Looks up the item at an index and returns contentType for that item's value.
 */
package com.selvero.xyxpos.pos.member

private class WheelColumnItemContentType(
    private val contentType: (Int) -> Any?,
    private val items: List<Int>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
