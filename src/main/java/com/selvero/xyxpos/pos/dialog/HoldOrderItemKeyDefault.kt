/*
 * Fallback function that ignores its argument and always returns null.
 */
package com.selvero.xyxpos.pos.dialog

internal object HoldOrderItemKeyDefault : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
