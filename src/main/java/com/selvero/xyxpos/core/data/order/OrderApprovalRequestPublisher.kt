/*
 * Publishes a new approval request for one order detail, on the IO dispatcher. It first checks
 * that the detail belongs to the token's shop and is still INIT, then encodes it as the message
 * body. Inside a shop-scoped transaction it rechecks the stored row and upserts an audit request
 * snapshot, then adds the approval to the local queue. The ORDER_AUDIT_REQUEST message is still
 * dispatched through OrderSyncBridge when the local step fails, and that local error is rethrown
 * afterwards. source.requireCurrent is called before, inside and after each stage.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.ShopScopedDatabaseTransaction
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal object OrderApprovalRequestPublisher {

    /**
     * Returns null when the caller's or the stored detail is not INIT or its snapshot is deleted;
     * otherwise returns the dispatch result. The creation time defaults to the parsed
     * detail.createTime.
     */
    suspend fun publish(
        detail: OrderInfoDetailEntity,
        goodsItemsJson: String,
        packageItemsJson: String,
        presentation: OrderAuditPresentationSnapshot,
        source: CommittedOrderPublicationSource,
        notifyNewApproval: Boolean,
        approvalCreatedAtMillis: Long? = OrderApprovalTimePolicy.parseCreatedAtMillis(detail.createTime),
    ): CoreBusinessMessageDispatchResult? {
        return withContext(Dispatchers.IO) {
            source.requireCurrent()
            val database = source.database
            val token = source.token
            val detailId = requireNotNull(detail.id)
            // A detail from another shop fails here with IllegalArgumentException, before any
            // encoding or writing.
            require(
                detail.deptId == token.shopId,
        ) { "审核发布批次不属于当前店铺 detail=$detail token=$token" }
            if (OrderApprovalStatus.fromValue(detail.approveStatus) != OrderApprovalStatus.INIT) {
                return@withContext null
            }
            val body = OrderApprovalManager.encodeDetailToJson(
        detail = detail,
        goodsItemsJson = goodsItemsJson,
        packageItemsJson = packageItemsJson,
        originalCreateTime = detail.createTime,
        approvalCreatedAtMillis = approvalCreatedAtMillis,
        presentationSnapshot = presentation,
)
            // These are written inside the try and the transaction lambda, and read after them to
            // decide whether to dispatch and what to throw.
            var failure: Throwable? = null
            var skippedDeleted = false
            var localApproval: OrderInfoDetailEntity? = null
            try {
                // The block yields the stored row to queue. A missing row yields null without
                // setting skippedDeleted, so no queue entry is added but the message is still
                // dispatched.
                localApproval = ShopScopedDatabaseTransaction.run(database, token, source::requireCurrent) {
                    val current = database.orderInfoDetailDao()
                        .getById(detailId, token.shopId)
                        ?: return@run null
                    val snapshot = database.orderAuditRequestSnapshotDao()
                        .getIncludingDeleted(detailId, token.shopId)
                    requireOrderAuditPresentationIdentity(
                        detailId = detailId,
                        orderId = detail.orderId,
                        shopId = token.shopId,
                        detail = current,
                        snapshot = snapshot,
                )
                    // The status is rechecked against the stored row because it may have left
                    // INIT, or the snapshot may have been soft-deleted, since the outer check.
                    // Both cases end the method with null.
                    if (OrderApprovalStatus.fromValue(current.approveStatus) != OrderApprovalStatus.INIT ||
                        snapshot?.isDeleted == true
                    ) {
                        skippedDeleted = true
                        return@run null
                    }
                    // The display fields stored in the snapshot come from the resolved
                    // presentation, or the caller's one if none resolves. The queue call below
                    // uses the caller's orderType.
                    val localPresentation = resolveOrderAuditPresentation(
                        database = database,
                        orderId = detail.orderId,
                        detailId = detailId,
                        shopId = token.shopId,
                        existing = presentation,
                )
                        ?: presentation
                    database.orderAuditRequestSnapshotDao().upsert(
                        OrderAuditRequestSnapshotEntity(
                            detailId = detailId,
                            shopId = token.shopId,
                            orderId = detail.orderId,
                            sourceSn = current.sourceSn,
                            goodsItemsJson = goodsItemsJson,
                            packageItemsJson = packageItemsJson,
                            displayOrderType = localPresentation.orderType,
                            displayTableName = localPresentation.tableName,
                            displayTakeNo = localPresentation.takeNo,
                            receivedAt = System.currentTimeMillis(),
                    ),
                )
                    current
                }
                // Queueing runs after the transaction and only when a stored INIT row was found.
                localApproval?.let { detailValue ->
                    OrderApproveQueueManager.addFromBusinessMessage(
                        database = database,
                        detail = detailValue,
                        expectedScope = token,
                        notifyNewApproval = notifyNewApproval,
                        orderType = presentation.orderType,
                        validateOrigin = source::requireCurrent,
                )
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown at once, so it is never logged or kept as a local
                // failure.
                throw error
            } catch (error: Throwable) {
                // Other local errors are kept rather than thrown, so the remote dispatch below
                // still runs.
                failure = error
                CoreLogger.e(
            "OrderApproval",
            "本地审核展示发布失败 detail=$detail token=$token body=$body",
            error,
    )
            }
            // Only the stale-status or deleted-snapshot case stops the dispatch.
            if (skippedDeleted) {
                return@withContext null
            }
            source.requireCurrent()
            return@withContext try {
                OrderSyncBridge.dispatchBusinessMessage(
                    type = BusinessMessageType.ORDER_AUDIT_REQUEST,
                    body = body,
                    orderId = detail.orderId,
                    businessKey = "approval_${detailId}",
                    expectedShopId = token.shopId,
                    expectedShopToken = token,
                    database = database,
                    validateExecution = source::requireCurrent,
            )
            } catch (error: Throwable) {
                // When dispatch also fails, the local error is attached as suppressed to the
                // thrown one, unless both are the same object.
                failure?.let { localError ->
                    if (localError !== error) {
                        error.addSuppressed(localError)
                    }
                }
                throw error
            }
                .also {
                    // After a successful dispatch, a pending local failure is rethrown, so the
                    // caller sees the error even though the message went out.
                    source.requireCurrent()
                    failure?.let { localError -> throw localError }
                }
        }
    }
}
