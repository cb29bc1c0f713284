/*
 * Wires KDS state changes into reliable business messaging. The persist hook turns a local state
 * fact into a KDS_STATE_CHANGED message stored for delivery. The registered handler decodes
 * incoming messages of that type and applies them to the store.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.data.order.KdsStateSnapshot
import com.selvero.xyxpos.core.data.order.KdsStateStore
import com.selvero.xyxpos.core.data.order.KdsStateSync
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.sync.message.BusinessMessage
import com.selvero.xyxpos.sync.message.BusinessMessageHandler
import com.selvero.xyxpos.sync.message.BusinessMessageManager

internal fun installKdsStateSynchronization(messages: BusinessMessageManager) {
    KdsStateSync.persist = { database, fact, token ->
        ShopDataScope.requireUnchanged(token)
        val message = messages.buildMessage(
            BusinessMessageType.KDS_STATE_CHANGED,
            fact.eventId,
            fact.encode(),
            fact.orderId,
            expectedShopId = token.shopId,
        )
        require(message.sourceSn == fact.sourceSn)
        messages.persistReliableMessage(database, message, token)
    }
    messages.registerHandler(BusinessMessageType.KDS_STATE_CHANGED, object : BusinessMessageHandler {
        override suspend fun handle(message: BusinessMessage) {
            val token = requireNotNull(message.receivedShopScopeToken)
            val database = requireNotNull(message.receivedDatabase)
            val snapshot = KdsStateSnapshot.decodeEvent(message.body)
            // The body must agree with the envelope on shop, source, event and order, since the
            // event id doubles as the message id.
            require(
                snapshot.shopId == message.shopId &&
                    snapshot.sourceSn == message.sourceSn &&
                    snapshot.eventId == message.messageId &&
                    snapshot.orderId == message.orderId,
            )
            KdsStateStore.apply(database, snapshot, token)
        }
    })
}
