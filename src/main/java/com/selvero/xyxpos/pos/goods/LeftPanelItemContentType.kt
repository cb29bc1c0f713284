/*
 * Returns the content type of items[index], as computed by the given function.
 */
package com.selvero.xyxpos.pos.goods

private class LeftPanelItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
