/*
 * Submits a dine-in order for a desk and returns either a saved order with its presentation
 * snapshot or a pending-approval marker. The submission snapshot is validated first. The order id
 * is then taken from the caller or generated from the device serial. The load and
 * submitAuthoritativeOrder run inside an OrderCommandPresentationCapture context element, so the
 * same capture can later build the snapshot for the committed order. The pair returned by the
 * submission is read in two ways: its second part decides pending approval, and its first part
 * must be present on the saved path.
 */
package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.LocalTableOrderRepository
import com.selvero.xyxpos.core.data.order.OrderCommandPresentationCapture
import com.selvero.xyxpos.core.data.order.OrderCreateResult
import com.selvero.xyxpos.core.data.order.OrderGoodsItemEntity
import com.selvero.xyxpos.core.data.order.OrderMutationRequest
import com.selvero.xyxpos.core.data.order.OrderMutationType
import com.selvero.xyxpos.core.data.order.OrderPackageItemEntity
import com.selvero.xyxpos.core.data.order.OrderType
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import kotlinx.coroutines.withContext

internal suspend fun OrderUtil.createOrUpdateOrder(
    items: List<OrderGoodsItemEntity>,
    packageItems: List<OrderPackageItemEntity> = emptyList(),
    submitScopeToken: ShopDataScopeToken,
    commandDatabase: CoreRoomDatabase,
    orderId: Long? = null,
    repository: LocalTableOrderRepository,
    deskId: Long,
    tableName: String,
    @OrderRequestSource
    orderSource: String,
    remark: String? = null,
    serviceStaffId: Long? = null,
    serviceStaffName: String? = null,
    bindDeskRecordOrderId: Boolean = false,
): OrderCreateResult {
    // Validation runs before an id is generated, so an invalid submission never consumes a new
    // order id.
    requireValidOrderSubmissionSnapshot(items, packageItems, submitScopeToken, commandDatabase)
    // A null orderId means a new order; passing an existing id makes the request target that order
    // instead.
    val targetOrderId = orderId ?: GenerateUtils.generateOrderId(DeviceIdentifierUtils.cachedDeviceSn())
    val presentationCapture = OrderCommandPresentationCapture(
        database = commandDatabase,
        token = submitScopeToken,
    )
    // The capture is installed as coroutine context so that work done during the load and submit
    // runs with it attached.
    val committed = withContext(presentationCapture) {
        val existingOrder = repository.loadOrderById(targetOrderId)
        // The base revision is the stored order's revision, or 0 when no order with that id exists
        // yet. The expected desk record id is null when the desk has no active record.
        submitAuthoritativeOrder(
            database = commandDatabase,
            request = OrderMutationRequest(
                type = OrderMutationType.CREATE_ORDER,
                orderId = targetOrderId,
                baseOrderRevision = existingOrder?.revision ?: 0,
                deskId = deskId,
                expectedDeskRecordId = DeskInfoUtil.loadActiveDeskRecordByDeskIdBlocking(deskId)?.id,
                tableName = tableName,
                items = items,
                packageItems = packageItems,
                orderSource = orderSource,
                orderType = OrderType.DINE_IN.apiValue,
                remark = remark,
                serviceStaffId = serviceStaffId,
                serviceStaffName = serviceStaffName,
                bindDeskRecordOrderId = bindDeskRecordOrderId,
            ),
            expectedShopToken = submitScopeToken,
        )
    }
    // On the pending path no local order is needed, but detailId must be present, or
    // requireNotNull throws IllegalArgumentException.
    if (committed.second.pendingApproval) {
        return OrderCreateResult.PendingApproval(
            orderId = targetOrderId,
            detailId = requireNotNull(committed.second.detailId),
        )
    }
    // On the saved path a missing local order also throws IllegalArgumentException rather than
    // returning a result.
    val localResult = requireNotNull(committed.first)
    return OrderCreateResult.Saved(
        order = localResult,
        snapshot = presentationCapture.snapshotFor(requireNotNull(committed.first), committed.second),
    )
}
