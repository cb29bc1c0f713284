/*
 * Resolves a list index to its item's key through the supplied function.
 */
package com.selvero.xyxpos.pos.dialog

private class SplitOrderCardsRowKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
