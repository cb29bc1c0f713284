/*
 * Builds and sends an order-audit request for one batch. It loads the batch under the source's
 * shop token, checks that the batch belongs to the given order, resolves its audit presentation
 * and encodes it with the supplied goods and package JSON. It then dispatches the result as an
 * ORDER_AUDIT_REQUEST keyed by the batch id. The source is validated before the read and again
 * before the later steps, and the dispatch result is logged and returned unchanged.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.data.order.OrderApprovalManager
import com.selvero.xyxpos.core.data.order.resolveOrderAuditPresentation
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.message.BusinessMessageDispatchResult

/**
 * 将一个审核批次打包为审核请求并发送。
 */
internal suspend fun OrderSyncTaskService.enqueueApprovalRequest(
    source: CommittedMutationPublicationSource,
    detailId: Long,
    orderId: Long?,
    goodsItemsJson: String,
    packageItemsJson: String
): BusinessMessageDispatchResult {
    // Validation runs before the first database read, and the same check is repeated after the
    // lookup before any further work.
    source.validate()
    val database = source.database
    val expectedShopToken = source.token
    val detail = database.orderInfoDetailDao().getById(detailId, expectedShopToken.shopId)
    if (detail == null) {
        CoreLogger.w("OrderSyncTaskService", "批次不存在 detailId=$detailId")
        // A missing batch is logged and then thrown as an IllegalStateException by error, so no
        // message is built or sent.
        error("审核批次不存在 detailId=$detailId")
    }
    // A null orderId passes only when the batch's own orderId is also null, and any mismatch
    // throws an IllegalArgumentException.
    require(detail.orderId == orderId) {
        "审核请求父订单与批次不一致 detailId=$detailId orderId=$orderId actualOrderId=${detail.orderId}"
    }
    source.validate()
    val orderAuditPresentation = resolveOrderAuditPresentation(
        database = database,
        orderId = orderId,
        detailId = detailId,
        shopId = expectedShopToken.shopId,
        existing = null
    )
    val payload = OrderApprovalManager.encodeDetailToJson(
        detail,
        goodsItemsJson,
        packageItemsJson,
        presentationSnapshot = orderAuditPresentation
    )
    // The business key is derived from the batch id, so detailId 42 gives approval_42, and the
    // source's transport request is passed along with it.
    val result = OrderSyncTaskService.dispatchBusinessMessage(
        type = BusinessMessageType.ORDER_AUDIT_REQUEST,
        body = payload,
        orderId = orderId,
        businessKey = "approval_$detailId",
        shopId = expectedShopToken.shopId,
        expectedShopToken = expectedShopToken,
        sourceRequest = source.transportRequest,
        database = database
    )
    CoreLogger.i(
        "OrderSyncTaskService",
        "审核请求发送 detailId=$detailId success=${result.successSns.size} failed=${result.failedSns.size}"
    )
    return result
}
