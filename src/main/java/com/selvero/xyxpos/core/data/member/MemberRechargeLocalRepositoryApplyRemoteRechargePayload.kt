/*
 * Decodes a recharge sync payload, checks that it belongs to the expected shop and upserts it as a
 * local recharge record. Only a fresh insert notifies member-data listeners for that member and
 * advances the shop's committed handover change for MEMBER_RECHARGE.
 */
package com.selvero.xyxpos.core.data.member

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.handover.HandoverDataChangeSource
import com.selvero.xyxpos.core.data.handover.HandoverDataChangeStore
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun applyRemoteRechargePayload(
    body: String,
    expectedShopToken: ShopDataScopeToken,
    database: CoreRoomDatabase,
    execution: CoroutineContext,
): Boolean {
    val payload = MemberRechargeSyncPayload.decode(body)
    // A payload for a different shop throws here, before anything is written.
    require(payload.shopId == expectedShopToken.shopId) {
        "会员充值同步门店不匹配：expected=${expectedShopToken.shopId}, actual=${payload.shopId}"
    }
    // The lambda lets the upsert check for cancellation through the caller's context. Only the
    // first component of the result, whether a row was inserted, is read.
    val (inserted) = MemberRechargeLocalRepository.upsertRechargeRecord(
        database,
        payload.toEntity(),
        expectedShopToken,
        { execution.ensureActive() },
    )
    // When no row was inserted, neither change signal fires and false is returned.
    if (inserted) {
        MemberDataChangeSync.notifyLocal(expectedShopToken, payload.memberId)
        HandoverDataChangeStore.advanceCommittedChange(
            expectedShopToken.shopId,
            HandoverDataChangeSource.MEMBER_RECHARGE,
        )
    }
    return inserted
}
