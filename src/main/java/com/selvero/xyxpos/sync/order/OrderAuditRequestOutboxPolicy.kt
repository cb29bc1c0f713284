package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.sync.message.BusinessMessage

/**
 * Decides whether an existing outbox row's frozen audit request may be reused for
 * a candidate request: both must be audit requests for the same positive order,
 * message id, shop and master data version.
 */
object OrderAuditRequestOutboxPolicy {
    fun canReuseFrozenRequest(
        existingEventType: String,
        existingAggregateId: String,
        frozenMessage: BusinessMessage,
        candidateMessage: BusinessMessage
    ): Boolean {
        // A null, zero or negative candidate order id never allows reuse.
        val orderId = candidateMessage.orderId
            ?.takeIf { it > 0L } ?: return false
        // The aggregate id is the order id's decimal string, so order 42 must match "42". A
        // changed message id, shop or master data version forces a new request.
        return existingEventType == "ORDER_AUDIT_REQUEST" &&
            existingAggregateId == orderId.toString() &&
            frozenMessage.type == BusinessMessageType.ORDER_AUDIT_REQUEST &&
            candidateMessage.type == BusinessMessageType.ORDER_AUDIT_REQUEST &&
            frozenMessage.messageId == candidateMessage.messageId &&
            frozenMessage.shopId == candidateMessage.shopId &&
            frozenMessage.masterDataVersion == candidateMessage.masterDataVersion &&
            frozenMessage.orderId == orderId
    }
}
