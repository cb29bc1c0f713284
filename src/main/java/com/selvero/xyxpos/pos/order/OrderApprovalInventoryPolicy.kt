/*
 * Decides whether inventory can cover an order approval by checking each lock request against an
 * available count that the caller supplies. Requests are checked in order, and the first failure
 * returns at once. The result is sufficient only when every request passes.
 */
package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.core.data.goods.GoodsInventoryLockRequest
import com.selvero.xyxpos.core.data.goods.GoodsInventoryQuantity
import com.selvero.xyxpos.core.data.goods.GoodsInventoryTargetType
import com.selvero.xyxpos.pos.bean.order.OrderApproveInventoryStatus
import java.math.BigDecimal

internal object OrderApprovalInventoryPolicy {
    fun resolve(
        requests: List<GoodsInventoryLockRequest>,
        availableCount: (GoodsInventoryTargetType, Long) -> BigDecimal,
    ): OrderApproveInventoryStatus {
        requests.forEach { request ->
            if (request.targetId <= 0L || !GoodsInventoryQuantity.isPositive(request.count)) {
                return OrderApproveInventoryStatus.UNVERIFIED
            }
            // Any exception thrown by the lookup also yields unverified instead of propagating.
            val available = try {
                availableCount(request.targetType, request.targetId)
            } catch (exception: Exception) {
                return OrderApproveInventoryStatus.UNVERIFIED
            }
            // A negative available count skips the shortage check for this request.
            if (available >= GoodsInventoryQuantity.ZERO) {
                // Both sides are normalized before the subtraction. For example, a request of 5
                // against 3 available leaves a shortage of 2, which gives insufficient.
                val shortage = GoodsInventoryQuantity.normalize(request.count)
                    .subtract(GoodsInventoryQuantity.normalize(available))
                if (GoodsInventoryQuantity.isPositive(shortage)) {
                    return OrderApproveInventoryStatus.INSUFFICIENT
                }
            }
        }
        return OrderApproveInventoryStatus.SUFFICIENT
    }
}
