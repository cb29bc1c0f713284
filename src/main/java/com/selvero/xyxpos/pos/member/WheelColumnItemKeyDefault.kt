/*
 * An index-to-key function that returns null for every index.
 */
package com.selvero.xyxpos.pos.member

private object WheelColumnItemKeyDefault : (Int) -> Any? {
    override fun invoke(index: Int) = null
}
