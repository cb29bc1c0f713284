/*
 * Turns an index into its item's key; bad indices throw.
 */
package com.selvero.xyxpos.pos.diningqueue

internal class AvailableDeskKeyAt<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
