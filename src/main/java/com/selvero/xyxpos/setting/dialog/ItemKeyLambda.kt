/*
 * Maps a grid index to the key of the item at that index.
 */
package com.selvero.xyxpos.setting.dialog

private class ItemKeyLambda(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
