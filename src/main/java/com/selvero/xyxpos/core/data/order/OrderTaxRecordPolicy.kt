/*
 * A tax record counts only when its status is exactly true and both IDs are positive and equal; a
 * null status never counts.
 */
package com.selvero.xyxpos.core.data.order

fun OrderTaxRecordEntity.isEffectiveForOrder(
    targetOrderId: Long?,
    shopId: Long?,
): Boolean {
    if (targetOrderId == null || targetOrderId <= 0L || shopId == null || shopId <= 0L) {
        return false
    }
    return status == true &&
        orderId == targetOrderId &&
        deptId == shopId
}
