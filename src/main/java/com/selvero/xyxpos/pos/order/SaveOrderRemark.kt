package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.core.util.OrderUtil

/** 保存订单备注。 */
internal suspend fun saveOrderRemark(orderId: Long, noteContent: String) {
    // Takes a non-null orderId, unlike the other order updates here.
    OrderUtil.updateOrderRemark(orderId, noteContent)
}
