/*
 * Wraps formatDateTimeText as a (String) -> String function object so it can be passed as a value.
 */
package com.selvero.xyxpos.pos.orderlist

private object DateTimeTextFormatter : (String) -> String {
    override fun invoke(value: String): String = formatDateTimeText(value)
}
