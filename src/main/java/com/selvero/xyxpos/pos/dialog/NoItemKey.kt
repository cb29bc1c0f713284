/*
 * Key function that returns null for every item it is given.
 */
package com.selvero.xyxpos.pos.dialog

object NoItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
