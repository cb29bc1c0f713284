/*
 * Derives a lazy-list key from the item value at an index.
 */
package com.selvero.xyxpos.pos.member

private class WheelColumnItemKey(
    private val key: (Int) -> Any,
    private val items: List<Int>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
