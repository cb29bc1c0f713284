/*
 * Adapts an (index, item) key function to the index-only form that lazy lists take.
 */
package com.selvero.xyxpos.selforder.ui

private class IndexedItemKey<T>(
    private val key: (Int, T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
