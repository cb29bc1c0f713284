/*
 * Saves a remark on an order item, or on a package item when no order item id is given.
 */
package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.core.util.OrderUtil

internal suspend fun saveRemarkAction(
    remarkTargetId: Long?,
    orderItemId: Long?,
    orderPackageItemId: Long?,
    remark: String
) {
    requireNotNull(remarkTargetId) { "菜品备注缺少目标记录" }
    if (orderItemId != null) {
        OrderUtil.updateOrderGoodsRemark(orderItemId, remark)
    } else {
        // Throws IllegalArgumentException when both ids are null.
        OrderUtil.updateOrderPackageRemark(requireNotNull(orderPackageItemId), remark)
    }
}
