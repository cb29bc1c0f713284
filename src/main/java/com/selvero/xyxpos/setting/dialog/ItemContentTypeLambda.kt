/*
 * Maps a grid index to the content type of the item at that index.
 */
package com.selvero.xyxpos.setting.dialog

private class ItemContentTypeLambda(
    private val contentType: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
