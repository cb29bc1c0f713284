/*
 * Applies a member data change notice by passing its body and the received shop token to
 * MemberDataChangeSync, after checking the message is for that token's shop.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.member.MemberDataChangeSync
import com.selvero.xyxpos.sync.message.BusinessMessage
import com.selvero.xyxpos.sync.message.BusinessMessageHandler

internal object OrderSyncMemberDataHandler : BusinessMessageHandler {
    override suspend fun handle(message: BusinessMessage) {
        val token = requireNotNull(message.receivedShopScopeToken)
        require(message.shopId == token.shopId) { "会员资料通知门店不匹配" }
        MemberDataChangeSync.receive(message.body, token)
    }
}
