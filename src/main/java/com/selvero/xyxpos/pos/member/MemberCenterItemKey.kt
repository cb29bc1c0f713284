/*
 * Looks up an item by index and returns its key.
 */
package com.selvero.xyxpos.pos.member

private class MemberCenterItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
