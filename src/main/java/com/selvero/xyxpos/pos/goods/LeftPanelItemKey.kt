/*
 * Maps an index to the key of items[index] via key.
 */
package com.selvero.xyxpos.pos.goods

private class LeftPanelItemKey(
    private val key: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
