/*
 * Resolves the operator for an order mutation: validates the execution and shop token, picks a
 * member id from the request or the stored order, asks the operator resolver, then validates again
 * before returning its result.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import kotlin.coroutines.CoroutineContext

private suspend fun submitOrderMutationActor(
    request: OrderMutationRequest,
    database: CoreRoomDatabase,
    expectedShopToken: ShopDataScopeToken,
    execution: CoroutineContext,
    validateExecution: () -> Unit
): Pair<Long, String?>? {
    OrderSyncBridge.validateOrderMutationSubmission(execution, validateExecution, expectedShopToken)
    // Quick orders use only the request's member; others fall back to the stored order's member.
    val resolvedMemberId = when {
        request.type == OrderMutationType.CREATE_QUICK_ORDER -> request.vipMemId
        // A missing stored order, or one without a member, passes null to the resolver.
        request.vipMemId != null -> request.vipMemId
        else -> database.orderInfoDao()
            .getByIdForShop(request.orderId, expectedShopToken.shopId)
            ?.vipMemId
    }
    val actor = OrderProcessOperatorResolver.resolve(
        database,
        expectedShopToken,
        resolvedMemberId
    )
    // Repeated after the suspending lookups, before the result is returned.
    OrderSyncBridge.validateOrderMutationSubmission(execution, validateExecution, expectedShopToken)
    return actor
}
