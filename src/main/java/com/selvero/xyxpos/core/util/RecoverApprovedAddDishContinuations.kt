/*
 * Resumes approved add-dish continuations for the current shop, but only while this device holds
 * local order authority. It reads recoverable continuations and their order details in one
 * shop-scoped pass. Each one is then kept only if it is owned, has a decodable supported snapshot
 * action, has a matching order id and has PASS approval, and is resumed after that. A failure on
 * one entry is logged, and the rest go on.
 */
package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.order.OrderApprovalContinuationPolicy
import com.selvero.xyxpos.core.data.order.OrderMutationAuthorityMode
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.CancellationException

internal suspend fun recoverApprovedAddDishContinuations() {
    val token = try {
        ShopDataScope.captureToken()
    } catch (e: CancellationException) {
        throw e
    } catch (_: Throwable) {
        // Without a capturable shop scope there is nothing to recover.
        return
    }
    if (OrderSyncBridge.resolveOrderMutationAuthority(token) != OrderMutationAuthorityMode.LOCAL_AUTHORITY) return
    val recoverable = ShopDataScope.withUnchanged(token) {
        val database = CoreDatabaseManager.database
        // Continuations whose detail row is missing for this shop are dropped.
        database.orderApprovalContinuationDao().getRecoverable(token.shopId).mapNotNull { continuation ->
            val detail = database.orderInfoDetailDao()
                .getById(continuation.detailId, token.shopId) ?: return@mapNotNull null
            continuation to detail
        }
    }
    recoverable.forEach { (continuation, detail) ->
        if (!OrderApprovalContinuationPolicy.ownsContinuation(
                detail = detail,
                continuation = continuation,
                isMaster = OrderSyncBridge.resolveOrderMutationAuthority(token) ==
                    OrderMutationAuthorityMode.LOCAL_AUTHORITY,
                shopId = token.shopId
            )
        ) {
            return@forEach
        }
        val detailId = detail.id ?: return@forEach
        // A snapshot that fails to decode gives a null action type instead of stopping the loop.
        val snapshotType = try {
            OrderApprovalContinuationPolicy.decodeAndRequireSnapshot(
                continuation.contextJson
            ).actionType
        } catch (e: CancellationException) {
            throw e
        } catch (_: Throwable) {
            null
        }
        // 快照动作类型须受支持；已记录动作类型时还须与之一致
        if (!OrderApprovalContinuationPolicy.supports(snapshotType) ||
            (continuation.actionType.isNotBlank() && continuation.actionType != snapshotType) ||
            detail.orderId != continuation.orderId ||
            detail.approveStatus != "PASS"
        ) {
            return@forEach
        }
        try {
            // Re-checked for each entry, since earlier resumes suspend and the shop may change in
            // the meantime.
            ShopDataScope.requireUnchanged(token)
            OrderUtil.resumeOrderAfterApproval(detailId, continuation.orderId, token)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // Logging is wrapped so that its own failure cannot stop the remaining entries.
            runCatching {
                CoreLogger.e("OrderUtil", "恢复审核订单失败 detailId=$detailId type=$snapshotType", e)
            }
        }
    }
}
