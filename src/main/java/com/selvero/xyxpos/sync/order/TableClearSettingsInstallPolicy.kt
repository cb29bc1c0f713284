/*
 * Captures the settings origin from the message's received database and settings source, then
 * hands the message and origin to TableClearSettingsSync.receive. A missing database, source or
 * application context throws before receive runs.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.sync.message.BusinessMessage
import com.selvero.xyxpos.sync.message.BusinessMessageHandler

internal object TableClearSettingsInstallPolicy : BusinessMessageHandler {
    override suspend fun handle(message: BusinessMessage) {
        val origin = ShopSettingsOrigin.capture(
            database = requireNotNull(message.receivedDatabase),
            request = requireNotNull(message.receivedShopSettingsSource)
        )
        TableClearSettingsSync.receive(
            requireNotNull(OrderSyncTaskService.applicationContext),
            message,
            origin
        )
    }
}
