/*
 * A function object that maps every input value to null.
 */
package com.selvero.xyxpos.pos.member

private object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = null
}
