/*
 * Function object that ignores its item and always returns null as the key.
 */
package com.selvero.xyxpos.pos.goods

internal object DefaultLazyItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
