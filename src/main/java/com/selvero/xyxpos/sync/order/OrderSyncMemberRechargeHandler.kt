/*
 * Forwards a member recharge change message unchanged to
 * OrderSyncTaskService.handleMemberRechargeChanged, with no checks or state here.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.sync.message.BusinessMessage
import com.selvero.xyxpos.sync.message.BusinessMessageHandler

internal object OrderSyncMemberRechargeHandler : BusinessMessageHandler {
    override suspend fun handle(message: BusinessMessage) {
        OrderSyncTaskService.handleMemberRechargeChanged(message)
    }
}
