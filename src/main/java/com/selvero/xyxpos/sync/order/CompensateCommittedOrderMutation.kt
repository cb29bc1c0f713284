/*
 * Passes a committed mutation receipt's order id, together with the publication source's order
 * publication, to DeferredSelfApprovalDispatchCoordinator.enqueueIfPaid.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.order.DeferredSelfApprovalDispatchCoordinator
import com.selvero.xyxpos.core.data.order.OrderMutationCommitResult

internal suspend fun enqueuePaidDispatchForReceipt(
    receipt: OrderMutationCommitResult,
    publicationSource: CommittedMutationPublicationSource,
) {
    DeferredSelfApprovalDispatchCoordinator.enqueueIfPaid(
        receipt.orderId,
        publicationSource.orderPublication,
    )
}
