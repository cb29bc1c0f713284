/*
 * Lazy list content type lookup that gives every valid index one fixed type string.
 */
package com.selvero.xyxpos.selforder.ui

private class IndexedContentType(
    private val items: List<*>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        items[index]
        return "self_product_practice_group"
    }
}
