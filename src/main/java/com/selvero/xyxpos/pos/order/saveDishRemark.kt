/*
 * Saves a dish remark to an order item or to a package item.
 */
package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.core.util.OrderUtil

internal suspend fun saveDishRemark(
    remark: String,
    selectedOrderItemId: Long?,
    selectedPackageItemId: Long?,
) {
    // An order item id wins when both ids are set; if both are null, nothing is saved and no error
    // is raised.
    when {
        selectedOrderItemId != null -> {
            OrderUtil.updateOrderGoodsRemark(
                itemId = selectedOrderItemId,
                remark = remark,
            )
        }

        selectedPackageItemId != null -> {
            OrderUtil.updateOrderPackageRemark(
                packageItemId = selectedPackageItemId,
                remark = remark,
            )
        }
    }
}
