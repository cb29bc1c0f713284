/*
 * Ignores its argument and always returns null as the key.
 */
package com.selvero.xyxpos.pos.diningqueue

internal object FilterNullKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
