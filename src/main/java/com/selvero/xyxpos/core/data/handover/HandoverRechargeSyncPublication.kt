/*
 * Passes the record's handover id, the token's shop id and the token itself to the member recharge
 * sync publisher as an accepted handover.
 */
package com.selvero.xyxpos.core.data.handover

import com.selvero.xyxpos.core.data.member.MemberRechargeHandoverSyncPublisher
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

internal suspend fun publishAcceptedRecharge(token: ShopDataScopeToken, record: HandoverRecoveryRecord) {
    MemberRechargeHandoverSyncPublisher.publishAcceptedHandover(
        shopId = token.shopId,
        handoverId = record.handoverId,
        shopToken = token,
    )
}
