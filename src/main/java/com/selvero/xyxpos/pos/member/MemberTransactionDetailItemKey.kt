/*
 * Maps a list index to its item's key by applying the key function to items[index].
 */
package com.selvero.xyxpos.pos.member

private class MemberTransactionDetailItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {

    override fun invoke(index: Int): Any {
        val item = items[index]
        return key(item)
    }
}
