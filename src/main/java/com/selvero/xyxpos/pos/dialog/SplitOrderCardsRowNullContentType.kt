/*
 * A content-type function that returns null for every item.
 */
package com.selvero.xyxpos.pos.dialog

private object SplitOrderCardsRowNullContentType : (Any?) -> Nothing? {
    override fun invoke(index: Any?): Nothing? = null
}
