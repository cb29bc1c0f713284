/*
 * Answers null for every index, whatever index is passed.
 */
package com.selvero.xyxpos.pos.orderlist

private object DefaultItemKey : (Int) -> Any? {
    override fun invoke(index: Int): Any? = null
}
