/*
 * A function that returns null for every item it is given.
 */
package com.selvero.xyxpos.pos.member

private object MemberTransactionDetailNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
