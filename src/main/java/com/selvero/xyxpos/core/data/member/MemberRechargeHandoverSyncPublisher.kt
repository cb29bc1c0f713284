/*
 * Publishes a member-recharge-changed business message for every recharge record of an accepted
 * handover. It validates the ids, then on the IO dispatcher confirms the captured shop scope token
 * matches the shop and loads the records within that unchanged scope. Each record is dispatched
 * through OrderSyncBridge with the same shop id and token. A failing record is logged and
 * collected without stopping the loop, and the collected failures go to SyncFailureIsolation after
 * every record has been tried.
 */
package com.selvero.xyxpos.core.data.member

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.SyncFailureIsolation
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 交班被接受后，按交班标识读取会员充值记录，逐条分发业务通知。
 */
object MemberRechargeHandoverSyncPublisher {
    private const val TAG = "MemberRechargeHandoverSyncPublisher"

    /**
     * The default token is captured at the call site, before the switch to IO, so the caller's
     * current shop scope is the one checked and passed on.
     */
    suspend fun publishAcceptedHandover(
        shopId: Long,
        handoverId: Long,
        shopToken: ShopDataScopeToken = ShopDataScope.captureToken(),
    ) {
        require(shopId > 0L) { "会员充值交班同步缺少有效门店" }
        require(handoverId > 0L) { "会员充值交班同步缺少有效交班标识" }
        withContext(Dispatchers.IO) {
            require(shopToken.shopId == shopId) {
                "会员充值交班同步门店不匹配：expected=$shopId, actual=${shopToken.shopId}"
            }
            val records = ShopDataScope.withUnchanged(shopToken) {
                CoreDatabaseManager.getDatabase()
                    .memberRechargeRecordDao()
                    .getByHandoverId(handoverId = handoverId, shopId = shopId)
            }
            val failures = mutableListOf<Exception>()
            records.forEach { record ->
                val payload = MemberRechargeSyncPayload.fromEntity(record)
                try {
                    /**
                     * The business key joins the recharge id and the handover id, so recharge 7 in
                     * handover 3 gives member_recharge_7_handover_3.
                     */
                    val messageId = OrderSyncBridge.dispatchBusinessMessage(
                        type = BusinessMessageType.MEMBER_RECHARGE_CHANGED,
                        body = payload.encode(),
                        businessKey = "member_recharge_${payload.id}_handover_$handoverId",
                        expectedShopId = shopId,
                        expectedShopToken = shopToken,
                    ).messageId
                    /**
                     * A blank message id counts as a failure for this record, so it joins the
                     * failures list just like a thrown error.
                     */
                    check(messageId.isNotBlank()) {
                        "会员充值交班通知尚未保存 rechargeId=${payload.id} handoverId=$handoverId"
                    }
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so the coroutine stops, rather than being counted
                    // as a record failure.
                    throw e
                } catch (e: Exception) {
                    failures += e
                    CoreLogger.e(
                        TAG,
                        "会员充值交班归属分发失败 rechargeId=${payload.id} handoverId=$handoverId",
                        e,
                    )
                }
            }
            SyncFailureIsolation.requireComplete(failures)
            // A handover with no records dispatches nothing and skips the summary log.
            if (records.isNotEmpty()) {
                CoreLogger.i(
                    TAG,
                    "会员充值交班归属已提交分发 handoverId=$handoverId count=${records.size}",
                )
            }
        }
    }
}
