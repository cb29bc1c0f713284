/*
 * Hands the committed order id and the source's order publication to
 * DeferredSelfApprovalDispatchCoordinator.enqueueIfPaid, with the third argument fixed to false.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.order.DeferredSelfApprovalDispatchCoordinator
import com.selvero.xyxpos.core.data.order.OrderMutationCommitResult

internal suspend fun enqueueCommittedOrderPublication(
    receipt: OrderMutationCommitResult,
    source: CommittedMutationPublicationSource,
) {
    DeferredSelfApprovalDispatchCoordinator.enqueueIfPaid(
        receipt.orderId,
        source.orderPublication,
        false,
    )
}
