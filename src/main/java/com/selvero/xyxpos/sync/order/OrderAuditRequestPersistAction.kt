/*
 * Stores an incoming order audit request in one shop-scoped database transaction. The request is
 * dropped when the stored detail is strictly newer. It is also dropped when the stored approval
 * status calls for retiring it as stale. Otherwise the detail is inserted and a request snapshot
 * is upserted. Outcomes leave through the two shared BooleanRef flags and the message's
 * relay-suppression field rather than a return value.
 */
package com.selvero.xyxpos.sync.order

import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.db.ShopScopedDatabaseTransaction
import com.selvero.xyxpos.core.data.generated.dao.OrderInfoDetailDao
import com.selvero.xyxpos.core.data.order.OrderAuditPresentationSnapshot
import com.selvero.xyxpos.core.data.order.OrderAuditRequestSnapshotEntity
import com.selvero.xyxpos.core.data.order.OrderInfoDetailEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.util.CoreTimeManager
import com.selvero.xyxpos.sync.message.BusinessMessage
import kotlin.jvm.internal.Ref

/**
 * Neither flag is reset here. Each run sets at most one of them to true, and a run that returns on
 * the time check sets neither.
 */
internal class OrderAuditRequestPersistAction(
    private val database: CoreRoomDatabase,
    private val requestToken: ShopDataScopeToken,
    private val validate: () -> Unit,
    private val detailDao: OrderInfoDetailDao,
    private val detailId: Long,
    private val syncUpdatedAt: String?,
    private val message: BusinessMessage,
    private val shouldRetireStaleRequest: Ref.BooleanRef,
    private val detail: OrderInfoDetailEntity,
    private val approvalSourceSn: String,
    private val json: JSONObject,
    private val presentationSnapshot: OrderAuditPresentationSnapshot,
    private val shouldPublishToQueue: Ref.BooleanRef,
) {
    operator fun invoke() {
        // All reads and writes below run under requestToken's shop id, together with the validate
        // callback.
        ShopScopedDatabaseTransaction.run(database, requestToken, validate) {
            val existingDetail = detailDao.getById(detailId, requestToken.shopId)
            // Either time can be null, for example when the stored detail is missing. The
            // freshness check then does not apply and processing continues.
            val incomingTime = CoreTimeManager.parseStorageDateTimeMillis(syncUpdatedAt)
            val existingTime = CoreTimeManager.parseStorageDateTimeMillis(existingDetail?.updateTime)
            // A newer local copy wins over the incoming request.
            if (incomingTime != null && existingTime != null && existingTime > incomingTime) {
                // Example: existing 1000 ms against incoming 900 ms returns here with nothing
                // written and no flag set. Equal times fall through.
                return@run
            }
            // This is checked after the time test, so a stored copy that is strictly newer returns
            // without marking the request as stale.
            if (OrderAuditRequestRelayPolicy.shouldRetireStaleRequest(existingDetail?.approveStatus)) {
                message.suppressRelayAfterLocalHandling = true
                shouldRetireStaleRequest.element = true
                CoreLogger.i(
                    "OrderSyncTaskService",
                    "忽略已处理审核的重复请求 detailId=$detailId status=${existingDetail?.approveStatus}",
                )
                return@run
            }

            detailDao.insert(detail)
            // When orderGoodsItems or orderPackageItems is absent from the payload, it is stored
            // as "[]". The snapshot is keyed by the same detailId as the inserted detail.
            database.orderAuditRequestSnapshotDao().upsert(
                OrderAuditRequestSnapshotEntity(
                    detailId = detailId,
                    shopId = requestToken.shopId,
                    orderId = detail.orderId,
                    sourceSn = approvalSourceSn,
                    goodsItemsJson = json.getJSONArray("orderGoodsItems")?.toJSONString() ?: "[]",
                    packageItemsJson = json.getJSONArray("orderPackageItems")?.toJSONString() ?: "[]",
                    displayOrderType = presentationSnapshot.orderType,
                    displayTableName = presentationSnapshot.tableName,
                    displayTakeNo = presentationSnapshot.takeNo,
                    receivedAt = System.currentTimeMillis(),
                ),
            )
            // This is set only after both writes ran, so only requests that were stored are
            // flagged for publishing.
            shouldPublishToQueue.element = true
        }
    }
}
