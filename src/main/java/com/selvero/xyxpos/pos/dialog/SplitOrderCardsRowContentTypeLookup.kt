/*
 * Resolves a list index to its item's content type through the supplied function.
 */
package com.selvero.xyxpos.pos.dialog

private class SplitOrderCardsRowContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
