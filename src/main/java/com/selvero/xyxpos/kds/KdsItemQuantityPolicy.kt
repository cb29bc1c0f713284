/*
 * Turns a possibly null dish quantity into a non-negative count, treating null as zero.
 */
package com.selvero.xyxpos.kds

/**
 * 数量异常（为空或为负数）时按 0 处理；退款数量不参与计算。
 */
object KdsItemQuantityPolicy {
    fun activeQuantity(quantity: Int?, refundCount: Int?): Int =
        (quantity ?: 0).coerceAtLeast(0)
}
