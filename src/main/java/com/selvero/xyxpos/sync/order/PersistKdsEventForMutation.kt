/*
 * Decides whether a committed mutation gets a kitchen display event persisted and dispatched. The
 * event is skipped for held-draft requests and for cancels or refunds that left the order revision
 * unchanged. Otherwise the kitchen baseline JSON, the committed detail id and the capture-failure
 * flag are passed through.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.order.OrderMutationCommitResult
import com.selvero.xyxpos.core.data.order.OrderMutationType
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

internal suspend fun OrderSyncTaskService.persistKdsEventForMutation(
    envelope: OrderMutationEnvelope,
    receipt: OrderMutationCommitResult,
    shopToken: ShopDataScopeToken,
    source: CommittedMutationPublicationSource,
    kitchenBaseline: String,
    kitchenCaptureFailed: Boolean,
) {
    val kitchenAuthorityWasToolOnly = envelope.request.asHeldDraft
    // A cancel or refund that did not advance the order revision produces no kitchen event.
    val unchangedCancellation =
        envelope.request.type in setOf(
            OrderMutationType.CANCEL_ORDER,
            OrderMutationType.REFUND_ORDER,
        ) && receipt.orderRevision <= envelope.request.baseOrderRevision
    // For example, a CANCEL_ORDER based on revision 7 that commits at revision 7 is skipped, while
    // one that commits at revision 8 produces an event.
    if (!kitchenAuthorityWasToolOnly && !unchangedCancellation) {
        persistAndDispatchOrderMutationKdsEvent(
            envelope = envelope,
            shopToken = shopToken,
            publicationSource = source,
            kitchenAuthorityBaselineJson = kitchenBaseline,
            committedOrderDetailId = receipt.detailId,
            kitchenAuthorityCaptureFailed = kitchenCaptureFailed,
        )
    }
}
