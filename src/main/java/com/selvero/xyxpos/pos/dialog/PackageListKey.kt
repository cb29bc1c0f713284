/*
 * Maps a list index to the lazy-list key derived from that package item.
 */
package com.selvero.xyxpos.pos.dialog

private class PackageListKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
