/*
 * Computes the next order revision, treating a null revision as zero.
 */
package com.selvero.xyxpos.core.data.order

/** 订单版本唯一推进规则。 */
fun nextOrderRevision(current: Int?): Int {
    val value = current ?: 0
    // Rejects negative values and Int.MAX_VALUE, so adding one never overflows; null gives 1.
    require(value in 0..<Int.MAX_VALUE) { "订单版本已耗尽或非法 current=$current" }
    return value + 1
}
