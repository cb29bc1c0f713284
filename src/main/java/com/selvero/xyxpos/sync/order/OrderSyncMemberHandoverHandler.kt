/*
 * Forwards a member handover settings result message unchanged to
 * MemberHandoverSettingsExchange.handleResult, with no checks or state here.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.sync.message.BusinessMessage
import com.selvero.xyxpos.sync.message.BusinessMessageHandler

internal object OrderSyncMemberHandoverHandler : BusinessMessageHandler {
    override suspend fun handle(message: BusinessMessage) {
        MemberHandoverSettingsExchange.handleResult(message)
    }
}
