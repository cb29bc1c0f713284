/*
 * Rebuilds missing audit-request outbox entries for order details still awaiting approval, and
 * does so only when the local profile is the host. A CommittedMutationPublicationSource built from
 * the role, database and request supplies the shop token and is validated again before each
 * detail's work and after each logged failure. A first pass handles scan-source details from
 * locally stored goods and package rows. A second pass handles details that have a continuation
 * record, either dispatching committed self-orders or replaying a pending continuation's snapshot.
 * Per-detail failures are logged and skipped, while CancellationException is rethrown so coroutine
 * cancellation still propagates.
 */
package com.selvero.xyxpos.sync.order

import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.DeferredSelfApprovalDispatchCoordinator
import com.selvero.xyxpos.core.data.order.OrderApprovalContinuationPolicy
import com.selvero.xyxpos.core.data.shop.ShopScanConfigSource
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.model.SyncRoleDecision
import kotlinx.coroutines.CancellationException
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.MasterSlaveSyncManager

/**
 * 仅在本机为主机时，为仍处于待审核状态的明细补建缺失的审核请求 outbox。
 */
internal suspend fun recoverAuditRequestOutboxGaps(
    originalRole: SyncRoleDecision,
    database: CoreRoomDatabase,
    request: DeviceControlRequestContext
) {
    // A null isHost counts as not host, so recovery returns without touching the database.
    if (originalRole.localProfile.isHost != true) {
        return
    }
    val source = CommittedMutationPublicationSource(
        database = database,
        request = request,
        originalRole = originalRole
    )
    source.validate()
    val token = source.token
    val orderInfoDetailDao = database.orderInfoDetailDao()
    val continuationDao = database.orderApprovalContinuationDao()

    // H5 扫码审核：按本机落库的菜品和套餐补建审核请求
    for (detail in orderInfoDetailDao.getPendingApprovals(token.shopId)) {
        try {
            if (ShopScanConfigSource.fromValue(detail.source) != ShopScanConfigSource.SCAN) {
                continue
            }
            // Only scan details whose sourceSn is null or blank are rebuilt here.
            if (!detail.sourceSn.isNullOrBlank()) {
                continue
            }
            // Details lacking an id or orderId cannot be matched to items or outbox rows, so they
            // are skipped without logging.
            val detailId = detail.id ?: continue
            val orderId = detail.orderId ?: continue
            source.validate()
            val flowConfig = database.orderFlowConfigDao().getById(orderId, token.shopId)
            // A missing flow config does not skip the detail; only an explicit autoReceiving of
            // true or a retained existing outbox does.
            if (flowConfig?.autoReceiving == true ||
                OrderSyncTaskService.retainExistingAuditRequestOutbox(source, detailId, orderId)
            ) {
                continue
            }
            // Items are loaded for the whole order and then narrowed to this detail, so an order
            // with details 7 and 8 yields only the rows whose detailId is 7.
            val goods = database.orderGoodsItemDao().getByOrderId(orderId, token.shopId)
                .filter { it.detailId == detailId }
            val packages = database.orderPackageItemDao().getByOrderId(orderId, token.shopId)
                .filter { it.detailId == detailId }
            if (goods.isEmpty() && packages.isEmpty()) {
                CoreLogger.e("OrderSyncTaskService", "H5审核缺少可信菜品，暂不补建请求 detailId=$detailId")
                continue
            }
            // Wrapping the enqueue in a Result lets its failure be logged with the detail id,
            // separately from the outer per-detail failure log.
            val result = try {
                Result.success(
                    OrderSyncTaskService.enqueueApprovalRequest(
                        source,
                        detailId,
                        orderId,
                        JSON.toJSONString(goods),
                        JSON.toJSONString(packages)
                    )
                )
            } catch (error: Throwable) {
                if (error is CancellationException) {
                    throw error
                }
                Result.failure(error)
            }
            result.exceptionOrNull()?.let { error ->
                CoreLogger.e("OrderSyncTaskService", "补建 H5 审核请求 outbox 失败 detailId=$detailId", error)
            }
        } catch (error: CancellationException) {
            // CancellationException is itself an Exception, so it must be caught and rethrown
            // before the generic handler, or cancellation would be logged and swallowed.
            throw error
        } catch (error: Exception) {
            CoreLogger.e(
                "OrderSyncTaskService",
                "恢复 H5 审核准备失败 shopId=${token.shopId} detail=${JSON.toJSONString(detail)}",
                error
            )
            // Validation is repeated after a failure, so a source that no longer validates stops
            // the loop instead of moving on to the next detail.
            source.validate()
        }
    }

    // 本机审核：已提交的自助单按已付款门禁派发，待处理的续跑凭据补建审核请求
    source.validate()
    // Pending approvals are queried again, so details that the first pass enqueued are seen here
    // as well and go through the retain check again.
    for (detail in orderInfoDetailDao.getPendingApprovals(token.shopId)) {
        try {
            val detailId = detail.id ?: continue
            // Unlike the first pass, a null orderId is allowed through; it matters only for
            // self-orders and for the continuation order check.
            val orderId = detail.orderId
            source.validate()
            if (OrderSyncTaskService.retainExistingAuditRequestOutbox(source, detailId, orderId)) {
                continue
            }
            // Details without a continuation record have nothing to replay and are skipped.
            val continuation = continuationDao.getByDetailId(detailId, token.shopId) ?: continue
            // A committed continuation on a self-source detail is handed to the paid-gated
            // dispatcher with false, and the detail always ends here without reaching the pending
            // branch.
            if (continuation.state == "COMMITTED" &&
                ShopScanConfigSource.fromValue(detail.source) == ShopScanConfigSource.SELF
            ) {
                val relatedOrderId = orderId ?: continue
                val result = try {
                    Result.success(
                        DeferredSelfApprovalDispatchCoordinator.enqueueIfPaid(
                            relatedOrderId,
                            source.orderPublication,
                            false
                        )
                    )
                } catch (error: Throwable) {
                    if (error is CancellationException) {
                        throw error
                    }
                    Result.failure(error)
                }
                result.exceptionOrNull()?.let { error ->
                    CoreLogger.e("OrderSyncTaskService", "补建已付款自助审核请求 outbox 失败 detailId=$detailId", error)
                }
                continue
            }
            // Every other state except PENDING, including COMMITTED on non-self sources, is
            // skipped.
            if (continuation.state != "PENDING") {
                continue
            }
            val snapshotResult = try {
                Result.success(OrderApprovalContinuationPolicy.decodeAndRequireSnapshot(continuation.contextJson))
            } catch (error: Throwable) {
                if (error is CancellationException) {
                    throw error
                }
                Result.failure(error)
            }
            snapshotResult.exceptionOrNull()?.let { error ->
                CoreLogger.e(
                    "OrderSyncTaskService",
                    "审核续跑凭据损坏 shopId=${token.shopId} detail=$detail continuation=$continuation",
                    error
                )
            }
            // A snapshot that fails to decode has already been logged above and is skipped.
            val snapshot = snapshotResult.getOrNull() ?: continue
            val resolvedActionType = snapshot.actionType
            if (!OrderApprovalContinuationPolicy.supports(resolvedActionType)) {
                continue
            }
            // 续跑记录未写入动作类型时沿用快照中的动作类型
            if (!continuation.actionType.isBlank() && continuation.actionType != resolvedActionType) {
                continue
            }
            // The continuation must refer to the same order as the detail; two null orderIds count
            // as a match.
            if (continuation.orderId != detail.orderId) {
                continue
            }
            // Unlike the scan pass, the request body comes from the snapshot's items and
            // packageItems, not from the stored goods and package rows.
            val result = try {
                Result.success(
                    OrderSyncTaskService.enqueueApprovalRequest(
                        source,
                        detailId,
                        orderId,
                        JSON.toJSONString(snapshot.items),
                        JSON.toJSONString(snapshot.packageItems)
                    )
                )
            } catch (error: Throwable) {
                if (error is CancellationException) {
                    throw error
                }
                Result.failure(error)
            }
            result.exceptionOrNull()?.let { error ->
                CoreLogger.e("OrderSyncTaskService", "补建审核请求 outbox 失败 detailId=$detailId", error)
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            CoreLogger.e(
                "OrderSyncTaskService",
                "恢复本机审核准备失败 shopId=${token.shopId} detail=${JSON.toJSONString(detail)}",
                error
            )
            source.validate()
        }
    }
}

/**
 * Public entry point that resolves the control request context from the manager and token, then
 * hands off to OrderSyncTaskService's recovery with the role decision.
 */
suspend fun recoverAuditRequestOutboxGaps(
    database: CoreRoomDatabase,
    manager: MasterSlaveSyncManager,
    token: ShopDataScopeToken,
    decision: SyncRoleDecision
) {
    OrderSyncTaskService.recoverAuditRequestOutboxGaps(
        database,
        OrderSyncTaskService.requireControlRequestContext(manager, token),
        decision
    )
}
