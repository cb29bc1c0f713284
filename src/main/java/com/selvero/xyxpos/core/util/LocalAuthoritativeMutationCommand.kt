package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.order.OrderMutationCommitContext
import com.selvero.xyxpos.core.data.order.OrderMutationRequest
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

/**
 * One order mutation to commit locally: the request, the shop it must still belong to and the
 * context of its command.
 */
data class LocalAuthoritativeMutationCommand(
    val request: OrderMutationRequest,
    val expectedShopToken: ShopDataScopeToken,
    val commitContext: OrderMutationCommitContext,
)
