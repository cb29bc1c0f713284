/*
 * Answers a shop settings request through MemberHandoverSettingsExchange, using one origin
 * captured from the received database and settings source.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.sync.message.BusinessMessage
import com.selvero.xyxpos.sync.message.BusinessMessageHandler

internal object OrderSyncShopSettingsHandler : BusinessMessageHandler {
    override suspend fun handle(message: BusinessMessage) {
        val receivedDatabase = requireNotNull(message.receivedDatabase)
        val context = requireNotNull(message.receivedShopSettingsSource)
        // Captured once, so the exchange, the shift settings persist step and the
        // TableClearSettingsSync replies all use the same origin.
        val origin = ShopSettingsOrigin.capture(receivedDatabase, context)
        MemberHandoverSettingsExchange.handleRequest(
            message,
            origin,
            { enabled -> persistShiftSettingsFromOrigin(origin, message, enabled) },
            { type, first, second, third ->
                TableClearSettingsSync.send(origin, type, first, second, third)
            }
        )
    }
}
