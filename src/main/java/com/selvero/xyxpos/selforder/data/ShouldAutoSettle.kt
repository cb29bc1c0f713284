/*
 * Decides whether a paid order may be settled automatically, using its flow config and the
 * approval states of its detail lines, all read under one shop-scope check.
 */
package com.selvero.xyxpos.selforder.data

import com.selvero.xyxpos.core.data.order.OrderInfoEntity
import com.selvero.xyxpos.core.data.order.OrderSettlementProgressPolicy
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

internal suspend fun shouldAutoSettle(
    token: ShopDataScopeToken,
    repository: SelfPaymentRepository,
    orderId: Long,
    order: OrderInfoEntity,
): Boolean {
    // Both reads run inside withUnchanged, which ties them to the token's shop. A missing flow
    // config passes a null autoSettle to the policy.
    return ShopDataScope.withUnchanged(token) {
        val autoSettle = repository.database.orderFlowConfigDao().getById(
            id = orderId,
            shopId = token.shopId,
        )?.autoSettle
        // fullyPaid is fixed to true here.
        OrderSettlementProgressPolicy.canAutomaticallySettle(
            autoSettle = autoSettle,
            receptionPay = order.receptionPay,
            fullyPaid = true,
            approvalStatuses = repository.database.orderInfoDetailDao().getByOrderId(
                orderId = orderId,
                shopId = token.shopId,
            ).map { detail -> detail.approveStatus },
        )
    }
}
