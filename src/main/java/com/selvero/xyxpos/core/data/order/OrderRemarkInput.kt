/*
 * Names the order, goods line or package line a remark edit targets, and its new text.
 */
package com.selvero.xyxpos.core.data.order

data class OrderRemarkInput(
    val targetType: OrderRemarkTargetType,
    val targetId: Long,
    val text: String
)
