/*
 * Races the import ack against an optional authoritative snapshot, and separately finds a
 * committed receipt for a frozen command inside a snapshot, gated by
 * allowsMemoryFirstConfirmation.
 */
@file:JvmName("OrderCommandMemoryConfirmationKt")

package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.order.OrderCommandPresentationCapture
import com.selvero.xyxpos.core.data.order.OrderMutationCommitResult
import com.selvero.xyxpos.core.data.order.OrderMutationType
import com.selvero.xyxpos.core.data.order.OrderSyncBundle

import kotlinx.coroutines.selects.select

fun OrderMutationType.allowsMemoryFirstConfirmation(): Boolean = carriesNewItems

internal suspend fun awaitInitialOrderConfirmation(
    registration: OrderTaskImportAckRegistry.Registration,
    capture: OrderCommandPresentationCapture?
): OrderCommandMemoryConfirmation = select {
    // select resumes with whichever completes first; if capture or its snapshot is null, only the
    // ack is awaited.
    registration.entry.deferred.onAwait { ack -> OrderCommandMemoryConfirmation(ack = ack) }
    capture?.authoritativeSnapshot?.onAwait { snapshot ->
        OrderCommandMemoryConfirmation(snapshot = snapshot)
    }
}

/**
 * Returns the committed receipt of the frozen command once this snapshot already
 * reflects it. Only mutation types carrying new items are confirmed from memory.
 */
fun OrderSyncBundle.confirmedMemoryReceipt(
    frozen: OrderMutationEnvelope
): OrderMutationCommitResult? {
    if (!frozen.request.type.allowsMemoryFirstConfirmation()) return null
    if (order.deptId != frozen.shopId || order.id != frozen.request.orderId) return null
    // A null order revision counts as 0, so it confirms no receipt; an order revision of 4
    // confirms a receipt at revision 3.
    val receipt = mutationReceipts.firstOrNull { record ->
        record.sourceSn == frozen.sourceSn &&
            record.type == frozen.request.type &&
            record.result.commandId == frozen.commandId &&
            record.result.orderId == frozen.request.orderId &&
            record.result.orderRevision > 0 &&
            !record.result.pendingApproval &&
            record.result.paymentId == null &&
            ((order.revision ?: 0) >= record.result.orderRevision)
    } ?: return null
    return receipt.result
}
