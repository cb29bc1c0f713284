/*
 * Holds a detail id, context JSON and token, and on invocation passes them unchanged to
 * OrderUtil.completeApprovalContinuation.
 */
package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

internal class FinishApprovalCompleteBlock(
    private val detailId: Long,
    private val contextJson: String,
    private val continuationToken: ShopDataScopeToken
) {
    suspend operator fun invoke() {
        OrderUtil.completeApprovalContinuation(detailId, contextJson, continuationToken)
    }
}
